/*
 * Tests the name-keyed and class-keyed lookups in ServiceFactory, including how unknown names
 * fail. It also tests the static code lookups of five enums and what each returns for unknown or
 * null codes.
 */
package kd.opmc.pmd;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.domain.objective.enums.KrUnitEnum;
import kd.opmc.pmd.business.domain.objective.enums.ObjTypeEnum;
import kd.opmc.pmd.business.domain.objective.enums.ObjectiveStatusEnum;
import kd.opmc.pmd.business.domain.perffile.enums.PerffileChangeTypeEnum;
import kd.opmc.pmd.business.domain.perffile.enums.PersonnelChangeTypeEnum;
import kd.opmc.pmd.business.ext.IPerffileChangeService;
import kd.opmc.pmd.business.ext.impl.PerffileChangeServiceImpl;

/** Jobs 1 and 2: service lookup and code lookups. */
class LookupTest {

    @Test
    void serviceFactoryGivesNewInstancesOfRegisteredClasses() {
        for (String name : new String[]{"PerffileEntityService", "PerffileChangeDomainService", "PotMemberService",
                "ObjectiveApplicationService", "ProjectOrgTeamDomainService", "PerfFileEvaluObjectSerivce",
                "IEPAEvalResultService", "ExportInItDataApplicationService", "PerffileDepempDomainService"}) {
            // assertNotSame shows that each call builds a new instance rather than returning a
            // shared one.
            Object service = ServiceFactory.getService(name);
            assertNotSame(service, ServiceFactory.getService(name), name);
        }
        assertInstanceOf(PerffileApplicationService.class, ServiceFactory.getService(PerffileApplicationService.class));
        // Looking up an interface yields its implementation class.
        assertInstanceOf(PerffileChangeServiceImpl.class, ServiceFactory.getService(IPerffileChangeService.class));
    }

    @Test
    void unknownOrUnloadableServiceFailsWithNotFound() {
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("未找到“NoSuchService”对应的服务实现。", unknown.getMessage());
        // A name whose class cannot be loaded fails with the same message as an unknown name, but
        // keeps the ClassNotFoundException as its cause.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("PerffileBaseEntityService"));
        assertEquals("未找到“PerffileBaseEntityService”对应的服务实现。", missing.getMessage());
        assertInstanceOf(ClassNotFoundException.class, missing.getCause());
    }

    @Test
    void codeLookups() {
        assertEquals(KrUnitEnum.MONEY, KrUnitEnum.getObjType("30"));
        // Unknown codes give null across these lookups. getObjType(null) also gives null, while
        // getTypeByFormId(null) throws NullPointerException.
        assertNull(KrUnitEnum.getObjType("31"));
        assertEquals(ObjTypeEnum.TEAM, ObjTypeEnum.getObjType("20"));
        assertNull(ObjTypeEnum.getObjType(null));
        assertEquals(ObjectiveStatusEnum.TO_BE_EVALUATED, ObjectiveStatusEnum.getStatusEnum("25"));
        assertNull(ObjectiveStatusEnum.getStatusEnum("30"));
        assertEquals(PerffileChangeTypeEnum.TRANS, PerffileChangeTypeEnum.getTypeByTabkey("transfer"));
        assertEquals(PerffileChangeTypeEnum.QUIT, PerffileChangeTypeEnum.getTypeByFormId("pmd_perffilechange_quit"));
        assertNull(PerffileChangeTypeEnum.getTypeByTabkey("none"));
        assertThrows(NullPointerException.class, () -> PerffileChangeTypeEnum.getTypeByFormId(null));
        assertEquals(PersonnelChangeTypeEnum.BEAREG_HIRE, PersonnelChangeTypeEnum.getChangeType(1090L));
        // Code 1090 maps to BEAREG_HIRE, whose own change-type code is "5".
        assertEquals("5", PersonnelChangeTypeEnum.getChangeType(1090L).getChangeType());
        assertNull(PersonnelChangeTypeEnum.getChangeType(0L));
    }
}

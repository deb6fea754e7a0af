/*
 * Resolves services by name. A static table maps each short service name to a fully qualified
 * class name. A lookup loads that class by reflection and builds a new instance through its
 * no-argument constructor. The typed overload takes the requested class's simple name and hands it
 * to the string overload, so table keys must equal those simple names exactly. The table is filled
 * once in the static initializer and is only read after that. Some keys name a requested type
 * whose value is a separate implementation class, so asking for that type returns an instance of
 * the mapped class.
 */
package kd.opmc.pmd.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂
 *
 */
public class ServiceFactory {
    /**
     * 全限定类名地图
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        // Adding a service needs an entry here, because getService throws for any name that is not
        // in the table.
        SERVICE_MAP.put("PerffileEntityService", "kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService");
        SERVICE_MAP.put("PerffileChangeEntityService", "kd.opmc.pmd.business.domain.perffile.entityservice.PerffileChangeEntityService");
        SERVICE_MAP.put("PerffileDepempEntityService", "kd.opmc.pmd.business.domain.perffile.entityservice.PerffileDepempEntityService");
        SERVICE_MAP.put("PerffileDepempDomainService", "kd.opmc.pmd.business.domain.perffile.service.PerffileDepempDomainService");
        SERVICE_MAP.put("PerffileBaseEntityService", "kd.opmc.pmd.business.domain.perffile.entityservice.PerffileBaseEntityService");
        SERVICE_MAP.put("PerffileBaseDomainService", "kd.opmc.pmd.business.domain.perffile.service.PerffileBaseDomainService");
        SERVICE_MAP.put("PerffileChangeDomainService", "kd.opmc.pmd.business.domain.perffile.service.PerffileChangeDomainService");
        SERVICE_MAP.put("PerffileDomainService", "kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService");
        SERVICE_MAP.put("PerffileChangeApplicationService", "kd.opmc.pmd.business.application.service.PerffileChangeApplicationService");
        SERVICE_MAP.put("PotMemberService", "kd.opmc.pmd.business.domain.potmember.service.PotMemberService");
        SERVICE_MAP.put("PotMemberEntityService", "kd.opmc.pmd.business.domain.potmember.entityservice.PotMemberEntityService");
        SERVICE_MAP.put("PotMemberApplicationService", "kd.opmc.pmd.business.application.service.PotMemberApplicationService");
        SERVICE_MAP.put("ObjectiveDomainService", "kd.opmc.pmd.business.domain.objective.service.ObjectiveDomainService");
        SERVICE_MAP.put("ObjectiveEntityService", "kd.opmc.pmd.business.domain.objective.entityservice.ObjectiveEntityService");
        SERVICE_MAP.put("ObjectiveApplicationService", "kd.opmc.pmd.business.application.service.ObjectiveApplicationService");
        SERVICE_MAP.put("ObjectiveCoopPersonEntityService", "kd.opmc.pmd.business.domain.objective.entityservice.ObjectiveCoopPersonEntityService");
        // These two values point into the kd.opmc.pbs package rather than kd.opmc.pmd, so
        // Class.forName needs that module's classes on the classpath.
        SERVICE_MAP.put("ProjectOrgTeamEntityService", "kd.opmc.pbs.business.domain.pot.entityservice.ProjectOrgTeamEntityService");
        SERVICE_MAP.put("ProjectOrgTeamDomainService", "kd.opmc.pbs.business.domain.pot.service.ProjectOrgTeamDomainService");
        SERVICE_MAP.put("PotApplicationService", "kd.opmc.pmd.business.application.service.PotApplicationService");
        SERVICE_MAP.put("PerffileApplicationService", "kd.opmc.pmd.business.application.service.PerffileApplicationService");
        SERVICE_MAP.put("PerfFileEvaluObjectApplicationService", "kd.opmc.pmd.business.application" +
                ".service.evaluobject.PerfFileEvaluObjectApplicationService");
        SERVICE_MAP.put("PerfFileEvaluObjectSerivce", "kd.opmc.pmd.business.domain.evaluobject.service.PerfFileEvaluObjectSerivce");
        // The key is the requested type's simple name and the value is a different implementation
        // class, so getService(IPerffileChangeService.class) returns a PerffileChangeServiceImpl
        // instance.
        SERVICE_MAP.put("IPerffileChangeService", "kd.opmc.pmd.business.ext.impl.PerffileChangeServiceImpl");
        SERVICE_MAP.put("IEPAEvalResultService", "kd.opmc.pmd.business.external.epa.impl.IEPAEvalResultServiceImpl");
        SERVICE_MAP.put("ExportInItDataApplicationService", "kd.opmc.pmd.business.application" +
                ".service.exportinitdata.ExportInItDataApplicationService");
        SERVICE_MAP.put("ExportInItDataService", "kd.opmc.pmd.business.domain" +
                ".exportinitdata.service.ExportInItDataService");
    }

    /**
     * 获取服务
     *
     * @param clazz 类定义
     * @param <T>   服务类型
     * @return 服务
     */
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used and the package is ignored, so any class named
        // ObjectiveApplicationService resolves to the mapped class. The cast is unchecked: the
        // caller receives whatever class the table maps the name to.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 获取服务
     *
     * @param serviceName 服务名
     * @return 服务
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name comes back as null and is reported with the same localized "service not
        // found" message that a reflection failure uses.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。",
                    "ServiceFactory_0", "opmc-pmd-business"), serviceName));
        }
        try {
            // Each call loads and constructs the class anew, so callers get a separate object
            // every time. For example, getService("PotApplicationService") returns a new
            // PotApplicationService. The class needs an accessible no-argument constructor. Any
            // exception from loading or construction is rethrown, wrapped, with the original as
            // its cause.
            Class clz = Class.forName(className);
            return clz.newInstance();
        } catch (Exception exp) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到“%s”对应的服务实现。",
                    "ServiceFactory_0", "opmc-pmd-business"), serviceName), exp);
        }
    }
}

/*
 * Gives callers one entry point for reading evaluation-object records linked to performance files.
 * Each method passes its argument unchanged to the domain service held in a static field and
 * returns that service's array as is, so all filtering and loading rules live in the domain
 * service.
 */
package kd.opmc.pmd.business.application.service.evaluobject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.evaluobject.service.PerfFileEvaluObjectSerivce;

public class PerfFileEvaluObjectApplicationService {

    private static final PerfFileEvaluObjectSerivce PERFFILE_EVALUOBJECT_SERVICE = PerfFileEvaluObjectSerivce.getInstance();

    public static PerfFileEvaluObjectApplicationService getInstance() {
        return ServiceFactory.getService(PerfFileEvaluObjectApplicationService.class);
    }


    /**
     * The domain service matches epa_actevalobj rows whose perffile id is in perffileIds and loads
     * only perffile.number.
     */
    public DynamicObject[] getActEvalObjByFileIds(List<Long> perffileIds) {
        return PERFFILE_EVALUOBJECT_SERVICE.getActEvalObjByFileIds(perffileIds);
    }


    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        return PERFFILE_EVALUOBJECT_SERVICE.queryByPerfBoId(perfFileBoId);
    }
}

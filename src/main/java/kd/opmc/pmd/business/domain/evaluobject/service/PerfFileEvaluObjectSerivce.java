/*
 * Reads evaluation-object data for performance files from two sources. getActEvalObjByFileIds
 * queries the epa_actevalobj entity through a shared HRBaseServiceHelper. queryByPerfBoId hands
 * the id to an external evaluation-result service, which is fetched once when the class loads.
 */
package kd.opmc.pmd.business.domain.evaluobject.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.external.epa.IEPAEvalResultService;

public class PerfFileEvaluObjectSerivce {

    private static final HRBaseServiceHelper EPA_ACTEVALOBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    private static final IEPAEvalResultService IEPA_EVAL_RESULT_SERVICE = IEPAEvalResultService.getInstance();

    public static PerfFileEvaluObjectSerivce getInstance() {
        return ServiceFactory.getService(PerfFileEvaluObjectSerivce.class);
    }

    public DynamicObject[] getActEvalObjByFileIds(List<Long> perffileIds) {
        QFilter qFilter = new QFilter("perffile", "in", perffileIds);
        // A row matches when its perffile id is in perffileIds, and only perffile.number is
        // requested for each match.
        return EPA_ACTEVALOBJ_HELPER.query("perffile.number", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        return IEPA_EVAL_RESULT_SERVICE.queryByPerfBoId(perfFileBoId);
    }
}

// Stand-in for the evaluation app's result service (IEPAEvalResultCalcService): the stored
// evaluation results (epa_evalresult) of a performance file.
package kd.opmc.epa;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EvalResultCalcService {

    public DynamicObject[] queryByPerfBoId(Long perfFileBoId) {
        return new HRBaseServiceHelper("epa_evalresult").loadDynamicObjectArray(new QFilter[]{
                new QFilter("perffile", "=", perfFileBoId)});
    }
}

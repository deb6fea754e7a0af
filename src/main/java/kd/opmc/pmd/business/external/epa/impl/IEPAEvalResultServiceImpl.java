/*
 * Implements the evaluation-result lookup as a remote business-service call to the queryByPerfBoId
 * method of IEPAEvalResultCalcService, identified by opmc and epa, passing the boid and casting
 * the returned object to a DynamicObject array.
 */
package kd.opmc.pmd.business.external.epa.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.opmc.pmd.business.external.epa.IEPAEvalResultService;

public class IEPAEvalResultServiceImpl implements IEPAEvalResultService {

    /**
     * 根据绩效档案id查询绩效考核结果
     *
     * @param perfFileBoId perfFileBoId
     */
    @Override
    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        return (DynamicObject[])HRMServiceHelper.invokeBizService("opmc","epa", "IEPAEvalResultCalcService"
            ,"queryByPerfBoId",new Object[]{perfFileBoId});
    }
}

/*
 * Contract for fetching the evaluation results of a performance file by its boid from an external
 * service; the implementation is looked up through ServiceFactory.
 */
package kd.opmc.pmd.business.external.epa;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.ServiceFactory;

/**
 * 外部服务类
 */
public interface IEPAEvalResultService {

    public static IEPAEvalResultService getInstance() {
        return ServiceFactory.getService(IEPAEvalResultService.class);
    }

    /**
     * 根据绩效档案id查询绩效考核结果
     * @param perfFileBoId perfFileBoId
     * @return 考核结果
     */
    DynamicObject[] queryByPerfBoId(long perfFileBoId);
}

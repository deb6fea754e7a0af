/*
 * Default implementation of the personnel-change extension point, whose after-consumption hook
 * performs no work.
 */
package kd.opmc.pmd.business.ext.impl;

import kd.opmc.pmd.business.domain.perffile.entity.ChgInfoBo;
import kd.opmc.pmd.business.ext.IPerffileChangeService;

public class PerffileChangeServiceImpl implements IPerffileChangeService {


    /**
     * 扩展接口的默认实现。在人员变动消费之后执行
     * @param chgInfoBo BO
     */
    @Override
    public void afterConsumePersonnelChange(ChgInfoBo chgInfoBo) {
        // 默认无处理
    }
}

/*
 * Extension point called after a personnel change has been consumed; getInstance looks up the
 * implementation through ServiceFactory.
 */
package kd.opmc.pmd.business.ext;

import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.perffile.entity.ChgInfoBo;

public interface IPerffileChangeService {


    static IPerffileChangeService getInstance() {

        return ServiceFactory.getService(IPerffileChangeService.class);
    }


    /**
     * 扩展接口。在人员变动消费之后执行
     * @param chgInfoBo BO
     */
    void afterConsumePersonnelChange(ChgInfoBo chgInfoBo);



}

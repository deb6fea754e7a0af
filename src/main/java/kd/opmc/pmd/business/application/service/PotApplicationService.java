/*
 * Gives pmd callers project organization team queries by forwarding to ProjectOrgTeamDomainService
 * from the pbs module. That service is obtained once at class initialization.
 */
package kd.opmc.pmd.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.pot.service.ProjectOrgTeamDomainService;
import kd.opmc.pmd.business.ServiceFactory;

public class PotApplicationService {

    private static final ProjectOrgTeamDomainService POT_SERVICE
            = ProjectOrgTeamDomainService.getInstance();

    public static PotApplicationService getInstance(){
        return ServiceFactory.getService(PotApplicationService.class);
    }
    /**
     * 根据组织编码查询所属组织及所属组织的所有下级组织作业团队
     *
     * @param cPotNum 当前组织编码
     * @return 所有下级组织作业团队
     */
    public DynamicObject[] queryAllSubPotByNum(String cPotNum){
        // The number is passed through unchanged, and the domain service decides which teams count
        // as subordinate.
        return POT_SERVICE.queryAllSubPotByNum(cPotNum);
    }

    /**
     * 根据组织编码查询所属组织
     *
     * @param number 组织编码
     * @return 所属组织
     */
    public DynamicObject queryByNum(String number){
        return  POT_SERVICE.queryByNum(number);
    }
}

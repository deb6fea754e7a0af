package kd.opmc.pmd.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.potmember.service.PotMemberService;

public class PotMemberApplicationService {

    /**
     * Team member service, resolved once at class initialisation and shared.
     */
    private static final PotMemberService POT_MEMBER_BASE_SERVICE
            = PotMemberService.getInstance();

    public static PotMemberApplicationService getInstance(){
        return ServiceFactory.getService(PotMemberApplicationService.class);
    }


    /**
     * 根据负责人id查询作业团队成员
     * @param dutyPersonId 负责人id
     * @return 作业团队成员
     */
    public DynamicObject getPotMember(Long dutyPersonId){
        return POT_MEMBER_BASE_SERVICE.getPotMember(dutyPersonId);
    }

    /**
     * 根据用户id查询组织作业团队成员
     * @return 作业团队成员
     */
    public DynamicObject getPotMemberByUser(Long userId){
        return POT_MEMBER_BASE_SERVICE.getPotMemberByUser(userId);
    }

    /**
     * 根据当前用户上下文查询作业团队成员
     * @return
     */
    public DynamicObject[] getPotMemberByCurrentUser(){
        // Takes no id and resolves the member from the current user context. It returns an array
        // because the user may match several team members.
        return POT_MEMBER_BASE_SERVICE.getPotMemberByCurrentUser();
    }

    /**
     * 获取目标对象团队负责人
     * @param potId
     * @return pot_responsible
     */
    public DynamicObject queryTeamLeader(long potId){
        // potId is a primitive long, so a caller passing a null Long fails with
        // NullPointerException on unboxing.
        return POT_MEMBER_BASE_SERVICE.queryTeamLeader(potId);
    }

}

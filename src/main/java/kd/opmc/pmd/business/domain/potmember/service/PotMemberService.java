/*
 * Service-layer facade for team members that forwards to a single static PotMemberEntityService
 * instance. Its one piece of logic widens a set of member rows to all members of the teams those
 * rows belong to.
 */
package kd.opmc.pmd.business.domain.potmember.service;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pmd.business.ServiceFactory;
import kd.opmc.pmd.business.domain.potmember.entityservice.PotMemberEntityService;

/**
 * 责任团队成员服务
 *
 */
public class PotMemberService {

    public static PotMemberService getInstance() {
        return ServiceFactory.getService(PotMemberService.class);
    }

    /**
     * Resolved once when the class loads and shared by every instance of this service.
     */
    private static final PotMemberEntityService POT_MEMBER_BASE_ENTITY_SERVICE = ServiceFactory.getService(PotMemberEntityService.class);

    /**
     * 根据责任人获取责任团队成员
     * @param dutyPersonId dutyPersonId
     * @return DynamicObject
     */
    public DynamicObject getPotMember(Long dutyPersonId) {
        return POT_MEMBER_BASE_ENTITY_SERVICE.getPotMember(dutyPersonId);
    }

    /**
     * 根据用户获取责任团队成员
     * @return DynamicObject
     */
    public DynamicObject getPotMemberByUser(Long userId) {
        return POT_MEMBER_BASE_ENTITY_SERVICE.getPotMemberByUser(userId);
    }


    public DynamicObject[] getPotMemberByCurrentUser() {
        return POT_MEMBER_BASE_ENTITY_SERVICE.getPotMemberByCurrentUser();
    }

    public boolean isPotMemberOfCurrentUser() {
        return POT_MEMBER_BASE_ENTITY_SERVICE.isPotMemberOfCurrentUser();
    }

    public DynamicObject[] getTeamMembers(DynamicObject[] memberDys) {
        // Collects the pot id of each given member into a set, so members of one team yield one
        // id, and an empty array gives an empty set. Example: members in pots 5, 5 and 7 produce
        // {5, 7}, and all members of teams 5 and 7 are then queried.
        Set<Long> potIds = Arrays.stream(memberDys)
                .map(memberDy -> memberDy.getLong("pot"))
                .collect(Collectors.toSet());
        return POT_MEMBER_BASE_ENTITY_SERVICE.getTeamMembers(potIds);
    }

    /**
     * 获取团队负责人
     * @param potId 团队id
     * @return 团队负责人
     */
    public DynamicObject queryTeamLeader(long potId) {
        return POT_MEMBER_BASE_ENTITY_SERVICE.queryTeamLeader(potId);
    }
}

/*
 * Entity-level access to pmd_potmember records through one shared HRBaseServiceHelper. Lookups go
 * by the member's own id, by user, by the current request user, by team (pot) ids, or by team plus
 * the team-leader role id. Single-row lookups that may match several rows sort by id ascending, so
 * the lowest id wins.
 */
package kd.opmc.pmd.business.domain.potmember.entityservice;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.pot.enums.TeamRoleEnum;
import kd.opmc.pmd.business.ServiceFactory;

/**
 * 责任团队成员实体服务
 *
 */
public class PotMemberEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_potmember");

    public static PotMemberEntityService getInstance() {
        return ServiceFactory.getService(PotMemberEntityService.class);
    }

    /**
     * 生成空记录
     * @return 空记录
     */
    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }
    /**
     * 根据责任人获取责任团队成员
     * @param dutyPersonId dutyPersonId
     * @return DynamicObject
     */
    public DynamicObject getPotMember(Long dutyPersonId) {
        // Despite the parameter name, the filter is on the member record's own id, and only the
        // person field is loaded.
        return HELPER.queryOne("person", new QFilter[]{new QFilter("id", QCP.in, dutyPersonId)});
    }

    /**
     * 根据用户获取责任团队成员
     * @param userId userId
     * @return DynamicObject
     */
    public DynamicObject getPotMemberByUser(Long userId){
        // A user may match several member rows; ordering by id ascending makes queryOne return the
        // earliest one.
        return HELPER.queryOne("id, person, pot", new QFilter[]{new QFilter("user", QCP.in,userId)}, "id asc");
    }

    public DynamicObject[] getPotMemberByCurrentUser() {
        long userId = RequestContext.get().getCurrUserId();
        // Every member row of the current user is returned, loading only id and pot, which
        // PotMemberService.getTeamMembers reads.
        return HELPER.queryOriginalArray("id, pot", new QFilter[]{new QFilter("user",
                QCP.equals, userId)});
    }

    public boolean isPotMemberOfCurrentUser() {
        long userId = RequestContext.get().getCurrUserId();
        return HELPER.isExists(new QFilter("user",QCP.equals,userId));
    }

    public DynamicObject[] getTeamMembers(Set<Long> potIds) {
        return HELPER.query(new QFilter[]{new QFilter("pot", QCP.in, potIds)});
    }

    /**
     * 获取团队负责人
     * @param potId 团队id
     * @return 团队中角色为团队领导的成员
     */
    public DynamicObject queryTeamLeader(long potId) {
        // Both conditions must hold: the member belongs to this team and carries the team-leader
        // role id; if several match, the lowest id is returned.
        return HELPER.queryOne("id, person, pot", new QFilter[]{new QFilter("pot", QCP.equals, potId)
                .and("teamrole", QCP.equals, TeamRoleEnum.TEAM_LEADER.getRoleId())}, "id asc");
    }
}

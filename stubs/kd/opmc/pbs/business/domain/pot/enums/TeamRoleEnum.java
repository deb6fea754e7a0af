// Stand-in for the sibling module's team roles: the id of each role.
package kd.opmc.pbs.business.domain.pot.enums;

public enum TeamRoleEnum {
    TEAM_LEADER(1030L);

    private final Long roleId;

    TeamRoleEnum(Long roleId) {
        this.roleId = roleId;
    }

    public Long getRoleId() {
        return roleId;
    }
}

package kd.opmc.pmd.business.domain.objective.enums;

/**
 * 协作关系
 */
public enum ObjRelationshipEnum {

    /**
     * 下发
     */
    FROM,
    /**
     * 负责人
     */
    DUTY,
    /**
     * 协办人
     */
    COOPERATION,
    /**
     * 评估人
     */
    EVALUATION,
    /**
     * 团队成员
     */
    TEAMMEMBER
}

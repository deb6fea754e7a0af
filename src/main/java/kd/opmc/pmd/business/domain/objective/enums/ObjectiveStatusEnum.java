/*
 * Maps each objective lifecycle status to the string code saved in the objstatus field, and finds
 * a status by that code. The declaration order does not follow the codes: TO_BE_EVALUATED is "25"
 * and TO_BE_EXECUTED is "50", so ordinal() says nothing about code order.
 */
package kd.opmc.pmd.business.domain.objective.enums;

import java.util.Arrays;

import kd.bos.dataentity.utils.StringUtils;

public enum ObjectiveStatusEnum {
    /*
    起草中
     */
    DRAFTING("10"),
    CONFIRMATION_IN_PROGRESS("20"),
    /*
    待执行(开始日期 > 当前日期)
     */
    TO_BE_EXECUTED("50"),
    /*
    执行中(开始日期 <= 当前日期  并且 当前日期 <= 结束日期)
     */
    IN_EXECUTION("40"),
    /*
    待评估(当前日期 > 结束日期, 或进度为100)
     */
    TO_BE_EVALUATED("25"),
    EVALUATED("60"),
    OBSOLETE("99");

    private String status;
    ObjectiveStatusEnum(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }

    public static ObjectiveStatusEnum getStatusEnum(String status) {
        // Matches on the status code and returns the first match, or null when no constant has
        // that code.
        return Arrays.stream(ObjectiveStatusEnum.values()).filter(statusEnum -> StringUtils.equals(statusEnum.getStatus(), status)).findFirst().orElse(null);
    }
}

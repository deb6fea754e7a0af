/*
 * Maps each owner kind of an objective (personal, team, organization) to its stored string code,
 * and finds the kind by that code.
 */
package kd.opmc.pmd.business.domain.objective.enums;

import java.util.Arrays;

/**
 * 目标归属对象 枚举
 */
public enum ObjTypeEnum {

    PERSONAL("10"),
    TEAM("20"),
    ORGANIZATION("30");

    private final String value;

    ObjTypeEnum(String value) {

        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ObjTypeEnum getObjType(String value) {
        // An unmatched code, including null, yields null, so callers must check the result.
        return Arrays.stream(ObjTypeEnum.values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}

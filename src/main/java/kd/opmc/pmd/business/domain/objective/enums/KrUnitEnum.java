/*
 * Maps each key-result unit to the string code stored for it, and finds a unit by its code.
 */
package kd.opmc.pmd.business.domain.objective.enums;

import java.util.Arrays;

/**
 * 关键结果单位 枚举
 */
public enum KrUnitEnum {

    PERSONS("10"),
    TIMES("20"),
    MONEY("30"),
    CUSTOM("99");

    private final String value;

    KrUnitEnum(String value) {

        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static KrUnitEnum getObjType(String value) {
        // Scans values() in declaration order; an unknown code or null returns null rather than
        // throwing.
        return Arrays.stream(KrUnitEnum.values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }

}

/*
 * Maps the three archive change kinds (onboarding, transfer, quit) to a tab key, a form ID and a
 * change-type code, with lookups by tab key or form ID. The codes "1" to "3" are the same values
 * used as changeType in PersonnelChangeTypeEnum.
 */
package kd.opmc.pmd.business.domain.perffile.enums;

import java.util.Arrays;

public enum PerffileChangeTypeEnum {
    /**
     * Arguments in order: tab key, form ID, change-type code.
     */
    ONBRD("onbrd","pmd_perffilechange_onbrd","1"),
    TRANS("transfer","pmd_perffilechange_trans","2"),
    QUIT("quit","pmd_perffilechange_quit","3");

    private final String tabKey;
    private final String formId;
    private final String changeType;

    public String getTabKey() {
        return tabKey;
    }

    public String getFormId() {
        return formId;
    }

    public String getChangeType() {
        return changeType;
    }

    PerffileChangeTypeEnum(String tabKey,String formId,String changeType){
        this.tabKey = tabKey;
        this.formId = formId;
        this.changeType = changeType;
    }

    /**
     * Calls tabKey.equals, so a null tabKey throws NullPointerException; a key with no match
     * returns null.
     */
    public static PerffileChangeTypeEnum getTypeByTabkey(String tabKey){
        return Arrays.stream(values())
                .filter(typeEnum -> tabKey.equals(typeEnum.getTabKey()))
                .findFirst()
                .orElse(null);
    }
    /**
     * Same as above for formId: null throws, no match returns null.
     */
    public static PerffileChangeTypeEnum getTypeByFormId(String formId){
        return Arrays.stream(values())
                .filter(typeEnum -> formId.equals(typeEnum.getFormId()))
                .findFirst()
                .orElse(null);
    }
}

/*
 * Maps personnel change categories, keyed by a numeric category ID, to a change-type code and a
 * detail code, with a lookup by category ID. Codes "1" to "3" match PerffileChangeTypeEnum; "4" to
 * "7" have no counterpart there.
 */
package kd.opmc.pmd.business.domain.perffile.enums;

import java.util.Arrays;

public enum PersonnelChangeTypeEnum {
    /**
     * Arguments in order: category ID, change-type code, detail code. Several categories can share
     * one change-type code, for example 1010 and 1030 both use "1".
     */
    ONBRD_HIRE(1010L,"1","10"),
    QUIT_HIRE(1020L,"3","20"),
    ONBRD_PRACTICE(1030L,"1","30"),
    INTRA_TRANS(1050L,"2","40"),
    CROSS_TRANS(1060L,"2","50"),
    QUIT_PRACTICE(1180L,"3","60"),
    TERM_ASSIGN(1140L,"4","70"),
    CHANGE_ASSIGN(1260L,"4","75"),
    ASSIGN(1130L,"4","80"),
    PART_TIME(1070L,"6","85"),
    TERM_PART_TIME(1100L,"6","90"),
    BEAREG_HIRE(1090L,"5","95"),
    CHANGE_EMP_INFO(1240L,"7","96");


    private final Long chgCategoryId;
    private final String changeType;
    private final String detailType;


    public Long getChgCategoryId() {
        return chgCategoryId;
    }

    public String getChangeType() {
        return changeType;
    }

    public String getDetailType() {
        return detailType;
    }

    PersonnelChangeTypeEnum(Long chgCategoryId, String changeType, String detailType) {
        this.chgCategoryId = chgCategoryId;
        this.changeType = changeType;
        this.detailType = detailType;
    }
    /**
     * The Long getter is unboxed and compared numerically with the primitive argument. For
     * example, 1050L gives INTRA_TRANS and an unlisted ID such as 9999L gives null. This static
     * method takes an argument, unlike the instance getter of the same name.
     */
    public static PersonnelChangeTypeEnum getChangeType(long chgCategoryId){
        return Arrays.stream(values())
                .filter(typeEnum -> typeEnum.getChgCategoryId() == chgCategoryId)
                .findFirst()
                .orElse(null);
    }
}

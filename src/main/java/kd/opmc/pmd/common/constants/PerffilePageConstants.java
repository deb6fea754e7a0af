package kd.opmc.pmd.common.constants;

/**
 * 绩效档案页面常量
 */
public interface PerffilePageConstants {

    /**
     * 默认绩效人员组（普通员工）
     */
    Long DEFAULT_PMDPERSON = 1010L;

    /**
     * 默认考核政策（公司绩效政策）
     */
    Long DEFAULT_POLICY = 1020L;
}

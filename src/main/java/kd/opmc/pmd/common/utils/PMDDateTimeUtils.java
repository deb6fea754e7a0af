/*
 * Returns midnight of today in the JVM's default time zone, converted from LocalDate to a Date.
 */
package kd.opmc.pmd.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具
 */
public class PMDDateTimeUtils {

    /**
     * 今天零点
     */
    public static Date getTodayDateWithoutTime() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}

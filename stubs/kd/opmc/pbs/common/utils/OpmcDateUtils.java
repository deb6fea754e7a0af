// Stand-in for the sibling module's date helpers.
package kd.opmc.pbs.common.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class OpmcDateUtils {

    private OpmcDateUtils() {
    }

    /** 2999-12-31, the end date of what has no end. */
    public static Date getDefaultBsled() {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date addDay(Date date, long days) {
        return new Date(date.getTime() + days * 24L * 60 * 60 * 1000);
    }
}

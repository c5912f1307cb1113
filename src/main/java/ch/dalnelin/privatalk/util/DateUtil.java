/*
 * applyTimezone returns the very Date it is given, unchanged.
 */
package ch.dalnelin.privatalk.util;

import java.util.Date;

public class DateUtil {

    public static Date applyTimezone(Date date) {
        return date;
    }
}

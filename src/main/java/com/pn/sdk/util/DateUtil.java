/*
 * Parses date strings with a caller-supplied SimpleDateFormat pattern into a Date or epoch
 * milliseconds. A new formatter is built per call, using the default locale and time zone.
 * Failures surface as ParseException.
 */
package com.pn.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static long toMillis(Date date) {
        return date.getTime();
    }

    public static Date parseDate(String dateString, String formatString) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        return formatter.parse(dateString);
    }

    public static long parseToMillis(String dateString, String formatString) throws ParseException {
        Date date = parseDate(dateString, formatString);
        if (date == null){
            return 0;
        }
        return toMillis(date);
    }

}

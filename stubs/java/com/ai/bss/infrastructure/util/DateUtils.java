/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.bss.infrastructure.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static String getCurFullDateString() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" in the local time zone. */
    public static Date convertDate(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    public static int getHour(Date date) {
        return field(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return field(date, Calendar.MINUTE);
    }

    public static int getSecond(Date date) {
        return field(date, Calendar.SECOND);
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}

/* Stand-in for the maker's shared library class of this name (not served by any registry): only the members this service calls. */
package com.ai.abc.util.datatype;

import java.sql.Timestamp;

public class TimestampUtils {
    /** Parses "yyyy-MM-dd HH:mm:ss[.fff]" or "yyyy-MM-dd" in the local time zone. */
    public static Timestamp dateTimeStringToTimestamp(String dateTime) {
        String text = dateTime.trim();
        return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
    }
}

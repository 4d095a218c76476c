/*
 * Parses and formats dates with SimpleDateFormat, creating a new formatter on every call.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * 按格式将文本转为日期，文本为空或格式不符时返回null
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // SimpleDateFormat is lenient by default, and parse(String) ignores trailing text
            // after a matching prefix, so loosely shaped input can still produce a date.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日期的年月日文本（yyyy-MM-dd）
     */
    public static String getMonthDay(Date date) {
        // A null date yields an empty string rather than an exception.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

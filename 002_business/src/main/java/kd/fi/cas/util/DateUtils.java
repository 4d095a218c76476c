package kd.fi.cas.util;

public class DateUtils {

    /**
     * 按格式将文本转为日期，文本为空或格式不符时返回null
     */
    public static java.util.Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat(pattern).parse(text.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * 日期的年月日文本（yyyy-MM-dd）
     */
    public static String getMonthDay(java.util.Date date) {
        return date == null ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}

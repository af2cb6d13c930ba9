/*
 * Converts loose values to Long, BigDecimal, String and Date, using one fixed date-time pattern
 * for both formatting and parsing. It also compares values numerically when both sides parse as
 * numbers.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类型转换
 */
public class ConvertUtils {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * null 和空文本转为 0
     */
    public static Long toLong(Object value) {
        // Delegates to IDUtils.toLong, whose primitive result is boxed, so this never returns
        // null.
        return IDUtils.toLong(value);
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Blank text gives null; non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * 日期转为 yyyy-MM-dd HH:mm:ss 文本
     */
    public static String toString(Object value) {
        if (value instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(DATE_TIME_FORMAT).format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    /**
     * yyyy-MM-dd HH:mm:ss 文本转为日期，不能解析时抛出异常
     */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT).parse(value.toString().trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 按数值比较（1 与 1.00 相等）
     */
    public static boolean equalValue(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            return value1 == value2;
        }
        try {
            // Example: 1 and "1.00" compare equal. When a side is not numeric, such as "abc",
            // parsing fails and plain equals decides.
            return toDecimal(value1).compareTo(toDecimal(value2)) == 0;
        } catch (NumberFormatException e) {
            return value1.equals(value2);
        }
    }
}

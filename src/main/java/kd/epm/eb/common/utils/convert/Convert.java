/*
 * Lenient conversions of any object that fall back to the caller's default instead of throwing.
 */
package kd.epm.eb.common.utils.convert;

/**
 * 类型转换，不能转换时取默认值
 */
public class Convert {

    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            // Numbers are narrowed as intValue does: 2.9 gives 2, and a larger long keeps only its
            // low 32 bits.
            return ((Number) value).intValue();
        }
        try {
            // Strings are trimmed first, so " 12 " gives 12, while "1.5" or "" gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * "true"、"1" 为真，"false"、"0" 为假
     */
    public static boolean toBool(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Null becomes an empty string, which matches neither list and so returns the default, as
        // "yes" does.
        String text = value == null ? "" : value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return false;
        }
        return defaultValue;
    }
}

/*
 * Validates codes: "A.1-b" and "A." pass, while ".A", "A..1", null and the empty string fail.
 */
package kd.epm.eb.common.utils;

import java.util.regex.Pattern;

/**
 * 编码校验
 */
public class NumberCheckUtils {

    /** 半角数字、字母、小数点和横线，不以小数点或横线开头，小数点不相连 */
    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9-]|\\.(?!\\.))*");

    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }
}

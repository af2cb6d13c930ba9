/*
 * Fills "{}" placeholders with arguments in order, in a single forward scan of the template.
 */
package kd.epm.eb.common.utils.base;

/**
 * 字符串工具
 */
public class StrUtils {

    /**
     * 按顺序用参数替换模板中的 "{}"，多余的 "{}" 原样保留
     */
    public static String format(String template, Object... args) {
        if (template == null || args == null || args.length == 0) {
            return template;
        }
        StringBuilder sb = new StringBuilder(template.length() + 16 * args.length);
        int start = 0;
        int argIndex = 0;
        int pos;
        // The loop stops when either the arguments or the placeholders run out, so
        // format("a{}b{}", 1) gives "a1b{}" and extra arguments are dropped.
        while (argIndex < args.length && (pos = template.indexOf("{}", start)) >= 0) {
            sb.append(template, start, pos).append(args[argIndex++]);
            start = pos + 2;
        }
        return sb.append(template.substring(start)).toString();
    }
}

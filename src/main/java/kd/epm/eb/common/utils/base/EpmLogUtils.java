/*
 * Writes info lines only when a log group has the given flag switched on, and builds the text
 * lazily from a supplier.
 */
package kd.epm.eb.common.utils.base;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.LogSignHelper;

/**
 * 按日志开关输出的日志
 */
public class EpmLogUtils {

    private static final Log log = LogFactory.getLog(EpmLogUtils.class);

    /**
     * 日志分组 groupNum 下开启了标记 sign 时才生成并输出内容
     */
    public static void logWhenEnable(String groupNum, String sign, Supplier<String> content) {
        if (LogSignHelper.getLogSignByGropNum(groupNum).contains(sign)) {
            // The supplier runs only on this line, so no text is built while the flag is off; the
            // output reads group.sign:content.
            log.info(groupNum + '.' + sign + ':' + content.get());
        }
    }
}

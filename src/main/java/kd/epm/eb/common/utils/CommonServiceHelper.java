package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

    /**
     * 异常的完整堆栈文本
     */
    public static String getStackTraceStr(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}

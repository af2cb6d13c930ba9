/*
 * Static helpers for cube access: closing resources without ever throwing, and the naming rules
 * for model cubes, dataset cubes and sandboxes.
 */
package kd.epm.eb.common.shrek.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 多维库工具
 */
public final class ShrekOlapUtils {

    private static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    private ShrekOlapUtils() {
    }

    /**
     * 依次关闭读取器、写入器、连接；跳过 null，关闭失败只记日志，可重复调用
     */
    public static void close(AutoCloseable... closeables) {
        // This handles an explicit null array, as in close((AutoCloseable[]) null).
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            // Each close is caught on its own, so one failure does not stop the later ones.
            // Resources are closed in argument order, so pass the reader before its connection.
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("shrek-close-error", e);
            }
        }
    }

    /**
     * 体系级立方体（EB 体系）
     */
    public static String getCubeNumber(Model model) {
        return model.getCubeNumber();
    }

    /**
     * 数据集立方体
     */
    public static String getCubeNumber(Dataset dataset) {
        // The parts are joined with no separator. For example, dataset number DS01 with id 1001
        // gives "CUBEDS011001".
        return "CUBE" + dataset.getNumber() + dataset.getId();
    }

    /**
     * 测算序号对应的沙盘名
     */
    public static String getSandboxName(Long seq) {
        // For example, sequence 3 gives "SANDBOX3".
        return "SANDBOX" + seq;
    }
}

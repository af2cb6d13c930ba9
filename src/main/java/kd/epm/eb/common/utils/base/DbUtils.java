/*
 * Runs a piece of work inside a platform transaction and marks the transaction for rollback when
 * the work throws.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 数据库工具
 */
public class DbUtils {

    /**
     * 在一个事务中执行（已有事务时加入其中）；出错时回滚并抛出原异常
     */
    public static void txHandle(Runnable runnable) {
        try (TXHandle txHandle = TX.required()) {
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                // The mark must be set before the rethrow, while the handle is still open;
                // try-with-resources closes the handle afterwards.
                txHandle.markRollback();
                throw e;
            }
        }
    }
}

/*
 * Writes one info log entry per delete batch, listing the model number, how many cells were
 * removed and each cell's member map.
 */
package kd.epm.eb.common.olapdao;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.LogStats;

/**
 * 多维数据删除的操作日志：记录被删除的单元格（模型、各维成员）
 */
public class DeleteOlapDataLog {

    private static final Log log = LogFactory.getLog(DeleteOlapDataLog.class);

    /**
     * Holder-class singleton: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class InnerClass {
        private static final DeleteOlapDataLog instance = new DeleteOlapDataLog();
    }

    public static DeleteOlapDataLog getInstance() {
        return InnerClass.instance;
    }

    private DeleteOlapDataLog() {
    }

    public void log(IModelCacheHelper modelCache, List<BGCell> removes) {
        // Null or empty batches log nothing, so modelCache is used, and must be non-null, only
        // when there are cells.
        if (removes == null || removes.isEmpty()) {
            return;
        }
        LogStats stats = new LogStats("budget-olap-delete-log : ");
        stats.addInfo("model:" + modelCache.getModelobj().getNumber() + "; remove-size=" + removes.size());
        for (BGCell cell : removes) {
            stats.addInfo(String.valueOf(cell.getMemberMap()));
        }
        log.info(stats.toString());
    }
}

/*
 * Holds per-thread state for OLAP work in three InheritableThreadLocal slots: the analysis context
 * that ConnectionManager uses to bind a sandbox, a save-data context, and a unique id that
 * OlapTraceServiceHelper uses as the trace key. A thread created after a set starts with the same
 * reference. A value stays on its thread until cleared, and the unique id has no clear method.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OlapContext {


    private static final Log log = LogFactory.getLog(OlapContext.class);

    private static final InheritableThreadLocal<AnalysisContext> analysisContext = new InheritableThreadLocal<>();


    public static AnalysisContext getAnalysisContext() {
        return analysisContext.get();
    }


    public static void setAnalysisContext(AnalysisContext _analysisContext) {
        analysisContext.set(_analysisContext);
    }

    public static void clearAnalysisContext() {
        analysisContext.remove();
    }

    private static final InheritableThreadLocal<SaveDataContext> saveDataContext = new InheritableThreadLocal<>();


    public static SaveDataContext getSaveDataContext() {
        return saveDataContext.get();
    }

    public static void setSaveDataContext(SaveDataContext _saveDataContext) {
        saveDataContext.set(_saveDataContext);
    }

    public static void clearSaveDataContext() {
        saveDataContext.remove();
    }

    private static final InheritableThreadLocal<Long> UNIQUE_ID_INHERITABLE_THREAD_LOCAL = new InheritableThreadLocal<Long>();

    public static Long getContextUniqueIdLong() {
        return UNIQUE_ID_INHERITABLE_THREAD_LOCAL.get();
    }

    /**
     * Returns its argument, so a caller can store the id and use it in one expression.
     */
    public static Long setContextUniqueIdLong(Long uniqueIdLong) {
        UNIQUE_ID_INHERITABLE_THREAD_LOCAL.set(uniqueIdLong);
        return uniqueIdLong;
    }
}

/*
 * Enumerates the four preset column types an execution analysis scheme can select.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 执行分析的预置列类型：控制占用、控制执行、控制实际、预算占用
 */
public enum AnalysePreColType {

    CONTROL_OCCUPY, CONTROL_EXECUTE, CONTROL_ACTUAL, BUD_OCCUPY
}

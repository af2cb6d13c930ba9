/*
 * Defines the status codes of export and import file jobs, each pairing a one-character code with
 * a localized label. The labels come from private static factories that run while the constants
 * are created. getIndex returns the stored code. getMsg resolves the label through loadKDString on
 * every call, so the text is loaded when it is read rather than fixed at creation.
 */
package kd.epm.eb.common.enums.status;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ExportFileStatusEnum {

    EXPORT_ING("0", getExportIng()),
    EXPORT_END("1", getExportEnd()),
    EXPORT_FAIL("2", getExportFail()),

    IMPORT_FAIL("3", getImportFail()),
    IMPORT_END("4", getImportEnd()),
    IMPORT_ING("5", getImportIng()),

    QUEUE("6", getQueue()),
    PART_END("7", getPartEnd()),

    EXPORT_CANCEL_ING("8", getCancelIng()),
    EXPORT_CANCEL_END("9", getCancelEnd()),

    /**
     * Codes run "0" to "9" and then "A", so they must be compared as strings; parsing them as
     * integers fails on this constant.
     */
    EXPORT_TIMEOUT("A", getExportTimeout());
    
    private final String index;
    private final MultiLangEnumBridge msg;

    /**
     * The code is passed in as number but stored as index, which is what getIndex returns.
     */
    ExportFileStatusEnum(String number, MultiLangEnumBridge msg) {
        this.index = number;
        this.msg = msg;
    }

    /**
     * Each factory builds a bridge from a default Chinese text, a resource key of the form
     * ExportFileStatusEnum_<code>, and the module "epm-eb-common", so the key suffix matches the
     * constant's code.
     */
    private static MultiLangEnumBridge getExportIng() {
        return new MultiLangEnumBridge( "正在导出", "ExportFileStatusEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportEnd() {
        return new MultiLangEnumBridge( "已完成", "ExportFileStatusEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportFail() {
        return new MultiLangEnumBridge( "导出失败", "ExportFileStatusEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportFail() {
        return new MultiLangEnumBridge( "导入失败", "ExportFileStatusEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportEnd() {
        return new MultiLangEnumBridge( "导入完成", "ExportFileStatusEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getImportIng() {
        return new MultiLangEnumBridge( "正在导入", "ExportFileStatusEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getQueue() {
        return new MultiLangEnumBridge( "排队中", "ExportFileStatusEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPartEnd() {
        return new MultiLangEnumBridge( "部分完成", "ExportFileStatusEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancelIng() {
        return new MultiLangEnumBridge( "取消中", "ExportFileStatusEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCancelEnd() {
        return new MultiLangEnumBridge( "已取消", "ExportFileStatusEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExportTimeout() {
        return new MultiLangEnumBridge( "导出超时", "ExportFileStatusEnum_A", "epm-eb-common");
    }

    public String getIndex() {
        return index;
    }

    /**
     * Resolves the localized text anew on every call instead of caching it.
     */
    public String getMsg() {
        return msg.loadKDString();
    }
}

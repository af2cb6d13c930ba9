/*
 * Lists the kinds of business operation that write OLAP data, so each write can be tagged with its
 * source for auditing and tracing. Each constant pairs a lowercase code with a localized label and
 * exposes both through the IOlapOpType contract as getCode and getDesc, with every constant in
 * group 0. The save context carries one of these constants, and OlapDataAuditService reads its
 * description to label a trace. When the context has no description, the service uses
 * getUndefinedOpTarget instead.
 */
package kd.epm.eb.common.elasticsearch;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.business.log.IOlapOpType;

public enum OlapDataAuditEventEnum implements IOlapOpType {

    Adjust("adjust",getAdjust()), //调整
    Report("report",getReport()),//预算编制/预算申报
    ReportImport("reportimport",getReportImport()),//报表导入
    BizRule("bizrule",getBizRule()),//业务规则
    BudgetControl("budgetcontrol",getBudgetControl()),//预算控制
    DataUpload("dataupload",getDataUpload()),//数据上传
    VersionCopy("versioncopy",getVersionCopy()),//版本复制
    RollBudget("rollbudget",getRollBudget()),//滚动预算初始化
    DataGather("datagather",getDataGather()),//数据集成
    TargetDecompose("targetdecompose",getTargetDecompose()),//目标分解
    AdjustDecompose("adjustdecompose",getAdjustDecompose()),//审批调整
    DecomposeAdjust("decomposeadjust",getDecomposeAdjust()),//预算调整分解
    DataDelete("datadelete",getDataDelete()),//数据删除
    ExcelApi("excelapi",getExcelApi()),//Excel客户端
    API("api",getApi()),
    OffsetExecute("offsetexecute",getOffsetExecute()),//合并抵销
    CurrencyConvert("currencyconvert",getCurrencyConvert()),//货币折算

    AnalysisCanvas("analysiscanvas",getAnalysisCanvas()),
    PredictWrite("predictwrite",getPredictWrite()),
    ErpReport("erpreport",getErpReport());


    /**
     * Code string returned by getCode, which, unlike the label, does not depend on language.
     */
    private final String index;

    /**
     * getName returns this bridge itself, and only getDesc turns it into a string.
     */
    private final MultiLangEnumBridge name;

    /**
     * Each factory pairs the default text with a resource key in the epm-eb-common project. The
     * keys are not in declaration order: BudgetControl, for example, uses
     * OlapDataAuditEventEnum_16.
     */
    private static MultiLangEnumBridge getCurrencyConvert() {
        return new MultiLangEnumBridge("货币折算", "OlapDataAuditEventEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOffsetExecute() {
        return new MultiLangEnumBridge("合并抵销", "OlapDataAuditEventEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getExcelApi() {
        return new MultiLangEnumBridge("Excel客户端", "OlapDataAuditEventEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataDelete() {
        return new MultiLangEnumBridge("数据删除", "OlapDataAuditEventEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjustDecompose() {
        return new MultiLangEnumBridge("审批调整", "OlapDataAuditEventEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTargetDecompose() {
        return new MultiLangEnumBridge("目标分解", "OlapDataAuditEventEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataGather() {
        return new MultiLangEnumBridge("数据集成", "OlapDataAuditEventEnum_6", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBizRule() {
        return new MultiLangEnumBridge("业务规则", "OlapDataAuditEventEnum_7", "epm-eb-common");
    }

    private static MultiLangEnumBridge getBudgetControl() {
        return new MultiLangEnumBridge("预算控制", "OlapDataAuditEventEnum_16", "epm-eb-common");
    }

    private static MultiLangEnumBridge getRollBudget() {
        return new MultiLangEnumBridge("滚动预算初始化", "OlapDataAuditEventEnum_8", "epm-eb-common");
    }

    private static MultiLangEnumBridge getVersionCopy() {
        return new MultiLangEnumBridge("版本复制", "OlapDataAuditEventEnum_9", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDataUpload() {
        return new MultiLangEnumBridge("数据上传", "OlapDataAuditEventEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReport() {
        return new MultiLangEnumBridge("预算编制/预算申报", "OlapDataAuditEventEnum_11", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAdjust() {
        return new MultiLangEnumBridge("调整调剂", "OlapDataAuditEventEnum_12", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReportImport() {
        return new MultiLangEnumBridge("报表导入", "OlapDataAuditEventEnum_13", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApi() {
        return new MultiLangEnumBridge("API接口", "OlapDataAuditEventEnum_14", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDecomposeAdjust() {
        return new MultiLangEnumBridge("调整分解", "OlapDataAuditEventEnum_15", "epm-eb-common");
    }

    private static MultiLangEnumBridge getAnalysisCanvas() {
        return new MultiLangEnumBridge("沙盘模拟", "OlapDataAuditEventEnum_18", "epm-eb-common");
    }

    private static MultiLangEnumBridge getPredictWrite() {
        return new MultiLangEnumBridge("智能预测", "OlapDataAuditEventEnum_19", "epm-eb-common");
    }

    private static MultiLangEnumBridge getErpReport() {
        return new MultiLangEnumBridge("ERP数据上报", "OlapDataAuditEventEnum_20", "epm-eb-common");
    }



    OlapDataAuditEventEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public MultiLangEnumBridge getName(){
        return name;
    }

    @Override
    public String getCode() {
        return getIndex();
    }

    @Override
    public String getDesc() {
        // Resolved on each call, so the text follows whatever language loadKDString uses at call
        // time.
        return getName().loadKDString();
    }

    @Override
    public int getGroup() {
        // Every constant reports group 0, since no constant overrides this method.
        return 0;
    }

    /**
     * Supplies the label for operations whose save context names no event. It builds a new bridge
     * on each call and is not one of the constants, so it has no code.
     */
    public static MultiLangEnumBridge getUndefinedOpTarget() {
        return new MultiLangEnumBridge("未定义的操作对象","OlapDataAuditEventEnum_21", "epm-eb-common");
    }


}

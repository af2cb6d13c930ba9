/*
 * Lists the business operations whose timings or values are reported as metrics, each pairing a
 * code with a localized display name. EBMetricsService turns the code into the metric key "epm_" +
 * appNumber + "_" + code, so for REPORT_OPEN_TIME and app "eb" the key is "epm_eb_reportOpenTime".
 * Codes are used verbatim, so editing one changes the key the helper receives.
 */
package kd.epm.eb.common.metrics;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Every code here is distinct, and the resource keys BizMetricsTypeEnum_N are distinct too but do
 * not follow declaration order, so pick a new key by checking all existing ones rather than by the
 * previous constant's number.
 */
public enum BizMetricsTypeEnum {

    /**
     * 预算控制
     */
    CONTROL_EXECUTE_TIME("controlExecuteTime", new MultiLangEnumBridge("预算控制", "BizMetricsTypeEnum_1", "epm-eb-common")),

    /**
     * 预算余额查询
     */
    CONTROL_OLAP_EXECUTE_TIME("controlOlapExecuteTime", new MultiLangEnumBridge("预算余额查询", "BizMetricsTypeEnum_2", "epm-eb-common")),

    /**
     * 报表打开
     */
    REPORT_OPEN_TIME("reportOpenTime", new MultiLangEnumBridge("预算报表打开", "BizMetricsTypeEnum_3", "epm-eb-common")),

    /**
     * 报表保存
     */
    REPORT_SAVE_TIME("reportSaveTime", new MultiLangEnumBridge("预算报表保存", "BizMetricsTypeEnum_4", "epm-eb-common")),

    /**
     * The submit, audit and unaudit report codes keep the reportXxxTime pattern of the codes
     * above.
     */
    REPORT_SUBMIT("reportSubmitTime", new MultiLangEnumBridge("预算报表提交", "BizMetricsTypeEnum_19", "epm-eb-common")),

    REPORT_AUDIT("reportAuditTime", new MultiLangEnumBridge("预算报表审核", "BizMetricsTypeEnum_20", "epm-eb-common")),

    REPORT_UNAUDIT("reportUnAuditTime", new MultiLangEnumBridge("预算报表反审核", "BizMetricsTypeEnum_21", "epm-eb-common")),

    /**
     * The adjustXxxTime codes name adjustment-document steps; the ADJUST_BGM_* constants share
     * this adjust prefix, so their keys group with ADJUST_OPEN and ADJUST_REJECT despite the
     * different constant names.
     */
    ADJUST_OPEN("adjustOpenTime", new MultiLangEnumBridge("预算调整单打开", "BizMetricsTypeEnum_22", "epm-eb-common")),

    /**
     * 调整单保存
     */
    ADJUST_BGM_SAVE("adjustSaveTime", new MultiLangEnumBridge("预算调整单保存", "BizMetricsTypeEnum_7", "epm-eb-common")),

    /**
     * 调整单审核
     */
    ADJUST_BGM_AUDIT("adjustAuditTime", new MultiLangEnumBridge("预算调整单审核", "BizMetricsTypeEnum_5", "epm-eb-common")),

    /**
     * 调整单提交
     */
    ADJUST_BGM_SUBMIT("adjustSubmitTime", new MultiLangEnumBridge("预算调整单提交", "BizMetricsTypeEnum_6", "epm-eb-common")),

    ADJUST_REJECT("adjustRejectTime", new MultiLangEnumBridge("预算调整单驳回", "BizMetricsTypeEnum_23", "epm-eb-common")),

    MY_TASK_QUERY("myTaskTime", new MultiLangEnumBridge("预算我执行的任务", "BizMetricsTypeEnum_24", "epm-eb-common")),

    MY_REPORT_QUERY("myReportTime", new MultiLangEnumBridge("预算报表编制列表", "BizMetricsTypeEnum_25", "epm-eb-common")),

    WORKBENCH_OPEN("workbenchTime", new MultiLangEnumBridge("预算编制工作台", "BizMetricsTypeEnum_26", "epm-eb-common")),

    /**
     * This code and approvebill are lower case and lack the Time suffix; they appear in the key
     * exactly as written, e.g. "epm_eb_taskmonitor".
     */
    TASK_MONITOR("taskmonitor", new MultiLangEnumBridge("预算编制进度", "BizMetricsTypeEnum_27", "epm-eb-common")),
    /**
     * 审核列表
     */
    APPROVE_BILL_LIST("approvebill", new MultiLangEnumBridge("预算审核列表", "BizMetricsTypeEnum_40", "epm-eb-common")),

    /**
     * 即席查询
     */
    REPORT_QUERY("reportQueryTime",new MultiLangEnumBridge("预算即席查询", "BizMetricsTypeEnum_28", "epm-eb-common")),

    /**
     * 多维分析
     */
    MUL_DIM_ANALYSE("mulDimAnalyseTime",new MultiLangEnumBridge("预算多维分析", "BizMetricsTypeEnum_29", "epm-eb-common")),

    EXEC_ANALYSE_QUERY("executeAnalyseTime",new MultiLangEnumBridge("预算执行分析", "BizMetricsTypeEnum_18", "epm-eb-common")),

    VERSION_COPY("versionCopyTime",new MultiLangEnumBridge("版本复制", "BizMetricsTypeEnum_30", "epm-eb-common")),

    ROLL_BUDGET("rollBudgetTime",new MultiLangEnumBridge("滚动预算", "BizMetricsTypeEnum_31", "epm-eb-common")),

    /**
     * Upload and receive for the two-layer ERP scheme are separate constants, so each direction
     * gets its own key.
     */
    ERP_SCHEME_UPLOAD("erpSchemeUpTime", new MultiLangEnumBridge("双层ERP数据上传", "BizMetricsTypeEnum_32", "epm-eb-common")),

    ERP_SCHEME_RECEIVE("erpSchemeRecTime", new MultiLangEnumBridge("双层ERP数据接收", "BizMetricsTypeEnum_33", "epm-eb-common")),
    /**
     * 业务规则执行
     */
    RULE_EXECUTE_TIME("ruleExecuteTime",new MultiLangEnumBridge("预算业务规则执行", "BizMetricsTypeEnum_0", "epm-eb-common")),

    /**
     * 勾稽关系执行
     */
    EXAMINE_EXECUTE("examineExecuteTime",new MultiLangEnumBridge("预算勾稽关系执行", "BizMetricsTypeEnum_34", "epm-eb-common")),

    /**
     * 数据集成数据采集
     */
    INTEGRATION_IN("integrationInTime",new MultiLangEnumBridge("预算数据集成采集", "BizMetricsTypeEnum_35", "epm-eb-common")),

    /**
     * 数据集成数据输出
     */
    INTEGRATION_OUT("integrationOutTime",new MultiLangEnumBridge("预算数据集成输出", "BizMetricsTypeEnum_36", "epm-eb-common")),

    /**
     * 成员新增
     */
    MEMBER_ADD("memberAddnew",new MultiLangEnumBridge("维度成员新增", "BizMetricsTypeEnum_37", "epm-eb-common")),
    /**
     * 成员修改
     */
    MEMBER_UPDATE("memberUpdate",new MultiLangEnumBridge("维度成员修改", "BizMetricsTypeEnum_38", "epm-eb-common")),
    /**
     * 成员删除
     */
    MEMBER_DELETE("memberDelete",new MultiLangEnumBridge("维度成员删除", "BizMetricsTypeEnum_39", "epm-eb-common"));

    /**
     * 类型编码
     */
    private final String bizNumber;

    /**
     * 类型名称
     */
    private final MultiLangEnumBridge bridge;

    /**
     * Both values are fixed per constant when the enum is initialised and never reassigned.
     */
    BizMetricsTypeEnum(String bizNumber, MultiLangEnumBridge bridge) {
        this.bizNumber = bizNumber;
        this.bridge = bridge;
    }

    /**
     * Supplies the last segment of the metric key built in EBMetricsService.record and bizMetrics.
     */
    public String getBizNumber() {
        return bizNumber;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }
}

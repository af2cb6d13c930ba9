/*
 * Carries one progress record for either a report or a task: IDs, dimension-to-member numbers, a
 * member list, a template, a status, variable values and a view ID. Besides plain accessors, it
 * derives lookup keys. Four getters read member numbers for fixed system dimensions from the
 * dimension map. getTaskListOrScheme picks an ID according to the process type. These derived
 * getters fall back to an empty string when the map, key or ID is missing, so callers can compare
 * or concatenate them without null checks.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * ClassName: ReportProcessPojo
 * description: 报表进度
 */
public class ReportProcessPojo implements Serializable {
    // 进度数据ID
    private Long reportProcessIdLong;
    // 报表或任务标识
    private String reportProcessTypeString;
    // 报表ID 任务办事ID
    private Long reportOrTaskIdLong;
    // 任务中心 任务清单ID
    private Long taskListIdLong;
    // 维度和成员
    private Map<String, String> dimAndMemNumMap;
    // 报表维度和成员集合
    private List<MemberPojo> memberPojoList;
    // 模板
    private TemplatePojo templatePojo;
    // 状态
    private String statusString;
    // 任务或办事ID
    private Long taskOrAssignId;
    // 变量和成员
    private Map<String, Map<String, String>> varValueMap;
    // 展现方式
    private Long entityView;

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }

    public String getReportProcessTypeString() {
        return reportProcessTypeString;
    }

    public void setReportProcessTypeString(String reportProcessTypeString) {
        this.reportProcessTypeString = reportProcessTypeString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }

    public Long getTaskListIdLong() {
        return taskListIdLong;
    }

    public void setTaskListIdLong(Long taskListIdLong) {
        this.taskListIdLong = taskListIdLong;
    }

    public Map<String, String> getDimAndMemNumMap() {
        return dimAndMemNumMap;
    }

    public void setDimAndMemNumMap(Map<String, String> dimAndMemNumMap) {
        this.dimAndMemNumMap = dimAndMemNumMap;
    }

    public TemplatePojo getTemplatePojo() {
        return templatePojo;
    }

    public void setTemplatePojo(TemplatePojo templatePojo) {
        this.templatePojo = templatePojo;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public Long getTaskOrAssignId() {
        return taskOrAssignId;
    }

    public void setTaskOrAssignId(Long taskOrAssignId) {
        this.taskOrAssignId = taskOrAssignId;
    }

    public Map<String, Map<String, String>> getVarValueMap() {
        return varValueMap;
    }

    public void setVarValueMap(Map<String, Map<String, String>> varValueMap) {
        this.varValueMap = varValueMap;
    }

    public Long getEntityView() {
        return entityView;
    }

    public void setEntityView(Long entityView) {
        this.entityView = entityView;
    }

    // 以下方法 用于获取判断依据 数据为空时返回空字符串 避免空指针
    public String getVerMem() {
        // Reads the member number stored under the Version system dimension.
        return getDimMemNum(SysDimensionEnum.Version.getNumber());
    }


    /**
     * Shared lookup for the dimension getters, keyed by the dimension's number.
     */
    private String getDimMemNum(String dimNum) {
        String memNum = "";
        Map<String, String> dimAndMemNumMap = this.getDimAndMemNumMap();
        // A null or empty map returns "" without a lookup. getOrDefault covers a missing key, but
        // a key explicitly mapped to null still returns null.
        if (MapUtils.isNotEmpty(dimAndMemNumMap)) {
            memNum = dimAndMemNumMap.getOrDefault(dimNum, "");
        }
        return memNum;
    }


    public String getDtMem() {
        // Reads the member number stored under the DataType system dimension.
        return getDimMemNum(SysDimensionEnum.DataType.getNumber());
    }


    public String getBpMem() {
        // Reads the member number stored under the BudgetPeriod system dimension.
        return getDimMemNum(SysDimensionEnum.BudgetPeriod.getNumber());
    }

    public String getEntMem() {
        // Reads the member number stored under the Entity system dimension.
        return getDimMemNum(SysDimensionEnum.Entity.getNumber());
    }

    public String getTaskListOrScheme() {
        // Starts at 0L, so an unknown or null process type leaves this value for the emptiness
        // check below.
        Long taskListOrSchemeId = 0L;
        String reportProcessTypeString = getReportProcessTypeString();
        // Calling equals on the enum's number keeps a null type string from throwing. The REPORT
        // type takes the report ID, and the TASK type takes the task-list ID.
        if (ProcessTypeEnum.REPORT.getNumber().equals(reportProcessTypeString)) {
            // The chosen field may be null if it was never set; toString is only reached after
            // IDUtils.isNotEmptyLong accepts the value.
            taskListOrSchemeId = getReportOrTaskIdLong();
        } else if (ProcessTypeEnum.TASK.getNumber().equals(reportProcessTypeString)) {
            taskListOrSchemeId = getTaskListIdLong();
        }
        // If IDUtils.isNotEmptyLong accepts the ID, for example a REPORT with reportOrTaskIdLong
        // 1001, the result is "1001"; otherwise it is "".
        if (IDUtils.isNotEmptyLong(taskListOrSchemeId)) {
            return taskListOrSchemeId.toString();
        }
        return "";
    }


}

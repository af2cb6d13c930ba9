/*
 * Defines a report's toolbar button keys as interface constants, which are implicitly public
 * static final. A few keys carry ShowItemAnnotation, with either the value "always" or the name
 * "isShowBtnReCalc", and the rest carry none.
 */
package kd.epm.eb.common.workbench;

import kd.epm.eb.common.workbench.annotation.ShowItemAnnotation;

/**
 * 报表按钮Key
 */
public interface WorkbenchItemKeyReport {
    String SAVE = "btn_save";
    String COMMIT = "btn_commit";
    String COMMIT_CANCEL = "btn_cancelcommit";
    String APPROVE = "btn_approve";
    String UN_APPROVE = "btn_unapprove";
    /**
     * Unlike most keys here, this one, EXAMINE_REPORT and REFRESH_STATUS lack the btn_ prefix.
     */
    String EXAMINE_CHECK = "examine_remark";
    String EXAMINE_REPORT = "examine_report";
    String ADJUST_REMARK = "btn_adjustremark";
    String ADJUST_RECORD = "btn_adjustrecord";
    String ATTACHMENT = "btn_attachement";
    String DEL_ATTACHMENT = "btn_delattachement";
    String EXPAND_ALL = "btn_expandall";
    String SHRINK_ALL = "btn_shrinkall";
    String WEAVE_DESC = "btn_weavedesc";
    String CURRENCY_CONVERT = "btn_currency_convert";

    String EXPORT_DATA = "btn_export_data";
    String IMPORT_DATA = "btn_import_data";
    String EXPORT_TEMPLATE = "btn_export_template";
    String DOWNLOAD_LIST = "btn_exportdownloadlist";

    //绘图按钮
    String VIEW_CHART = "btn_viewchart";
    //审批意见
    String APPROVE_OPINION = "btn_approveopinion";
    // 流转
    String CIRCULATION = "btn_circulation";
    String CIRCULATION_RECORD = "btn_circulationrecord";
    String TRANSFER = "btn_transfer";

    //协调
    String COORDINATE = "btn_coordinate";
    String COOR_TRANSFER = "btn_coortransfer";
    String ALLOW_ADD_SIGN = "btn_allowaddsign";

    /**
     * Of the annotated keys, only this one names a condition instead of always.
     */
    @ShowItemAnnotation("isShowBtnReCalc")
    String RE_CALC = "btn_recalc";
    @ShowItemAnnotation("always")
    String VERSION_CONSTRAST = "btn_versionconstrast";

    String REFRESH_REPORT = "btn_refresh";
    String REFRESH_STATUS = "refresh_status";
    String EXIT = "btn_exit";

    /**
     * 工具栏扩展菜单按钮
     */
    @ShowItemAnnotation("always")
    String BTN_MORE = "btn_more";


}

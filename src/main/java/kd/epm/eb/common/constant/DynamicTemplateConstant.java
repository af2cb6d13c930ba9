/*
 * Holds the string keys shared by the dynamic template designer and its style-scheme editing:
 * control and panel ids, cache keys, callback ids, JSON property names, operation names and form
 * identifiers, plus one int limit. Every field of an interface is implicitly public, static and
 * final, so the explicit public on many of them changes nothing, and each member is a compile-time
 * constant. The compiler copies such constants into each class that reads them, so a changed value
 * reaches a caller only after that caller is recompiled. The interface has no methods and holds no
 * state.
 */
package kd.epm.eb.common.constant;

/**
 * 动态模板常量类
 *
 */
public interface DynamicTemplateConstant {
	/**
	 * A generic key with no designer-specific prefix, and a separate value from
	 * template_change_btn.
	 */
	String change = "change";

	// 基础页签的一些内容

	// 页签
	String template_tab = "template_tab";

	// 基础页签里面的内容
	// 模板布局
	String tabpageap_layout = "tabpageap_layout";
	// 模板基础信息
	String tabpageap_baseinfo = "tabpageap_baseinfo";
	// 模板样式
	String tabpageap_style = "tabpageap_style";

	// 模板编码
	String template_number = "template_number";
	// 模板名称
	String template_name = "template_name";
	// 模板类型
	String template_type = "template_type";
	// 模板目录
	String template_catalog = "template_catalog";
	// 模板数据集
	String template_dataset = "template_dataset";
	// 模板单位
	String template_unit = "template_unit";
	// 模板只读
	String template_readonly = "template_readonly";
	// 模板报表只读
	String template_rptreadonly = "template_rptreadonly";
	// 模板维度关系
	String template_dim_relation = "template_dim_relation";
	/**
	 * Differs from template_dim_relation just above in its underscores and suffix. The two are
	 * separate keys, so a value stored under one is not found under the other.
	 */
	String template_dimrelation_info = "template_dimrelation_info";
	// 模板打开加载运行公式
	String template_runrulewhenopen = "template_runrulewhenopen";
	// 模板打开时加载运行审阅规则
	String template_examinewhenopen = "template_examinewhenopen";
	// 模板公式重算
	String template_loatcalculate = "template_loatcalculate";
	// 虚拟化的标志
	String template_virtualmode = "template_virtualmode";

	// 制定报表提交时，强制执行同步
	String template_synccalcrule = "template_synccalcrule";

	// #region 动态模板设计器Json相关
	// 是否设置区域
	String issetarea = "issetarea";
	// 行
	String row = "row";
	// 列
	String col = "col";
	// 单元格
	String cel = "cel";
	// 标题
	String tit = "tit";
	// 水平
	String hori = "hori";
	// 垂直
	String vert = "vert";
	// 字体样式
	String font = "font";
	// 顶部
	String top = "top";
	// 中间
	String mid = "mid";
	// 底部
	String below = "below";
	// 粗体
	String b = "b";
	// 斜体
	String i = "i";
	// 下划线
	String u = "u";
	// 左
	String left = "left";
	// 右
	String right = "right";
	// #endregion 动态模板设计器Json相关
	/**
	 * 按钮
	 */
	String btn = "btn";
	/**
	 * 未设置
	 */
	String unset = "unset";
	/**
	 * 保存样式方案
	 */
	String style_scheme = "style_scheme";
	/**
	 * 另存为form
	 */
	String SAVEASFORM = "saveasform";

	/**
	 * 重命名样式方案弹窗关闭回调
	 */
	String scheme_name_close_callback = "scheme_name_close_callback";
	/**
	 * 另存为样式方案弹窗关闭回调
	 */
	String scheme_saveas_close_callback = "scheme_saveas_close_callback";
	// #region 模板样式方案保存包含的Key
	// 行显示名称标识
	String row_show_name = "row_show_name";
	// 行模板-行背景色key
	String row_bg_color = "row_bg_color";
	// 行模板-行背景色key(抄送阅读)
	String row_bg_color_cc = "row_bg_color_cc";
	// 行模板-行字体颜色key
	String row_fore_color = "row_fore_color";
	// 行模板-行字体颜色key(抄送阅读)
	String row_fore_color_cc = "row_fore_color_cc";
	// 列显示名称标识
	String col_show_name = "col_show_name";
	// 列模板-列背景色key
	String col_bg_color = "col_bg_color";
	// 列模板-列背景色key(抄送阅读)
	String col_bg_color_cc = "col_bg_color_cc";
	// 列模板-列字体颜色key
	String col_fore_color = "col_fore_color";
	// 列模板-列字体颜色key(抄送阅读)
	String col_fore_color_cc = "col_fore_color_cc";

	// 单元格模版-可录入色key
	String cel_input_color = "cel_input_color";
	// 单元格模版-可录入色key(抄送阅读)
	String cel_input_color_cc = "cel_input_color_cc";
	// 单元格模版-只读色key
	String cel_read_only_color = "cel_read_only_color";
	// 单元格模版-只读色key(抄送阅读)
	String cel_read_only_color_cc = "cel_read_only_color_cc";
	// 单元格模版-字体色key
	String cel_fore_color = "cel_fore_color";
	// 单元格模版-字体色key(抄送阅读)
	String cel_fore_color_cc = "cel_fore_color_cc";
	// 跳过空行的标识
	String cel_empty_row_column = "cel_empty_row_column";
	// 格式刷实体
	String eb_templatestyle = "eb_templatestyle";
	// 格式刷实体字段列表
	String eb_templatestyle_list = "eb_templatestyle_list";
	/**
	 * 框线颜色
	 */
	String border_color = "border_color";

	/**
	 * 框线颜色(抄送阅读)
	 */
	String border_color_cc = "border_color_cc";

	/**
	 * 标题模版-名称显示
	 */

	String tit_show_name = "tit_show_name";
	/**
	 * 标题模版-底色
	 */
	String tit_bg_color = "tit_bg_color";
	/**
	 * 标题模版-抄送阅读底色
	 */
	String tit_bg_color_cc = "tit_bg_color_cc";

	/**
	 * 组织
	 */
	String org = "org";
	/**
	 * 时期
	 */
	String period = "period";
	/**
	 * 版本
	 */
	String version = "version";
	/**
	 * 币种
	 */
	String monetary = "monetary";

	// #end region 模板样式方案保存包含的Key
	// #region 模板动态设计器用到的按钮标识
	String template_change_btn = "template_change_btn";
	/**
	 * These button ids follow the same template_..._btn pattern as template_change_btn above; any
	 * comparison with them is an exact, case-sensitive string match.
	 */
	String template_new_btn = "template_new_btn";
	String template_save_btn = "template_save_btn";
	String template_delete_btn = "template_delete_btn";
	// #endregion 模板动态设计器用到的按钮标识

	/**
	 * 模板样式展开标识
	 */
	String templatestyleexpand = "templatestyleexpand";

	// #region 字体样式和字号
	String fontstyle = "fontstyle";
	/**
	 * Paired with fontstyle; both are distinct from the shorter font key among the designer JSON
	 * names.
	 */
	String fontsize = "fontsize";
	// #endregion 字体样式和字号

	String CURRENT_TEMPLATE_STYLE_ID = "CURRENT_TEMPLATE_STYLE_ID";
	// 页面池
	String CACHE_PAGE_POOL = "pagePool";
	// 当前打开的页面的ID
	String DESIGNER_PAGE_ID = "designerPageId";
	/**
	 * 动态模板设计entity
	 */
	public String EB_DYNATEMPLATEDESIGNER = "eb_dynatemplatedesigner";
	/**
	 * 模版json模型
	 */
	public String CACHE_TEMPLATE_MODEL = "TemplateModel";

	/**
	 * 布局panel
	 */
	public String LAYOUTPANEL = "layoutpanel";

	/**
	 * 行维度的父panel
	 */
	public String ROWPANEL_PARENT = "rowpanel";

	/**
	 * 列维度的父panel
	 */
	public String COLPANEL_PARENT = "colpanel";

	/**
	 * 页维度的父panel
	 */
	public String PAGEPANEL_PARENT = "pagepanel";

	/**
	 * 页维度的panel
	 */
	public String PAGEDIMPANEL = "pagedimpanel";

	/**
	 * 行维度的panel
	 */
	public String ROWDIMPANEL = "rowdimpanel";

	/**
	 * 列维度的panel
	 */
	public String COLDIMPANEL = "coldimpanel";

	//可放置行维度的父panel
	public String ROWPARENTPANEL_DROPPABLE = "rowparentpanel";
	// 可放置列维度的父panel
	public String COLPARENTPANEL_DROPPABLE = "colparentpanel";

	// 模板设计器中的左边的行页签
	public String DESIGNER_ROW_TAB = "rowtabap";
	// 模板设计器中的左边的列页签
	public String DESIGNER_COL_TAB = "coltabap";


	/**
	 * The two part prefixes are lowercase words with no separator.
	 */
	public String PRE_ROWPART = "rowpart";
	public String PRE_COLPART = "colpart";
	/**
	 * SUFFIX_ROW and SUFFIX_COL hold the same strings as row and col above, so comparing strings
	 * cannot tell which of those constants produced a value.
	 */
	public String SUFFIX_ROW = "row";
	public String SUFFIX_COL = "col";
	public String SUFFIX_PAGE = "page";

	/**
	 * 业务组维度KEY
	 */
	String KEY_EBF7_ = "dim_ebf7_";

	/**
	 * 用户自定义F7前缀
	 */
	String KEY_USERDEFINED_F7_PREFIX = "customize";

	/**
	 * 指标KEY
	 */
	String KEY_METRIC = "metric";

	/**
	 * 拖拽事件的标识
	 */
	public String CUSTOM_DROP = "drop";
	/**
	 * Unlike most keys here, this value is camelCase, and matching is case-sensitive, so closetab
	 * would not equal it.
	 */
	public String CUSTOM_CLOSE_TAB = "closeTab";

	/**
	 * 添加行维度按钮
	 */
	public String BTN_ADDROWPART = "btn_addrowpart";
	/**
	 * 添加列维度按钮
	 */
	public String BTN_ADDCOLPART = "btn_addcolpart";

	// 行维度设置工具条
	public String ROWPARTTOOL = "rowparttool";
	// 列维度设置工具条
	public String COLPARTTOOL = "colparttool";
	// 页维度设置工具条
	public String PAGEPARTTOOL = "pageparttool";

	// 行隐藏维度工具条
	public String HIDDENDIM_ROW = "hiddendim_row";
	// 行属性设置工具条
	public String SETPROPERTY_ROW = "setproperty_row";
	// 行筛选维度工具条
	public String SETFILTERDIM_ROW = "setfilterdim_row";

	// 列隐藏维度工具条
	public String HIDDENDIM_COL = "hiddendim_col";
	// 列属性设置工具条
	public String SETPROPERTY_COL = "setproperty_col";
	// 列筛选维度工具条
	public String SETFILTERDIM_COL = "setfilterdim_col";

	// 页隐藏维度工具条
	public String HIDDENDIM_PAGE = "hiddendim_page";
	// 页属性设置工具条
	public String SETPROPERTY_PAGE = "setproperty_page";
	// 页筛选维度工具条
	public String SETFILTERDIM_PAGE = "setfilterdim_page";

	/**
	 * 更新动态模板表单
	 */
	public String UPDATETEMPLATEFORM = "updatetemplateform";

	/**
	 * 更新动态模板的model
	 */
	public String UPDATETEMPLATEMODEL = "updateTemplateModel";

	/**
	 * 更新动态模板的模板起始位置
	 */
	public String UPDATESTARTPOSITION = "updateStartPosition";

	/**
	 * 列维度成员只读
	 */
	public String SETREADONLY_COL = "setreadonly_col";

	/**
	 * 行维度成员只读
	 */
	public String SETREADONLY_ROW = "setreadonly_row";

	/**
	 * 所有点
	 */
	public String ALL = "allPoint";

	/**
	 * 行维度前缀
	 */
	public String ROWPANEL_PREFIX = "rowdim";

	/**
	 * 列维度前缀
	 */
	public String COLPANEL_PREFIX = "coldim";

	/**
	 * 页维度前缀
	 */
	public String PAGEPANEL_PREFIX = "pagedim";

	/**
	 * 当前行维度的所有point缓存key
	 */
	public String CACHE_ALL_ROW_PART_KEYS = "all_row_part_keys";

	/**
	 * 当前列维度的所有point缓存key
	 */
	public String CACHE_ALL_COL_PART_KEYS = "all_col_part_keys";

	/**
	 * 缓存有哪些成员需要设置只读的key
	 */
	public String CACHE_READONLY_INFO = "readonly_member_map";

	/**
	 * 属性设置弹窗的回调
	 */
	public String CALLBACK_PROPERTYSETTING = "propertySetting";

	/**
	 * 设置只读弹窗的回调
	 */
	public String CALLBACK_SET_READONLY_MEM = "callback_set_readonly_mem";

	/**
	 * 报表编辑底部分割panel dynamicobject
	 */
	public String splitcontainerap_below = "splitcontainerap_below";

	/**
	 * 动态模板展开panel id
	 */
	public String splitpanelap_tem_right = "splitpanelap_tem_right";

	/**
	 * 更新button
	 */
	public String update = "update";

	/**
	 * 编码
	 */
	public String number = "number";

	/**
	 * 名称
	 */
	public String name = "name";

	// 属于哪个部分
	String part = "part";

	/**
	 * 关闭【隐藏维度】监听
	 */
	public String HIDE_DIMENSION_CLOSE_CALL_BACK = "HIDE_DIMENSION_CLOSE_CALL_BACK";

	/**
	 * A bare key, separate from loaded_style_scheme_sign further down.
	 */
	String sign = "sign";

	/** 表单上维度设置的控件 */
	String scope = "scope";

	/** F7成员选择 */
	String F7_RETURN = "f7return";
	/** 是否重算布局 */
	String F8_RETURN = "f8return";
	// html上的dom元素
	String EB_TEMPLATE_STYLEOP = "eb_template_styleop";

	String LAB_SAVE = "lab_save";
	String LAB_SAVEAS = "lab_saveas";
	String LAB_RANAME = "lab_rename";
	String LAB_DEL = "lab_del";

	/**
	 * A cache key in camelCase, unlike the lowercase operation names that follow.
	 */
	String STYLE_NUMBER_CACHE = "styleNumberCache";
	/**
	 * The operation names are plain lowercase strings; set_default alone contains an underscore.
	 */
	String DELETE_OP = "delete";
	String RENAME_OP = "rename";
	String SET_DEFAULT_OP = "set_default";

	/**
	 * 删除二次确认回调
	 */
	String delete_confirm_callback = "delete_confirm_callback";

	/**
	 * 重命名弹窗关闭的回调
	 */
	String rename_closed_callback = "rename_closed_callback";

	/**
	 * 设置默认方案回调
	 */
	String set_default_confirm_callback = "set_default_confirm_callback";

	/**
	 * An identifier in the same lowercase eb_ style as eb_templatestyle above.
	 */
	String eb_templatestyleconfirm = "eb_templatestyleconfirm";

	/**
	 * Three distinct values that share the apply prefix, so code comparing against them must use
	 * the full string.
	 */
	String applyall = "applyall";
	String applyonly = "applyonly";
	String applycancel = "applycancel";

	/**
	 * A lowercase key separate from CURRENT_TEMPLATE_STYLE_ID, whose value is its own uppercase
	 * name; the two never match each other.
	 */
	String curr_style_id = "curr_style_id";

	/**
	 * The identifiers here spell their prefix two ways, eb_dyntpl_ and eb_dyntempl_, so each one
	 * must be copied exactly rather than built from a shared prefix.
	 */
	String EB_SET_READONLY_FORM = "eb_dyntpl_readonlysetting";

	String EB_SET_READONLY_BASEDATA = "eb_dyntempl_readonlymems";

	String EB_SET_MEMBER_SETTING_FORM = "eb_dyntpl_membersetting";

	/**
	 * Shaped like CACHE_READONLY_INFO: a lowercase value ending in _map.
	 */
	String CACHE_MEMBER_SETTING_INFO = "member_setting_map";

	String DIM_COLUMN_MAP = "dim_column_map";

	String CACHE_CURRENT_PART = "current_part";

	String CACHE_CURRENT_SETTING_TYPE = "current_setting_type";

	/**
	 * The row and column variants end in _row and _col, the same suffixes the toolbar keys such as
	 * SETPROPERTY_ROW use.
	 */
	String SET_MEMBER_SETTING_ROW = "setmembersetting_row";
	String SET_MEMBER_SETTING_COL = "setmembersetting_col";

	String DIM_COLUMN_PREFIX = "dim";

	/**
	 * The only numeric member; every other member is a String.
	 */
	int DIM_COLUMN_MAX = 50;
	
	String style_flex = "style_flex";
	
	/**
	 * This value and the next are camelCase and match their field names exactly.
	 */
	String updateReadOnlyBoolean = "updateReadOnlyBoolean";

	String updateColorAndReadOnly = "updateColorAndReadOnly";

	// 属性页签
	String tabpageap_prop = "tabpageap_prop";

	/**
	 * A key ending in _sign, distinct from the bare sign key above.
	 */
	String loaded_style_scheme_sign = "loaded_style_scheme_sign";

	// 合并单元格功能
	String template_mergecell = "template_mergecell";
}

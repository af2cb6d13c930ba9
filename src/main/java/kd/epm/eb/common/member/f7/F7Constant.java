/*
 * Holds the string keys and ids that the member F7 selection pages share: page-parameter and cache
 * keys, control keys for trees, searches and buttons, field names for node data, short map keys
 * and node-type letters. None of it has behaviour; each value matters only because the same key is
 * written in one place and read in another. Changing a value therefore requires changing every
 * place that uses the old text, including stored cache entries read under it.
 */
package kd.epm.eb.common.member.f7;

/**
 * F7页面公用常量
 */
public class F7Constant {

    //页面参数、缓存统一Key
    public static final String F7_PARAMETER = "Member_F7_Param";

    /**
     * A second parameter key, distinct from F7_PARAMETER; a value stored under one of them cannot
     * be read back under the other.
     */
    public static final String F7_PARAMETER_SAFE = "Member_F7_Param_Safe";

    /**
     * F7详细数据
     */
    public static final String F7_CACHE = "Member_F7_Cache";

    /**
     * F7行判断版本
     */
    public static final String F7_CACHE_VERSION = "Member_F7_Cache_Version";

    /**
     * F7点击临时存储key
     */
    public static final String NODE_CACHE_SELECT = "NODE_MEMBER_CACHE_SELECT";
    /**
     * F7点击临时存储key
     */
    public static final String NODE_CACHE_SELECT_DT = "NODE_MEMBER_CACHE_SELECT_DT";

    /**
     * F7点击临时类型
     */
    public static final String DATA_TYPE = "dt";

    /**
     * F7点击临时存储类型-维度特有值
     */
    public static final String DATA_TYPE_VAR = "v";

    /**
     * F7列表点击临时存储key
     */
    public static final String LIST_CACHE_SELECT = "LIST_MEMBER_CACHE_SELECT";

    /**
     * F7列表点击所在第几行存储key
     */
    public static final String LIST_CACHE_SELECT_INDEX = "LIST_CACHE_SELECT_INDEX";

    /**
     * F7列表查询关键字
     */
    public static final String LIST_CACHE_SEARCH = "LIST_CACHE_SEARCH";

    /**
     * F7树查询关键字
     */
    public static final String TREE_CACHE_SEARCH = "TREE_CACHE_SEARCH";

    /**
     * F7树维度属性关键字
     */
    public static final String PROPERTY_CACHE_SEARCH = "PROPERTY_CACHE_SEARCH";

    /**
     * 浮动页面IDKEY
     */
    public static final String F7_VIEW = "view";

    /**
     * 浮动页面IDKEY
     */
    public static final String[] F7_VIEW_SHOW = {"view", "viewpanel"};

    /**
     * 左侧树
     */
    public static final String LEAF_TREE = "lefttree";

    /**
     * 右侧树
     */
    public static final String RIGHT_TREE = "righttree";

    /**
     * 左侧树维度属性
     */
    public static final String LEAF_TREE_PROPERTY = "treeproperty";

    /**
     * 左侧树维度属性移动端
     */
    public static final String LEAF_TREE_PROPERTY_AP = "tabproperty";

    /**
     * 左侧树维度特有值
     */
    public static final String LEAF_TREE_VAR = "vartree";

    /**
     * 左侧树维度特有值移动端
     */
    public static final String LEAF_TREE_VAR_AP = "tabvar";

    /**
     * Flag key; its value is the lower-case text "member_need_var", which differs from the
     * constant's name only in case.
     */
    public static final String MEMBER_NEED_VAR = "member_need_var";


    /**
     * Mixed-case key "treeNeedSysVar"; lookups of string keys are case-sensitive, so the exact
     * spelling must be used.
     */
    public static final String TREE_NEED_SYSVAR = "treeNeedSysVar";

    /**
     * 显示不可用复选框
     */
    public static final String CHECKBOX_SHOW_DISABLE = "cbshowdisable";

    /**
     * 包含子下级复选框
     */
    public static final String CHECKBOX_CHILDREN = "cbchildren";

    /**
     * 指向类型
     */
    public static final String COMBO_SHOW_TYPE = "showtype";

    /**
     * 显示口径
     */
    public static final String COMBO_SHOW_SCOPE = "showscope";

    /**
     * 显示层次
     */
    public static final String COMBO_SHOW_LEVEL = "level";

    /**
     * 不计算复选框
     */
    public static final String CHECKBOX_EXCLUDE = "exclude";

    /**
     * Control key of the list search box; SEARCH_LIST_UP and SEARCH_LIST_DOWN below are the keys
     * of its buttons.
     */
    public static final String SEARCH_LIST = "searchlist";

    /**
     * 向上搜索
     */
    public static final String SEARCH_LIST_UP = "listup";

    /**
     * 向下搜索
     */
    public static final String SEARCH_LIST_DOWN = "listdown";

    /**
     * 单据列表
     */
    public static final String ENTRY_LIST = "billlistap";

    /**
     * 单据列表显示的成员视图
     */
    public static final String ENTRY_VIEW_LIST = "viewmembers";

    /**
     * 单据列表显示的实体成员
     */
    public static final String ENTRY_MEMBER_LIST = "basemembers";

    /**
     * 特有值树节点
     */
    public static final String VAR_LIST = "entryentity";

    /**
     * 区间节点
     */
    public static final String RANGE_LIST = "entryentity";

    /**
     * 右侧树
     */
    public static final String RIGHT_F7SELECT = "rightselect";

    /**
     * 树搜索文本框
     */
    public static final String SEARCH_TREE = "treesearch";

    /**
     * 树向上搜索搜索
     */
    public static final String BTN_TREE_SEARCH_UP = "treeup";

    /**
     * 树向下搜索
     */
    public static final String BTN_TREE_SEARCH_DOWN = "treedown";

    /**
     * 维度属性搜索
     */
    public static final String SEARCH_PROPERTY = "propertysearch";

    /**
     * 维度属性向上搜索
     */
    public static final String BTN_PROPERTY_SEARCH_UP = "propertyup";

    /**
     * 维度属性向下搜索
     */
    public static final String BTN_PROPERTY_SEARCH_DOWN = "propretydown";

    /**
     * 维度特有值搜索
     */
    public static final String SEARCH_VAR = "varsearch";

    /**
     * 维度特有值向上搜索
     */
    public static final String BTN_VAR_SEARCH_UP = "vartreeup";

    /**
     * 维度特有值向下搜索
     */
    public static final String BTN_VAR_SEARCH_DOWN = "vartreedown";

    /**
     * 完成
     */
    public static final String BTN_SUBMIT = "btn_sure";

    /**
     * 取消
     */
    public static final String BTN_CANCEL = "btncancel";

    /**
     * 上移
     */
    public static final String BTN_MOVE_UP = "btn_moveup";

    /**
     * 下移
     */
    public static final String BTN_MOVE_DOWN = "btn_movedown";

    /**
     * 移除
     */
    public static final String BTN_REMOVE = "btn_remove";

    /**
     * 清空
     */
    public static final String BTN_CLEAR_SELECTED = "btn_clearselected";

    /**
     * 父成员
     */
    public static final String PARENT_MEMBER = "parent";

    /**
     * Control key "chkfloat"; it sits with the other checkbox keys, which all use lower-case text.
     */
    public static final String CHECK_BOX_FLOAT = "chkfloat";

    /**
     * 默认带上其他成员信息复选框
     */
    public static final String CHECK_BOX_ADDNEW = "chkaddnew";

    /**
     * 停用
     */
    public static final String BTN_DISABLE = "btn_disable";

    /**
     * 启用
     */
    public static final String BTN_ENABLE = "btn_enable";

    /**
     * F7树成员节点
     */
    public static final String CACHE_TREE_MEMBER_NODE_DATA = "CACHE_F7_TREE_MEMBER_NODE_DATA";

    /**
     * F7树特有值节点
     */
    public static final String CACHE_TREE_VAR_NODE_DATA = "CACHE_F7_TREE_VAR_NODE_DATA";

    /**
     * F7属性节点
     */

    public static final String CACHE_TREE_PROPERTY_NODE_DATA = "CACHE_TREE_PROPERTY_NODE_DATA";
    /**
     * F7单据成员节点
     */
    public static final String CACHE_VIRTUAL_NODE_DATA = "CACHE_VIRTUAL_NODE_DATA";

    /**
     * F7单据成员树
     */
    public static final String CACHE_VIRTUAL_TREE_DATA = "CACHE_VIRTUAL_TREE_DATA";

    /**
     * F7单据成员父节点
     */
    public static final String CACHE_VIRTUAL_TREE_PARENT_DATA = "CACHE_VIRTUAL_TREE_PARENT_DATA";

    /**
     * F7单据成员子节点
     */
    public static final String CACHE_VIRTUAL_TREE_CHILD_DATA = "CACHE_VIRTUAL_TREE_CHILD_DATA";

    /**
     * F7单据成员树所有分页Key
     */
    public static final String CACHE_VIRTUAL_PAGE_DATA = "CACHE_VIRTUAL_PAGE_DATA";

    /**
     * 当前行点击的所有数据集合
     */
    public static final String CACHE_TREE_ALL = "CACHE_TREE_ALL";

    /**
     * 缓存上次已勾选的节点
     */
    public static final String CACHE_TREE_SELECTED = "CACHE_TREE_SELECTED";

    /**
     * 缓存搜索文字
     */
    public static final String CACHE_SEARCH_TEXT = "CACHE_SEARCH_TEXT";

    /**
     * Cache key that goes with CACHE_SEARCH_TEXT, CACHE_SEARCH_NODE_ID and CACHE_SEARCH_RESULT;
     * all four share the CACHE_SEARCH_ prefix in their values.
     */
    public static final String CACHE_SEARCH_DATA = "CACHE_SEARCH_DATA";

    /**
     * 缓存上次搜索到的nodeId
     */
    public static final String CACHE_SEARCH_NODE_ID = "CACHE_SEARCH_NODE_ID";

    /**
     * 记录本次搜索结果
     */
    public static final String CACHE_SEARCH_RESULT = "CACHE_SEARCH_RESULT";

    /**
     * Cache key of a list row index, separate from LIST_CACHE_SELECT_INDEX, which holds a
     * different text.
     */
    public static final String CACHE_LIST_ROW_INDEX = "CACHE_LIST_ROW_INDEX";

    /**
     * Comma-separated list of five field names, id, name, number, membermodel and shortnumber,
     * written as one string with no spaces so that it can be passed as a single field list.
     */
    public static final String DIMENSION_FIELDS = "id,name,number,membermodel,shortnumber";

    /**
     * DEFAULT_FIELD_ constants name the fields of an F7 node record; most are lower-case, while
     * "dimNum" is mixed case, so keys must match exactly.
     */
    public static final String DEFAULT_FIELD_ID = "id";
    public static final String DEFAULT_FIELD_M_ID = "mid";
    public static final String DEFAULT_FIELD_DIM_NUMBER = "dimNum";
    public static final String DEFAULT_FIELD_NUMBER = "number";
    public static final String DEFAULT_FIELD_NAME = "name";
    public static final String DEFAULT_FIELD_MEMBER_ID = "memberid";
    public static final String DEFAULT_FIELD_PARENT_ID = "pid";
    /**
     * A dotted path, "parent.id", which reaches the id of the referenced parent rather than naming
     * a plain field as DEFAULT_FIELD_PARENT_ID does.
     */
    public static final String DEFAULT_FIELD_PARENT = "parent.id";
    public static final String DEFAULT_FIELD_SCOPE = "scope";
    /**
     * Holds the same text, "level", as COMBO_SHOW_LEVEL, so a field and a control share one key
     * value.
     */
    public static final String DEFAULT_FIELD_LEVEL = "level";
    public static final String DEFAULT_FIELD_SCOPE_LEVEL = "scopelevel";
    public static final String DEFAULT_FIELD_ORDER = "dseq";
    public static final String DEFAULT_FIELD_ORDER_ALL = "adseq";
    public static final String DEFAULT_FIELD_VIEW_ID = "viewid";
    public static final String DEFAULT_FIELD_TYPE = "type";
    public static final String DEFAULT_FIELD_USE = "use";
    public static final String DEFAULT_SOURCE_FIELD = "membersource";
    public static final String DEFAULT_LEAF_FIELD = "isleaf";
    public static final String DEFAULT_FIELD_LONG_NUMBER = "longnumber";
    public static final String DEFAULT_FIELD_PROP_ID = "propid";
    public static final String DEFAULT_FIELD_PROP_NUMBER = "propnumber";
    public static final String DEFAULT_FIELD_PROP_NAME = "propname";
    public static final String DEFAULT_FIELD_HAS_AGG="isagg";

    /**
     * Holds the same text, "exclude", as CHECKBOX_EXCLUDE.
     */
    public static final String DEFAULT_FIELD_EXCLUDE = "exclude";

    public static final String DEFAULT_FIELD_STORAGE = "storagenodetail";

    public static final String  DEFAULT_FIELD_SHOWNUMBER = "shownumber";
    public static final String DEFAULT_FIELD_SHOW_CHILDREN = "showchildren";

    /**
     * Two-letter and three-letter keys, "chk" and "lna", kept short like the KEY_ constants below.
     */
    public static final String DEFAULT_CAN_CHECKED = "chk";
    public static final String DEFAULT_LONG_NAME = "lna";

    /**
     * Ordered arrays of field names to display; the order inside each array is the order of its
     * fields, for example number before name. Every caller shares the same array, so writing into
     * one changes it for all of them.
     */
    public static final String[] DEFAULT_SHOW_FIELDS = {"number", "name"};

    public static final String[] SHOW_NUMBER = {"number"};
    public static final String[] SHOW_SHOW_NUMBER = {"shownumber"};
    public static final String[] SHOW_NAME = {"name"};
    /**
     * Shows the show-number field first and then the name.
     */
    public static final String[] SHOW_SHOW_NUMBER_NAME = {"shownumber","name"};

    /**
     * Boxed Long constant; compare it with equals, because == on Long compares references for
     * values outside the small cached range.
     */
    public static final Long VAR_TYPE_ID = 1111222233334444555L;

    /**
     * Boxed Long like VAR_TYPE_ID; the four ids differ only in their last three digits.
     */
    public static final Long MULTI_VAR_ID = 1111222233334444666L;

    public static final Long SINGLE_VAR_ID = 1111222233334444777L;

    public static final Long ENTITY_SYSTEM_VAR_ID = 1111222233334444888L;

    /**
     * Number text of a system variable node; it begins with "@", which sets it apart from the
     * other number keys here.
     */
    public static final String ENTITY_SYSTEM_VAR_NUMBER = "@SYS_CUR";

    /**
     * Prefix text ending in an underscore, meant to have something appended after it.
     */
    public static final String PROPERTY_KEY = "property_";

    /**
     * Short map keys; all but KEY_ID are two or three letters, for example "nu" for the number and
     * "snu" for the show number.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NUMBER = "nu";
    public static final String KEY_SHOW_NUMBER = "snu";
    public static final String KEY_NAME = "na";
    public static final String KEY_SCOPE = "sc";
    public static final String KEY_TYPE = "ty";
    public static final String KEY_LONGNUMBER = "ln";
    public static final String KEY_LEVEL = "le";
    public static final String KEY_EXCLUDE = "ex";


    /**
     * Node-type letters A to E, one for each of the five kinds: member, variable, property,
     * virtual and system variable.
     */
    public static final String TYPE_INDEX_MEMBER = "A";
    public static final String TYPE_INDEX_VAR = "B";
    public static final String TYPE_INDEX_PROPERTY = "C";
    public static final String TYPE_INDEX_VIRTUAL = "D";
    public static final String TYPE_INDEX_SYSVAR = "E";


    /**
     * 单据成员页面分页数据缓存key
     */
    public static final String VIRTUAL_F7_DATA = "VIRTUAL_F7_DATA";

    /**
     * 单据成员页面数据数量缓存key
     */
    public static final String VIRTUAL_F7_DATA_COUNT = "VIRTUAL_F7_DATA_COUNT";


}

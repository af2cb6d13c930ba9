/*
 * Gathers the fixed keys, limits and lists used by the execution-analysis code: names for cached
 * query state, control and panel keys, prefixes and suffixes for building dynamic entry, panel and
 * range keys, row and export limits, and the row types that accept clicks. Every member is public
 * static final, so callers read the values directly and never need an instance or an order of
 * calls. The lists built with Arrays.asList are fixed-size, so add or remove throws, and FIX_ROWS
 * is a singleton list that cannot change at all. maxQueryRange equals Integer.MAX_VALUE, so adding
 * any positive amount to it wraps to a negative int. AMOUNT_RANGE and AMOUNT_RANGE_LOW differ only
 * in letter case and are distinct strings.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Holds no instance state; the implicit public constructor exists only because none is declared.
 */
public class ExecAnalyseConstant {
    /**
     * These two map keys use mixed-case names unlike the rest, but they are ordinary compile-time
     * constants like the others.
     */
    public static final String Special_Member_Map = "specialMemberMap";
    public static final String Replace_Name_Map = "replaceNameMap";
    /**
     * A fixed entry key that does not start with ENTITY_PREFIX, because "entryentity1" lacks the
     * underscore; a startsWith check on "entryentity_" therefore never matches this entry.
     */
    public static final String ENTITY_KEY = "entryentity1";
    //单次最多展示行数
    public static final int maxShowRow = 10000;
    //线程执行数
    public static final int threadExecute = 5000;
    //最大展示条目数
    public static final int maxShowEntry = 7000000;
    //最大查询范围
    public static final int maxQueryRange = Integer.MAX_VALUE;
    //导出最大行数
    public static final int maxExportRow = 500000;
    //展开一度最大返回条数
    public static final int maxWindowRow = 1000;
    //查询条件基础信息
    public static final String BASE_QUERY_PARAM = "baseQueryParam";
    //查询默认最近月份
    public static final String MAX_MONTH_MAP = "maxMonthMap";
    //查询条件初始信息
    public static final String INIT_QUERY_PARAM = "initQueryParam";
    //当前查询条件
    public static final String CUR_QUERY_PARAM = "curQueryParam";
    //金额期间
    public static final String AMOUNT_PERIODS = "amountPeriods";
    //金额范围
    public static final String AMOUNT_RANGE = "amountRange";
    //金额范围（小写）
    public static final String AMOUNT_RANGE_LOW = "amountrange";
    //是否求和
    public static final String NEED_TOTAL = "needTotal";
    //时间范围
    public static final String PERIOD_RANGE = "periodRange";
    //维度范围前区间
    public static final String PERIOD_PRE = "range_pre";
    //维度范围后区间
    public static final String PERIOD_AFTER = "range_after";
    //维度范围前区间成员key
    public static final String PERIOD_PRE_MEMBER = "range_pre_member";
    //维度范围后区间成员key
    public static final String PERIOD_AFTER_MEMBER = "range_after_member";
    //维度范围区间前缀
    public static final String PERIOD_RANGE_PRE = "range_";
    //动态创建实体key前缀
    public static final String ENTITY_PREFIX = "entryentity_";
    //动态创建页签key前缀
    public static final String PANEL_PREFIX = "panel_";
    //维度key映射
    public static final String DIM_KEY_MAP = "dimKeyMap";
    //当前列key与成员信息对应关系
    public static final String COL_KEY_MAP = "curColKeyMap";
    //是否已加载方案
    public static final String IS_LOAD_SCHEME = "loadScheme";
    //过滤控件key
    public static final String FILTER_AP_KEY = "reportfilterap";
    //查询条件面板
    public static final String QUERY_PANEL_KEY = "querypanel";
    //合计面板
    public static final String TOTAL_PANEL_KEY = "totalpanel";
    //方案过滤标记
    public static final String SCHEME_FILTER_TAG = "schemefilter_tag";
    //维度树路径Key
    public static final String PATH_SUFFIX = "_path";
    //行展示维度属性值前缀
    public static final String ROW_DIM_PROP_PRE = "rowdimprop_";
    //变更列成员信息
    public static final String COL_MEMBER_CHANGE = "colMembers_change";
    //缓存列维度成员信息：
    public static final String COL_MEMBER = "colMembers";
    //时间维度Key，最小的周期成员
    public static final String MIN_PERIOD_MEMBER = "minPeriodMember";
    //列是否需要求和的变更标记
    public static final String NEED_TOTAL_CHANGE = "needTotal_change";
    //一键重置
    public static final String IS_RESET = "isReset";
    //分批查询
    public static final String SPLIT_QUERY = "splitquery";
    //行列维度权限过滤
    public static final String CHECK_DIM_PERM = "checkdimperm";
    //基础权限Key
    public static final String BASE_PERM_KEY = "#";
    //可点击的行类型
    public final static List<AnalysePreColType> canClickRows = Arrays.asList(AnalysePreColType.CONTROL_OCCUPY,
            AnalysePreColType.CONTROL_EXECUTE, AnalysePreColType.CONTROL_ACTUAL, AnalysePreColType.BUD_OCCUPY);
    //不需要删除的页面维度
    public static final List<String> NOT_REMOVE_PAGE_DIMS = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber());
    //预扩展维度
    public static final String PRE_EXPAND_DIM = "preExpandDim";
    //使用加载更多，数据扩展 - 点击下一页
    public static final String NEXT_PAGE_START_ROW = "nextPageStartRow";
    //使用加载更多，数据扩展 - 点击后 展示的页索引
    public static final String PAGE_INDEX = "pageIndex";
    //区分维度扩展与加载更多 - 上一次加载的对应 展开Key
    public static final String CUR_EXPAND_KEY = "curExpandKey";
    //记录所有扩展key
    public static final String EXPAND_KEYS = "expandKeys";
    //路径面板
    public static final String PATH_PANEL = "pathpanel";
    //用于加载更多记录缓存扩展信息
    public static final String EXPAND_ROWS = "expandRows";
    //用于加载更多记录缓存关联扩展信息
    public static final String REL_EXPAND_ROWS = "relExpandRows";
    //插入的最大限制行
    public static final String INSERT_MAX_LIMIT_ROW = "insertMaxLimitRow";
    //层级信息行
    public static final String SPEC_LEVEL_COUNT = "spec_level_count";
    //固定行
    public static final List<String> FIX_ROWS = Collections.singletonList(SPEC_LEVEL_COUNT);
    //展示层级
    public static final String SHOW_LEVEL = "showlevel";
    //基础行信息
    public static final String BASE_ROW = "baseRow";
    //关联行信息
    public static final String REL_ROW = "relRow";
    //扩展维度的成员信息
    public static final String EXPAND_MEMBER = "expandMember";
    //滚动条滚动到之前展开那行
    public static final String EXPAND_FOCUS_ROW = "expandFocusRow";
    //无权限的单元格
    public static final String NOT_PERM_CELL = "notPermCell";
    //限制范围key
    public static final String EXEC_ANALYSE_LIMIT_KEY = "exeanalyselimitsize";
    /**
     * A String, not an int, so it must be compared with equals against "-1"; comparing a parsed
     * row number without converting it will not match.
     */
    public static final String LOAD_MORE_ROW_SIGN = "-1";
    //加载更多 -- 上一层的父级是多个父级
    public static final String LOAD_MORE_PARENT_MAP = "loadMoreParentMap";
}

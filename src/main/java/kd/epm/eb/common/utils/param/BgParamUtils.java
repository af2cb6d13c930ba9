/*
 * Reads and writes the EB system parameters stored in table t_eb_param, keyed by fnumber, through
 * two cache layers: a local Guava cache whose entries expire one minute after writing, and a Cache
 * store entry under "EPM_SYSTEM_PARAMS-" plus the key, kept for ten minutes. The typed loaders for
 * boolean, string and int call $loadBgParam, which reads the Guava cache. On a miss, the cache
 * loader calls $$loadBgParam, which checks the Cache store and then queries the table. Missing or
 * failing lookups become an empty string, which the typed loaders turn into their defaults.
 * saveBgParam writes the row and then evicts both layers, as clearCache does without writing.
 */
package kd.epm.eb.common.utils.param;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.jetbrains.annotations.NotNull;

/**
 * description: 缓存系统参数
 */
public class BgParamUtils {

    private static final Log log = LogFactory.getLog(BgParamUtils.class);

    /**
     * 系统参数值缓存
     */
    private static final LoadingCache<String, String> bgParamCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(new CacheLoader<String, String>() {
                // A CacheLoader must not return null, so any exception is mapped to an empty
                // string. That empty string is cached like a real value until it expires one
                // minute after being written.
                @Override
                public @NotNull String load(@NotNull String key) throws Exception {
                    try {
                        return $$loadBgParam(key);
                    }
                    catch (Exception ex) {
                        return "";
                    }
                }
            });

    //缓存级别参数及其值定义
    public static final String PARAM_CACHE_LEVEL = "PARAM_CACHE_LEVEL";
    /**
     * getParamValue returns this hard-coded value for PARAM_CACHE_LEVEL; it is not read from the
     * table.
     */
    public static final String PARAM_CACHE_LEVEL_VALUE = "2";

    public static final String EPM_PARAM_VERSIONCOPY_LOG = "OPEN_COPY_LOG";
    public static final String EPM_PARAM_FIND_RPTPROCESS_NUM = "FIND_RPTPROCESS_NUM";


    // 控制是否每次保存数据时清理数据
    private static final String EPM_BUDGET_REMOVE_DATA = "EPM_BUDGET_REMOVE_DATA";

    // 参数获取方法
    public static String getParamValue(String paramKey) {
        if (StringUtils.isEmpty(paramKey)) {
            return null;
        }
        String value = null;
        // Only PARAM_CACHE_LEVEL maps to a value; every other key gives null.
        switch (paramKey) {
            case PARAM_CACHE_LEVEL:
                value = PARAM_CACHE_LEVEL_VALUE;
                break;
            default:
                break;
        }
        return value;
    }

    // 解析缓存层次参数
    public static int getCacheOrgLevel() {
        // 1 is used only if parsing throws; with the values shown the result is 2.
        int level = 1;
        String levelStr = getParamValue(BgParamUtils.PARAM_CACHE_LEVEL);
        if (StringUtils.isEmpty(levelStr)) {
            levelStr = PARAM_CACHE_LEVEL_VALUE;
        }
        try {
            level = Integer.parseInt(levelStr);
        } catch (Throwable ex) {
            log.warn("trans cache org level error:", ex);
        }

        return level;
    }


    // 控制是否每次保存数据时清理数据
    private static final boolean removeBudgetData = Boolean.parseBoolean(System.getProperty(EPM_BUDGET_REMOVE_DATA, "true"));

    public static boolean isRemoveBudgetData() {
        return removeBudgetData;
    }

    //控制是否记录数据操作日志
    private static final String EPM_BUDGET_DATA_LOG = "EPM_BUDGET_DATA_LOG";
    /**
     * Read once at class initialisation like removeBudgetData: unset means true, any value other
     * than "true" means false.
     */
    private static final boolean writeDataOperationLog = Boolean.parseBoolean(System.getProperty(EPM_BUDGET_DATA_LOG, "true"));
    public static boolean isWriteDataOperationLog() {
        return writeDataOperationLog;
    }

    /**
     * topic: mysql下是否启用低版本查询优化语句
     */
    public static final String EPM_PARAM_SQL_LOW_MYSQL = "SQL_LOW_MYSQL";

    public static final String EPM_PARAM_SQL_PARAM_SIZE = "SQL_PARAM_SIZE";

    /**
     * topic: 记录常用报表的打开日志
     */
    public static final String EPM_PARAM_OPEN_REPORT_LOG = "OPEN_REPORT_LOG";
    /**
     * topic: 记录F7的打开日志
     */
    public static final String EPM_PARAM_OPEN_F7_LOG = "OPEN_F7_LOG";

    public static final String EPM_PARAM_OPEN_F7_OPTIMIZE_TREE = "OPEN_F7_OPTIMIZE_TREE";

    public static final String EPM_PARAM_EXAMINE_LOG = "OPEN_EXAMINE_LOG";

    public static final String EPM_PARAM_SPLIT_BILL_LOG = "OPEN_SPLIT_BILL_LOG";

    public static final String EPM_PARAM_ROLL_LOG = "OPEN_ROLL_LOG";

    /**
     * 计算引擎分页大小
     */
    public static final String EPM_PARAM_DEPEN_CALC_PAGE = "DEPEN_CALC_PAGE";

    /**
     * 当包含编码分析时，也跳过优化
     */
    public static final String EPM_PARAM_SKIP_REL_OPT_WHEN_HAS_NUMBER = "SKIP_REL_OPT_HAS_NUMBER";

    //记录魔方报表ERP数据集/过录的日志
    public static final String EPM_ERP_TEMPLATE_LOG = "EPM_ERP_TEMPLATE_LOG";
    //shrek统计SQL占比参数
    public static final String EPM_PARAM_SHREK_META_SIZE = "SHREK_META_SIZE";
    //shrek报表查询分流开关
    public static final String EPM_PARAM_SHREK_QUERY_SLAVE="SHREK_QUERY_SLAVE";

    //执行分析数据库批量查询，每次维度组合量最大值
    public static final String EPM_PARAM_EXECUTE_ANALYSE_COL_MAXSIZE="EXECUTE_ANALYSE_COL_MAXSIZE";

    //平衡表校验控制限流参数
    public static final String EPM_PARAM_BALANCE_CHECK_MEMBER_MAXSIZE="BALANCE_CHECK_MEMBER_MAXSIZE";
    //是否启用查询优化
    public static final String IS_ENABLE_ORFILTER="IS_ENABLE_ORFILTER";

    /**
     * 将接口DimRelationService接口的维度权限校验去掉的开关
     */
    public static final String DIM_RELATION_API_PERM="DIM_RELATION_API_PERM";

    /**
     * 将接口DimMemberService接口的维度权限校验去掉的开关
     */
    public static final String DIM_MEMBER_API_PERM="DIM_MEMBER_API_PERM";

    /**
     * 分析数据和SQL最大启用条件
     */
    public static final String EPM_PARAM_DATA_ANALYSE_QUERY_MAXSIZE="DATA_ANALYSE_QUERY_MAXSIZE";
    /**
     * 数据查询最少需要的数据量
     */
    public static final String EPM_PARAM_DATA_QUERY_MIN_ROWS="DATA_QUERY_MIN_ROWS";
    /**
     * 查询数据时采用的线程数
     */
    public static final String EPM_PARAM_DATA_QUERY_THREAD_SIZE="DATA_QUERY_THREAD_SIZE";

    //调整单审核限流阈值
    public static final String ADJUST_BILL_AUDIT_MAXSIZE = "ADJUST_BILL_AUDIT_MAXSIZE";

    //调整单反审核是否同时反审核批量审核的凭证
    public static final String ADJUST_BILL_UNAUDIT = "ADJUST_BILL_UNAUDIT";

    public static final String EPM_EXAMINE_CHECK_TIME_OUT_SIZE="EPM_EXAMINE_CHECK_TIME_OUT_SIZE";

    public static final String EPM_PARAM_DATASET_MAX_DIM_SIZE ="DATASET_MAX_DIM_SIZE";

    /**
     * openapi接口查询数据涉及的最大行数超过，则拒绝调用
     */
    public static final String EPM_PARAM_OPENAPI_QUERY_DATA_MAXSIZE="OPENAPI_QUERY_DATA_MAXSIZE";


    /**
     * RELATION_REFRESH_GRAPH_TIME_OUT
     * 关系刷新时(全量)时的时间阈值
     */
    public static final String EPM_PARAM_RELATION_REFRESH_GRAPH_TIME_OUT="RELATION_REFRESH_GRAPH_TIME_OUT";


    public static final String EPM_PARAM_MEMBER_F7_FILTER_SIZE ="MEMBER_F7_FILTER_SIZE";

    public static final String EPM_PARAM_MEMBER_CHECK_SHOW_NUMBER_ONLY_ONE ="MEMBER_CHECK_SHOW_NUMBER_ONLY_ONE";

    /**
     * REPORT_FLOAT_SERVICE
     * 打开缓冲溢出服务的维度成员个数
     */
    public static final String EPM_PARAM_REPORT_FLOAT_SERVICE="REPORT_FLOAT_SERVICE";

    public static final String EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT = "EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT";

    public static final String EXECUTE_ANALYSE_DEAL_GROUP_CONTROL_ACCOUNT = "EXECUTE_ANALYSE_DEAL_GROUP_CONTROL_ACCOUNT";

    public static final String PREDICT_DATA_SERVER_IP = "PREDICT_DATA_SERVER_IP";

    //数据查询工具是否显示维度成员路径
    public static final String EPM_DATA_QUERY_TOOL_SHOW_PATH = "EPM_DATA_QUERY_TOOL_SHOW_PATH";

    /**
     * 是否开启olap拼装的或逻辑查询过滤条件
     */
    public static final String OLAP_CALC_OR_FILTER = "OLAP_CALC_OR_FILTER";
    /**
     * olap拼装的或逻辑查询过滤条件(开启)时,分批查询的每页数量
     */
    public static final String OLAP_CALC_OR_FILTER_PAGE_SIZE = "OLAP_CALC_OR_FILTER_PAGE_SIZE";
    public static final String DATA_TRACE_PERIOD_NUM = "DATA_TRACE_PERIOD_NUM";
    /**
     * 公式定义页面批量编辑最大公式数量
     */
    public static final String RULE_BATCH_EDIT_MAX_SIZE = "RULE_BATCH_EDIT_MAX_SIZE";
    /**
     * 展示上溯链时查询最大公式链条数量
     */
    public static final String RULE_PRE_MAX_CHAIN_SIZE = "RULE_PRE_MAX_CHAIN_SIZE";
    /**
     * 展示下溯链时查询最大公式链条数量
     */
    public static final String RULE_NEXT_MAX_CHAIN_SIZE = "RULE_NEXT_MAX_CHAIN_SIZE";

    /**
     * 规则解析器兼容版本
     */
    public static final String RULE_PARSER_COMPATIBILITY = "RULE_COMPATIBILITY";
    /**
     * 规则解析器默认版本
     */
    public static final String RULE_PARSER_DEFAULT = "RULE_PARSER_DEFAULT";

    /**
     * 调整单检查无调整实体是否具有编辑权限
     */
    public static final String ADJUST_BILL_CHECK_DIM_PERM = "ADJUST_BILL_CHECK_DIM_PERM";

    /**
     * 期初参数是否只能设成第一天
     */
    public static final String EPM_PARAM_PERIOD_START_DAY_LIMIT ="PERIOD_START_DAY_LIMIT";

    /**
     * 导出异步提示信息
     */
    public static final String EXPORT_STATUS_POLL_ENABLED = "EXPORT_STATUS_POLL_ENABLED";

    /**
     * 指标数据范围列最小宽度
     */
    public static final String EXPORT_INDEX_DATA_SCOPE_COL_MIN_WIDTH = "EXPORT_INDEX_DATA_SCOPE_COL_MIN_WIDTH";

    /**
     * 指标数据范围列最大宽度
     */
    public static final String EXPORT_INDEX_DATA_SCOPE_COL_MAX_WIDTH = "EXPORT_INDEX_DATA_SCOPE_COL_MAX_WIDTH";

    /**
     * 加载系统参数 布尔值（值为true或字符1时为true，否则为false）
     */
    public static boolean loadBooleanParam( String paramKey ) {
        // Boolean.parseBoolean accepts "true" in any letter case, and "1" is accepted as well. Any
        // other non-empty text such as "yes" gives false, as do a missing row and a failed lookup.
        boolean re = false;
        String _cacheValue = $loadBgParam(paramKey);
        if(StringUtils.isNotEmpty(_cacheValue)) {
            re = Boolean.parseBoolean(_cacheValue) || StringUtils.equals("1", _cacheValue);
        }

        return re;
    }

    /**
     * 加载系统参数 布尔值
     */
    public static boolean loadBooleanParam(String paramKey, boolean defaultValue) {
        String _cacheValue = $loadBgParam(paramKey);
        boolean re;
        // An empty value, meaning no row or a failed lookup, falls back to defaultValue. For
        // example, IS_ENABLE_ORFILTER with default true stays true until a row stores something
        // other than true or 1.
        if (StringUtils.isNotEmpty(_cacheValue)) {
            re = Boolean.parseBoolean(_cacheValue) || StringUtils.equals("1", _cacheValue);
        } else {
            re = defaultValue;
        }
        return re;
    }

    /**
     * 加载系统参数 字符串
     */
    public static String loadStringParam(String paramKey) {
        // Returns null for a null or empty key, and an empty string when the parameter has no row
        // or could not be read.
        return  $loadBgParam(paramKey);
    }

    /**
     * 加载系统参数 整数型
     */
    public static int loadIntParam( String paramKey, int defaultValue ) {
        // Passing -1 for both bounds means no clamping is done.
        return loadIntParam( paramKey, defaultValue,-1 ,-1);
    }

    public static int loadIntParam( String paramKey, int defaultValue,int min,int max ) {
        int re = defaultValue;
        String _cacheValue = $loadBgParam(paramKey);
        if( StringUtils.isNotEmpty( _cacheValue ) ) {
            try {
                re = Integer.parseInt( _cacheValue );
            } catch (NumberFormatException ex ) {
                log.warn(CommonServiceHelper.getStackTraceStr(ex));
            }
        }
        // -1 marks an unbounded side, so clamping happens only when both bounds differ from -1.
        // When it happens, the default is clamped as well.
        if ( min!=-1 && max!=-1 ) {
            // Bounds given in reverse order are swapped, so (2000000, 10000) behaves like (10000,
            // 2000000).
            if ( min>max ) {
                int _max=min;
                min=max;
                max=_max;
            }
            // With min 10000 and max 2000000, a stored "5000" gives 10000, "3000000" gives
            // 2000000, and "abc" with default 500000 gives 500000.
            re = Math.max(min, Math.min(max, re));
        }
        return re;
    }

    /**
     * 加载系统参数(带缓存)
     */
    private static String $loadBgParam(String paramKey) {
        // Unlike $$loadBgParam, which returns an empty string, a null or empty key here gives null
        // without touching either cache.
        if (StringUtils.isEmpty(paramKey)) {
            return null;
        }
        try {
            // On a miss, the Guava cache runs the loader above, and concurrent callers for the
            // same key wait for one load.
            return bgParamCache.get(paramKey);
        } catch (Exception e) {
            // 缓存取数失败直接查库返回
            log.error("bgParamCache get error:", e);
            // If the local cache itself fails, the value is read from the Cache store or the table
            // directly, and the local cache is not filled.
            return $$loadBgParam(paramKey);
        }
    }


    /**
     * 加载系统参数
     */
    private static String $$loadBgParam(String paramKey) {
        if (StringUtils.isEmpty(paramKey)) {
            return "";
        }

        String cacheKey = BgParamUtils.getCacheKey(paramKey);
        // Any non-null value in the Cache store, including an empty string, is returned without a
        // database query.
        String cache_params_value = Cache.get().get(cacheKey);
        if(cache_params_value==null){
            try {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid, fvalue from t_eb_param where fnumber = ?",paramKey);
                try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)){
                    // Only the first row's fvalue is used if more than one row has the same
                    // fnumber.
                    if(ds != null && ds.hasNext()){
                        Row row = ds.next();
                        cache_params_value = row.getString("fvalue");
                     }
                }

                if (cache_params_value == null) {
                    // A missing row and a row whose fvalue is null both end up as an empty string,
                    // which callers cannot tell apart.
                    cache_params_value = "";//set空串防止缓存取不到空链接
                    log.warn("queryParams-paramKey is null."+paramKey);
                }
                Cache.get().set(cacheKey,cache_params_value,10, TimeUnit.MINUTES);
            }catch (Exception ex){
                // On a query or cache-write failure nothing may have been stored in the Cache
                // store, so the next local-cache miss queries the table again.
                cache_params_value = "";//set空串防止缓存取不到空链接
                log.error("queryParams-error:", ex);
            }
        }
        return cache_params_value;
    }


    /**
     * 保存系统参数并清除缓存
     * @param paramKey 编码
     * @param paramValue 值
     */
    public static boolean saveBgParam(@NotNull String paramKey, String paramValue) {
        // The existence check decides between UPDATE and INSERT; a new row gets its id from
        // DBServiceHelper.genGlobalLongId.
        boolean exist = false;
        //查询原数据
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_param where fnumber = ?",paramKey);
        try (DataSet ds = DB.queryDataSet("queryParams", BgBaseConstant.epm, sql)){
            if(ds != null && ds.hasNext()){
                exist = true;
            }
        }

        // 更新
        sql = new SqlBuilder();
        if (exist) {
            sql.append("UPDATE T_EB_PARAM SET FVALUE = ? WHERE FNUMBER = ?",paramValue,paramKey);
        }
        // 新增
        else {
            sql.append("INSERT INTO T_EB_PARAM (FID, FVALUE, FNUMBER) VALUES (?,?,?)",DBServiceHelper.genGlobalLongId(),paramValue,paramKey);
        }
        boolean update = DB.execute(BgBaseConstant.epm, sql);
        // 删除缓存
        bgParamCache.invalidate(paramKey);
        Cache.get().remove(getCacheKey(paramKey));
        // Returns the result of DB.execute, after both caches have been cleared.
        return update;
    }

    /**
     * This prefix separates parameter entries in the Cache store from other keys, and saveBgParam
     * and clearCache use it to evict the right entry.
     */
    private static String getCacheKey(String paramKey) {
        return "EPM_SYSTEM_PARAMS-" + paramKey;
    }


    public static void clearCache(String paramKey){
        // An empty key is ignored. Otherwise, both layers are evicted so the next read queries the
        // table, without writing any value.
        if(StringUtils.isNotEmpty(paramKey)){
            bgParamCache.invalidate(paramKey);
            Cache.get().remove(getCacheKey(paramKey));
        }
    }
}

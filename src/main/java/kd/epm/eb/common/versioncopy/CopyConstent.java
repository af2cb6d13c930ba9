/*
 * Holds the string keys shared by version-copy code: field and entity identifiers, cache keys and
 * dimension lists. f7_key lists the system dimension numbers in lower case, followed by customize1
 * to customize19. DEFAULT_DIM, DEFAULT_FILTER_DIM and CHECK_LOCK_DIM keep the enum numbers in
 * their own case. The src_ and tar_ prefixes pair a source-version key with the matching
 * target-version key.
 */
package kd.epm.eb.common.versioncopy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class CopyConstent {
    /**
     * Locale.ROOT keeps the lower-casing independent of the default locale. The list holds 27
     * entries, eight system dimensions plus 19 custom ones, and Arrays.asList makes it fixed-size,
     * so add or remove throws.
     */
    public static final List<String> f7_key = Arrays.asList(SysDimensionEnum.Entity.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.Account.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.ChangeType.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.InternalCompany.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.Currency.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.DataType.getNumber().toLowerCase(Locale.ROOT),
            SysDimensionEnum.Metric.getNumber().toLowerCase(Locale.ROOT),
            "customize1","customize2","customize3","customize4","customize5",
            "customize6","customize7","customize8","customize9","customize10",
            "customize11","customize12","customize13","customize14","customize15",
            "customize16","customize17","customize18","customize19"
            );

    /** 源版本维度隐藏标识key val */
    public static final String SRC_PREFIX = "src_";
    /** 目标版本维度隐藏标识key val */
    public static final String TAR_PREFIX = "tar_";
    /** 隐藏数据实体 */
    public static final String ENTRYENTITY = "entryentity";
    /** 已选择维度 */
    public static final String DIFFENTITY = "diffentity";
    /** 差异维度前端临时存储 */
    public static final String DIFF_DIM = "diff_dim";
    /**
     * This value equals SRC_PREFIX plus DIMVIEW, and the member keys below are built the same way
     * from SRC_PREFIX or TAR_PREFIX plus MEMBER.
     */
    public static final String SRC_DIMVIEW = "src_dimview";
    public static final String TAR_DIMVIEW = "tar_dimview";
    /** 隐藏字段，保存原始值 */
    public static final String SRC_MEMBER = "src_member";
    public static final String TAR_MEMBER = "tar_member";

    public static final String TAR_VERSION = "tarversion";
    // Version,Trial
    public static final String SCHEME_TYPE = "schemetype";
    public static final String SCHEME_NAME = "schemename";
    public static final String EFFECTIVE_DATE = "effectivedate";
    public static final String EXPRIATION_DATE = "expirationdate";
    /** 版本Model对应的业务模型 */
    public static final String BUSINESS_MODEL = "businessmodel";
    public static final String SRC_VERSION = "srcversion";

    public static final String DATA_LOCK = "datalock";
    public static final String SCHEME_NUM = "schemenum";

    // 期间
    public static final String ENT_PERIOD = "ent_period";
    public static final String PERIOD = "period";
    public static final String PERIOD_NAME = "periodname";

    /**
     * As with the period keys, each ent_ key names an entry with a value key and a name key beside
     * it, and the same triple repeats for source trial, target trial and data type.
     */
    public static final String ENT_SRC_TRIAL = "ent_srctrial";
    public static final String SRC_TRIAL = "srctrial";
    public static final String SRC_TRIAL_NAME = "srctrialname";

    public static final String ENT_TAR_TRIAL = "ent_tartrial";
    public static final String TAR_TRIAL = "tartrial";
    public static final String TAR_TRIAL_NAME = "tartrialname";

    public static final String ENT_DATATYPE = "ent_datatype";
    public static final String DATATYPE = "datatype";
    public static final String DATATYPE_NAME = "datatypename";

    public static final String BILL_STATUS = "billstatus";
    /** 归属模型 */
    public static final String MODEL = "model";
    public static final String SAVE_BTN = "savebtn";
    // 修改人
    public static final String MODIFIER = "modifier";
    /** 修改时间 */
    public static final String MODIFY_TIME = "modifytime";

    /** 组织视图 */
    public static final String ORG_VIEW = "orgview";
    /**
     * 父页面打开子页面时的参数
     */
    public static final String DIMMEMBERJSON = "dimmemberjson";


    public static final String DIM = "dim";
    public static final String MEMBER = "member";
    public static final String DIMVIEW = "dimview";

    /** 缓存key与维度ID的映射关系 */
    public static final String CACHE_DIMWITHF7KEY = "cache_dimWithF7Key";
    // 变量
    public static final String VARIATION = "variation";

    // 维度成员视图
    public static final String CACHE_MEMBER_VIEW = "cacheMemberView";

    // 科目维度数据集
    public static final String CACHE_ACCOUNT_DATASET = "cacheAccountDataSet";

    /**
     * These numbers are used as the enum gives them and are not lower-cased as in f7_key.
     */
    public static final List<String> DEFAULT_DIM = Arrays.asList(SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber());

    /**
     * Metric appears both here and in f7_key.
     */
    public static final List<String> DEFAULT_FILTER_DIM = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Metric.getNumber());

    /**
     * Version and AuditTrail appear here and in DEFAULT_FILTER_DIM but not in f7_key.
     */
    public static final List<String> CHECK_LOCK_DIM = Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Entity.getNumber());
}

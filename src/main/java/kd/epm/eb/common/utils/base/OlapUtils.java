package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description olap 工具类
 */
public class OlapUtils {
    private static final Log log = LogFactory.getLog(OlapUtils.class);
    
    public static final String FMONEY = "FMONEY";

    /**
     * 根据科目编码获取数据集合数据
     * @param modelIdLong - java.lang.Long 模型ID
     * @param accountMemberNumberString - java.lang.String 科目编码
     * @return kd.epm.eb.common.cache.impl.Dataset 数据集合对象
     */
    public static Dataset getDatasetByAccountMember(Long modelIdLong, String accountMemberNumberString) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        // The account member is looked up with a null view id, and its id is read without a null
        // check, so the number must exist in the model.
        return getDatasetByAccountMember(accountMember.getId());
    }
    
    /**
     * 根据account成员id获取数据集数据
     * @param accountMemberIdLong - java.lang.Long 科目成员id
     * @return kd.epm.eb.common.cache.impl.Dataset 数据集合对象
     */
    public static Dataset getDatasetByAccountMember(Long accountMemberIdLong) {
        DatasetServiceHelper datasetServiceHelper = DatasetServiceHelper.getInstance();
        Long dateSetIdLong = datasetServiceHelper.queryDatasetByAccountId(accountMemberIdLong);
        // Two steps: account member id to dataset id, then dataset id to the dataset object.
        return datasetServiceHelper.getDataSet(dateSetIdLong);
    }

    /**
     * 获取格式化的数字串
     * @param numberObject - 可能的数字 对象
     * @return 返回格式化的 数字 字符串；如果传入参数为 null，则返回 null
     */
    public static String getNumberString(Object numberObject) {
        if (numberObject == null) {
            return null;
        }
        String string = ObjUtils.getString(numberObject);
        // Blank text is passed through unchanged, since BigDecimal cannot parse it.
        if(StringUtils.isBlank(string)) {
            // 原样返回
            return string;
        }
        // stripTrailingZeros then toPlainString drops trailing zeros without scientific notation,
        // e.g. 100.00 gives "100" rather than "1E+2", and 1.500 gives "1.5". Text that is not a
        // number makes BigDecimal throw NumberFormatException.
        return new BigDecimal(string).stripTrailingZeros().toPlainString();
    }

    /**
     * 根据数据集获取业务模型ID
     * @param modelIdLong - java.lang.Long 系统模型ID
     * @param dimensionAndMemberNumberMap - java.util.Map<java.lang.String, java.lang.String> 维度和成员编码的Map集合，只需要包括科目维度就行
     * @return java.lang.Long 商业模型ID
     */
    public static Long getBusModelByDataSet(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap) {
        String accountMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        if (StringUtils.isBlank(accountMemberNumberString)) {
            // Every failure path returns 0 rather than null, so callers test for 0. The map itself
            // must not be null.
            return 0L;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        if (accountMember == null) {
            log.info("Could not find account member by: " + accountMemberNumberString);
            return 0L;
        }
        Long datasetId = accountMember.getDatasetId();
        // Covers both a null and a 0 dataset id on the member.
        if(IDUtils.isEmptyLong(datasetId)) {
            log.info("Account member datasetId is null or 0 for: " + accountMemberNumberString);
            return 0L;
        }
        return modelCacheHelper.getBusModelByDataSet(datasetId);
    }

    /**
     * <pre>
     * 根据数据集获取业务模型ID
     *  a. 如果传入了 datasetIdLong ，直接优先取这个ID 进行处理；
     *  b. 传入的 datasetIdLong 为空时，调用 {@link #getBusModelByDataSet(Long, Map) } 方法获得 datasetIdLong 进行处理；
     *  c. 如果上层调用确定没有传入，就直接 调用 {@link #getBusModelByDataSet(Long, Map)} 方法。
     * </pre>
     * 
     * @param modelIdLong - java.lang.Long 系统模型ID
     * @param dimensionAndMemberNumberMap - java.util.Map<java.lang.String, java.lang.String> 维度和成员编码的Map集合，只需要包括科目维度就行
     * @param datasetIdLong - java.lang.Long 数据集ID，如果事先知道数据集，可以传进来，需要保证传进来的数据集ID是真实有效的
     * @return java.lang.Long 商业模型ID
     */
    public static Long getBusModelByDataSet(Long modelIdLong, Map<String, String> dimensionAndMemberNumberMap, Long datasetIdLong) {
        // A non-empty dataset id skips the account lookup entirely, so the map is not consulted
        // and need not hold the account.
        if (IDUtils.isNotEmptyLong(datasetIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return modelCacheHelper.getBusModelByDataSet(datasetIdLong);
        }
        
        return getBusModelByDataSet(modelIdLong, dimensionAndMemberNumberMap);
    }

    /**
     * @see #getMember(IModelCacheHelper, String, Map, String) 
     * @param modelIdLong - java.lang.Long 系统模型ID
     * @param dimensionNumberString - java.lang.String 维度编码
     * @param viewMap - java.util.Map<java.lang.String, java.lang.Long> 视图集合
     * @param memberNumberString - java.lang.String 成员编码
     * @return kd.epm.eb.common.cache.impl.Member 成员对象
     */
    public static Member getMember(Long modelIdLong, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        
        // 根据维度编码 从 视图集合 获取 视图ID
        Long viewIdLong = getViewIdLong(dimensionNumberString, viewMap);
        
        // 调用模型缓存根据 维度编码、视图ID、成员编码 获得 成员对象
        return modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumberString);
    }

    /**
     * 获取 视图 id
     * @param dimensionNumberString - java.lang.String 维度编码
     * @param viewMap - java.util.Map<java.lang.String, java.lang.Long> 视图集合，key代表值维度编码
     * @return java.lang.Long 维度对应的视图 id
     */
    private static Long getViewIdLong(String dimensionNumberString, Map<String, Long> viewMap) {
        if (MapUtils.isEmpty(viewMap)) {
            // An empty or null map gives a null view id, and so does a dimension missing from a
            // non-empty map.
            return null;
        }
        return viewMap.get(dimensionNumberString);
    }

    /**
     * 获取成员
     * @param modelCacheHelper - kd.epm.eb.common.cache.IModelCacheHelper 模型缓存对象
     * @param dimensionNumberString - java.lang.String 维度编码
     * @param viewMap - java.util.Map<java.lang.String, java.lang.Long> 视图集合，key代表值维度编码
     * @param memberNumberString - java.lang.String 成员编码
     * @return kd.epm.eb.common.cache.impl.Member 成员对象
     */
    public static Member getMember(IModelCacheHelper modelCacheHelper, String dimensionNumberString, Map<String, Long> viewMap, String memberNumberString) {
        // Same view rule as getViewIdLong: an empty or null map, or an absent dimension, looks up
        // with a null view id.
        if (MapUtils.isEmpty(viewMap)) {
            return modelCacheHelper.getMember(dimensionNumberString, null, memberNumberString);
        }
        return modelCacheHelper.getMember(dimensionNumberString, viewMap.get(dimensionNumberString), memberNumberString);
    }
    
    /**
     * 获取科目成员
     * @param modelCacheHelper - kd.epm.eb.common.cache.IModelCacheHelper 模型缓存对象
     * @param dimensionAndMemberNumberMap - java.util.Map<java.lang.String, java.lang.String> 维度和成员编码的集合
     * @return kd.epm.eb.common.cache.impl.Member 科目成员对象
     */
    public static Member getAccountMember(IModelCacheHelper modelCacheHelper, Map<String, String> dimensionAndMemberNumberMap) {
        // Always looks up with a null view id. An absent account key passes a null member number
        // to the cache.
        return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
    }
}

/*
 * Opens the OLAP data log page for one cell given by a model number and one member number per
 * dimension. open validates input, resolves the model id from the database, finds the dataset
 * through the account member, checks that the given dimensions match the dataset's exactly,
 * resolves each member in its view, checks read permission, then parses an optional start time and
 * hands the member map to OlapAuditServiceHelper. Each failure raises KDBizException with a
 * localized message and stops the remaining steps. The public helpers can be called alone, but
 * open depends on running them in this order.
 */
package kd.epm.eb.common.helper.olapdatalog;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.epbs.business.log.audit.OlapAuditServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Olap数据日志帮助类
 *
 */
public class OlapDataLogHelper {

    /**
     * Used with strict parsing: the value must hold all six fields in this layout, so a date
     * without a time part is rejected.
     */
    private static final String START_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 打开OLAP数据日志页面
     * 
     * @param view 表单视图
     * @param openDataLogPojo 打开参数
     */
    public static void open(IFormView view, OpenDataLogPojo openDataLogPojo) {
        // Runs before any lookup so a null pojo or view fails with a message rather than a
        // NullPointerException further down.
        validateOpenParams(view, openDataLogPojo);

        String modelNumberString = openDataLogPojo.getModelNumberString();
        Map<String, String> dimAndMemberMap = openDataLogPojo.getDimAndMemberMap();

        Long modelId = queryModelId(modelNumberString);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The dataset is derived from the account member, so the map must contain the Account
        // dimension key; otherwise getDatasetByAccountMember throws.
        String accountMemberNumber = dimAndMemberMap.get(SysDimensionEnum.Account.getNumber());
        Dataset dataset = getDatasetByAccountMember(modelCacheHelper, accountMemberNumber);
        Long datasetId = dataset.getId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        if (CollectionUtils.isEmpty(dimensionList)) {
            throw new KDBizException(ResManager.loadKDString("未获取到数据集关联的维度信息，暂不支持当前场景。", "OlapDataLogHelper_9", "epm-eb-common", new Object[0]));
        }
        // Rejects both missing and extra dimension keys, so buildMemberMaps only sees dimensions
        // of this dataset.
        validateDimensionCompleteness(dimAndMemberMap, dimensionList);

        // View ids per dimension number; buildMemberMaps looks members up in these views and
        // passes null for a dimension without one.
        Map<String, Long> dimensionViewMap = dataset.getViewMap();
        // Sized from the input; buildMemberMaps fills both, one for the audit page and one for the
        // permission check.
        Map<String, List<Map<String, Object>>> newMemberMap = Maps.newHashMapWithExpectedSize(
                dimAndMemberMap.size());
        Map<String, MemberItem> memberGroupMap = Maps.newHashMapWithExpectedSize(
                dimAndMemberMap.size());
        buildMemberMaps(modelCacheHelper, dimAndMemberMap, dimensionViewMap,
                newMemberMap, memberGroupMap);

        // Permission is checked only after every member has resolved, so a bad member number
        // reports as not found rather than as no permission.
        checkReadPermission(modelId, datasetId, memberGroupMap);

        OlapAuditServiceHelper.LogPageParam logPageParam = new OlapAuditServiceHelper.LogPageParam();
        logPageParam.setNewVersion(true);
        logPageParam.setDatasetId(datasetId);

        // A blank start time leaves it unset on logPageParam; only a non-blank value is parsed.
        if (StringUtils.isNotBlank(openDataLogPojo.getStartTime())) {
            try {
                Date startTime = DateUtils.parseDateStrictly(openDataLogPojo.getStartTime(),
                        new String[] { START_TIME_PATTERN });
                logPageParam.setStartTime(startTime);
            } catch (ParseException e) {
                throw new KDBizException(ResManager.loadKDString("开始时间格式不正确，应为yyyy-MM-dd HH:mm:ss格式。", "OlapDataLogHelper_8", "epm-eb-common", new Object[0]));
            }
        }

        OlapAuditServiceHelper.openOpLogPage(view, modelId, newMemberMap, logPageParam);
    }

    /**
     * 校验 open 参数
     */
    private static void validateOpenParams(IFormView view, OpenDataLogPojo openDataLogPojo) {
        // Checks run in the order pojo, view, model number, member map, so only the first problem
        // is reported.
        if (openDataLogPojo == null) {
            throw new KDBizException(ResManager.loadKDString("参数不能为空。", "OlapDataLogHelper_0", "epm-eb-common", new Object[0]));
        } else if (view == null) {
            throw new KDBizException(ResManager.loadKDString("表单视图不能为空。", "OlapDataLogHelper_3", "epm-eb-common", new Object[0]));
        } else if (StringUtils.isBlank(openDataLogPojo.getModelNumberString())) {
            throw new KDBizException(ResManager.loadKDString("体系编号不能为空。", "OlapDataLogHelper_1", "epm-eb-common", new Object[0]));
        } else if (MapUtils.isEmpty(openDataLogPojo.getDimAndMemberMap())) {
            throw new KDBizException(ResManager.loadKDString("维度成员组合不能为空。", "OlapDataLogHelper_2", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * 查询体系ID
     *
     * @param modelNumberString 体系编号
     * @return 体系ID
     */
    public static Long queryModelId(String modelNumberString) {
        // Looks up a row by shownumber; a missing row becomes a business error instead of a null
        // id.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter("shownumber", "=", modelNumberString).toArray());
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编号\"%1\"对应的体系不存在。", "OlapDataLogHelper_7", "epm-eb-common", modelNumberString));
        }
        return modelObj.getLong("id");
    }

    /**
     * 按科目成员编码查找所属数据集。
     *
     * @param modelCacheHelper 模型缓存
     * @param accountMemberNumber 科目成员编码
     * @return Dataset
     */
    public static Dataset getDatasetByAccountMember(IModelCacheHelper modelCacheHelper,
            String accountMemberNumber) {
        // Null and empty numbers are rejected here, but a blank string such as a single space is
        // not checked.
        if (accountMemberNumber == null || accountMemberNumber.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("维度组合中缺少科目维度成员，无法确定数据集。", "OlapDataLogHelper_4", "epm-eb-common", new Object[0]));
        }

        // Lookup by dimension and member number with null as the middle argument; the member's
        // dataset id then selects the Dataset returned.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                null, accountMemberNumber);
        if (accountMember == null) {
            throw new KDBizException(ResManager.loadResFormat("科目维度下编码\"%1\"对应的维度成员不存在。" ,"OlapDataLogHelper_5", "epm-eb-common", accountMemberNumber));
        }

        Dataset dataSet = modelCacheHelper.getDataSet(accountMember.getDatasetId());
        if (dataSet == null) {
            throw new KDBizException(ResManager.loadResFormat("科目维度成员\"%1\"对应的数据集不存在。" ,"OlapDataLogHelper_6", "epm-eb-common", accountMemberNumber));
        }
        return dataSet;
    }

    /**
     * 校验维度组合是否完整
     *
     * @param dimAndMemberMap 维度编码和成员编码传入的维度组合Map(key是维度num,value是成员num)
     * @param dimensionList 数据集关联维度
     */
    public static void validateDimensionCompleteness(Map<String, String> dimAndMemberMap,
            List<Dimension> dimensionList) {
        // Equal key sets are required, e.g. keys {A, B} against dataset dimensions {A, B, C}
        // fails, as would keys {A, B, C, D}; member values are not examined here.
        if (!CollectionUtils.isEqualCollection(dimAndMemberMap.keySet(),
                dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()))) {
            throw new KDBizException(ResManager.loadKDString("当前维度组合不全。", "OlapDataLogHelper_10", "epm-eb-common", new Object[0]));
        }
    }

    /**
     * 从维度缓存构建 OlapAuditServiceHelper 所需的入参Map
     *
     * @param modelCacheHelper 模型缓存
     * @param dimAndMemberMap 维度编码和成员编码传入的维度组合Map(key是维度num,value是成员num)
     * @param dimensionViewMap 数据集关联的维度视图(key是维度num,value是视图id)
     * @param newMemberMap 输出,入事件审计的成员组合List
     * @param memberGroupMap 输出,用于校验读权限的维度组
     */
    public static void buildMemberMaps(IModelCacheHelper modelCacheHelper,
            Map<String, String> dimAndMemberMap, Map<String, Long> dimensionViewMap,
            Map<String, List<Map<String, Object>>> newMemberMap,
            Map<String, MemberItem> memberGroupMap) {

        // Stops at the first unknown dimension or member; entries already put into the output maps
        // stay there.
        for (Map.Entry<String, String> entry : dimAndMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();

            // The dimension is found by number in the model, while the view, if any, comes from
            // the dataset's map.
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension == null) {
                throw new KDBizException(ResManager.loadResFormat("编码\"%1\"对应的维度不存在。", "OlapDataLogHelper_11", "epm-eb-common", dimNumber));
            }
            // A null dimensionViewMap is tolerated and yields a null view id for every dimension.
            Long viewId = dimensionViewMap != null ? dimensionViewMap.get(dimNumber) : null;
            Member member = dimension.getMember(viewId, memberNumber);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("\"%1\"维度下编码\"%2\"对应的维度成员不存在。", "OlapDataLogHelper_12", "epm-eb-common", dimension.getName(), memberNumber));
            } else {
                // Each entry becomes a one-item list of id and number, e.g. Account maps to a list
                // holding one map with the member's id and number, the shape passed to
                // openOpLogPage.
                Map<String, Object> itemMap = Maps.newHashMapWithExpectedSize(2);
                itemMap.put("id", member.getId());
                itemMap.put("number", member.getNumber());
                List<Map<String, Object>> list = new ArrayList<>(1);
                list.add(itemMap);
                newMemberMap.put(dimNumber, list);

                // MemberItem wraps the resolved member for the read-permission checker, keyed by
                // the same dimension number.
                memberGroupMap.put(dimNumber, new MemberItem(member));
            }
        }
    }

    /**
     * 校验维度组合读权限
     *
     * @param modelId 体系ID
     * @param datasetId 数据集ID
     * @param memberGroupMap 维度成员组合Map(key是维度num,value是插入审计的数据结构)
     */
    public static void checkReadPermission(Long modelId, Long datasetId, Map<String, MemberItem> memberGroupMap) {
        // The checker is obtained per model and dataset, so permission is evaluated against that
        // dataset.
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        if (!readPermChecker.check(memberGroupMap)) {
            // The message lists member numbers comma-joined in the map's iteration order, without
            // dimension names.
            String allMemberNumberString = memberGroupMap.values().stream()
                    .map(MemberItem::getMemberNum).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("无此维度组合读权限：%1。", "OlapDataLogHelper_13", "epm-eb-common", allMemberNumberString));
        }
    }
}

/*
 * Manages members of dimensions in Shrek OLAP cubes and answers whether members carry fact data.
 * Create, update, rename and drop each build a MetadataCommandInfo owned by '<cube>.<dimension>',
 * fill it with one MemberMetadataItem per member and run it through OlapCommand.executeNonQuery.
 * Before writing, they read the cube's current member names through getAllMembers and compare them
 * ignoring case, so creates skip members already present while updates, renames and the first drop
 * overload touch only present ones. The data-existence queries narrow the requested numbers to
 * those in the dataset's view-group views and in the cube before probing with a top-1 select or a
 * distinct query. verifyMemberFactors reads each cube's storage types and aggregation factors
 * through the getFactors function, compares them with the model cache, and can write mismatches
 * back through updateMembers.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 *
 * 成员管理实现
 */
public class ShrekMember implements IShrekMember {


    /**
     * Member numbers rejected by createMember, compared ignoring case, so 'ALL' or 'Null' are
     * rejected too.
     */
    private final static String[] RESERVES = {"all", "none", "null", "other"};
    /**
     * Storage type strings as they appear in the storageType entry of the getFactors result;
     * verifyMember treats a member as dynamic when its type equals either of these two.
     */
    private static final String STORAGE_TYPE_CALC  = "dynamicCalc"; // 动态计算
    private static final String STORAGE_AND_CALC  = "dynamicCalcAndStored"; // 动态计算并存储

    /**
     * Adds members to one dimension of a cube in a fixed order: argument checks, a quiet return
     * when the dimension is absent from the cube, number validation and de-duplication, removal of
     * numbers already in the cube, the create command, and, only when the default storage type is
     * dynamic calculation, a dynamic-calculation resync of the new members and their parents. Null
     * or empty input returns at once.
     */
    @Override
    public void createMember(OlapConnection conn, Model model, String cubeNumber, String dimension, Long viewId, List<Member> members, ShrekConfig config) {

        if( members == null || members.isEmpty() ) {
            return;
        }

        // 验证相关参数及配置
        verifyElement(conn, config);
        verifyCube(cubeNumber);
        verifyDimensions(dimension);
        verifyMembers(members);

        // A dimension missing from the cube is not an error here; the call simply does nothing.
        boolean existDimension = ShrekServiceFactory.SHREK_DIMENSION.existDimension(conn, cubeNumber, dimension);

        if( !existDimension ) {
            return;
        }

        Set<String> errors = Sets.newLinkedHashSet();
        Set<String> counts = Sets.newLinkedHashSet();// 剔除相同的编码数据
        List<Member> _members = Lists.newArrayListWithExpectedSize(members.size());
        // Format errors are gathered across all members and reported together after the loop,
        // while a reserved number throws at once on the first hit. Duplicates keep their first
        // occurrence; the check compares exact strings, so 'A1' and 'a1' both pass this step.
        for (Member member : members) {
            // 如果不是期间维度检查字符串
            if(!(SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimension) || NumberCheckUtils.checkNumber(member.getNumber()))){
                errors.add(member.getNumber());
            }

            for (String reserve : RESERVES) {
                if(member.getNumber().equalsIgnoreCase(reserve)){
                    throw new KDBizException(ResManager.loadResFormat(
                            "%1维度的维度成员编码不能为'all', 'none', 'null', 'other'保留编码，请修改后重试。",
                            "ShrekMember_1", "epm-eb-common", dimension));
                }
            }

            if( counts.add( member.getNumber()) ) {
                _members.add(member);
            }
        }

        // From here on only the de-duplicated list is used.
        members = _members;

        if(!errors.isEmpty()){
            throw new KDBizException(ResManager.loadResFormat(
                    "%1维度的成员编码%2不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ShrekMember_0",
                    "epm-eb-common",
                    new Object[]{dimension, StringUtils.join(errors, ',')}));
        }

        // With isLower set, getAllMembers returns lowercased cube names, so the filter below
        // lowercases each number too; 'ABC' is skipped when the cube already holds 'abc'.
        Set<String> existMember =  ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn,cubeNumber,dimension,true);
        //过滤存在的成员
        members = members.stream().filter(m -> !existMember.contains(m.getNumber().toLowerCase())).collect(Collectors.toList());
        if(members.isEmpty()){
            return;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        // Owner name is '<cube>.<dimension>' with both parts trimmed; item names below are trimmed
        // the same way.
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());

        // 如果为指标维度则添加对应不汇总参数配置
        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);

        List<MetadataItem> items = meta.getItems();
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
            // Only on the metric dimension, matched with case-sensitive equals unlike the Period
            // check above, does a member without aggregation get shield rule 'none'; members with
            // aggregation keep the item's default, whereas updateMembers writes 'all' for them.
            if( hasMetric && !member.hasAgg())
            {
                item.setMemberAggShieldRule("none");
            }
            // Leaves are always stored; non-leaf members take the configured default storage type.
            if(member.isLeaf()){
                item.setStorageType(MemberStorageTypes.Stored);
            }else{
                item.setStorageType(config.getDefaultStorageType());
            }

            items.add(item);
        }

        // Trace info is set with null properties here, whereas updateMembers passes the default id
        // codes.
        ShrekIdCodeUtils.setTraceInfo(meta, null);

        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        // When statistics collection is configured, the command text is recorded.
        if (config.getStats() != null) {
            config.getStats().addInfo(meta.toString());
        }

        // A dynamic-calculation member depends on its children, so after the create each new
        // member found in the model cache, and its parent in the given view, is resynced. New
        // numbers not yet in the cache are skipped in this loop.
        if (MemberStorageTypes.DynamicCalc == config.getDefaultStorageType()) {
           IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
           Set<Member> allUpdateMember = Sets.newHashSetWithExpectedSize(members.size());
           for (Member member : members) {
               Member _member = modelCache.getMember(dimension, viewId, member.getNumber());
               if(_member == null){
                    continue;
               }
               // 找到自己以及其父
               allUpdateMember.add(_member);
               Member _parent = modelCache.getParent(viewId, _member);
               if (_parent != null) {
                   allUpdateMember.add(_parent);
               }
           }

           // 存在 ._fvm 成员时，将新增成员一并加入
           if (members.stream().anyMatch(e -> e.getNumber().endsWith("._fvm"))) {
               allUpdateMember.addAll(members);
           }

           // 排除存储类型的成员
           allUpdateMember.removeIf(member -> StorageTypeEnum.STORAGE.getOIndex().equals(member.getStorageType()));
           if (!allUpdateMember.isEmpty()) {
               ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, cubeNumber, dimension, allUpdateMember);
           }
        }
    }

    /**
     * Alters storage type and, on the metric dimension, the aggregation shield of members already
     * in the cube, then renames cube members whose case differs from the platform number. Always
     * returns true, including when nothing is left to alter.
     */
    @Override
    public boolean updateMembers(OlapConnection conn, String cubeNumber, String dimension, List<Member> members, ShrekConfig config) {
        // 验证相关参数及配置
        verifyElement(conn, config);
        verifyCube(cubeNumber);
        verifyDimensions(dimension);

        // Case-insensitive match against cube names; members absent from the cube are dropped from
        // the list, not created.
        Set<String> existMember =  ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn,cubeNumber,dimension,true);
        //过滤存在的成员
        members = members.stream().filter(m -> existMember.contains(m.getNumber().toLowerCase())).collect(Collectors.toList());

        if(members.size() == 0){
            return true;
        }
        //过滤属性中统计为引用的成员
        members = members.stream().filter(m -> IDUtils.isNull(m.getRefViewId()) || ViewMemberSourceEnum.OUTER_REF.getIndex().equals(m.getSource())).collect(Collectors.toList());
        // After the filter above, only members with no referenced view, or whose source is
        // OUTER_REF, remain to be altered.
        if(members.size() == 0){
            return true;
        }

        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());

        // 是否为指标维度
        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);

        ShrekParamUtils.CubeParams cubeParams = config.getCubeParams();
        List<MetadataItem> items = meta.getItems();
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
            // 指标维度设置是否允许不汇总
            if( hasMetric )
            {
                // Unlike createMember, both outcomes are written explicitly, so switching
                // aggregation off and back on reaches the cube.
                if( member.hasAgg() ){
                    item.setMemberAggShieldRule("all");
                } else {
                    item.setMemberAggShieldRule("none");
                }
            }

            // With dynamic-calculation default storage, the item's calculation settings are filled
            // in per member, using the cube's lowercased member names.
            if( MemberStorageTypes.DynamicCalc == config.getDefaultStorageType() ) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(dimension, member, item, existMember, false);
            }

            if( member.isLeaf()){
                // 叶子节点始终存储
                item.setStorageType(MemberStorageTypes.Stored);
            } else {
                // For non-leaf members, cubeParams can ask for dynamic calculation plus storage at
                // this member's level; otherwise the default storage type applies. cubeParams is
                // whatever the caller set, and verifyMemberFactors sets it only for the Entity
                // dimension.
                if( cubeParams != null && cubeParams.checkMemHasDynamicStore(dimension, member.getLevel()) ) {
                    item.setStorageType(MemberStorageTypes.DynamicCalcAndStored);
                } else {
                    item.setStorageType(config.getDefaultStorageType());
                }
            }
            items.add(item);
        }

        ShrekIdCodeUtils.setTraceInfo(meta, ShrekIdCodeUtils.getDefaultIdCodes(null));

        OlapCommand command = new OlapCommand(conn, meta);
        command.executeNonQuery();

        // Renames follow the alter, so a cube member stored as 'abc' becomes 'ABC' when the
        // platform number is 'ABC'.
        Set<String> memberNumbers = members.stream().filter(Objects::nonNull).map(m-> m.getNumber()).collect(Collectors.toSet());
        alterMember(conn, cubeNumber, dimension, memberNumbers);
        return true;
    }


    /**
     * Drops cube members that exist in the cube but no longer exist in the platform member table.
     * Returns true only when a drop command ran; false on empty input, when none exist in the
     * cube, or when every number is still in the platform.
     */
    @Override
    public boolean dropMembers(OlapConnection conn, String cubeNumber, String dimensionNumber, Collection<String> members, IModelCacheHelper modelCache) {

        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimensionNumber);
        verifyMemberList(members);
        verifyModel(modelCache);

        if (members.isEmpty()) {
            return false;
        }

        // Lowercased cube names; the filter below lowercases each requested number, but the number
        // sent to the drop keeps its original case.
        Set<String> existMember = getAllMembers(conn, cubeNumber, dimensionNumber, true);

        // 过滤存在的成员
        members = members.stream().filter(m -> existMember.contains(m.toLowerCase())).collect(Collectors.toList());
        if (members.isEmpty()) {
            return false;
        }

        Dimension _dimension = modelCache.getDimension(dimensionNumber);
        // Numbers still recorded for this model and dimension in the dimension's member entity are
        // kept out of the drop. The removal matches exact case against the numbers the query
        // returns.
        Set<String> existNumbers = queryExistMembers(modelCache.getModelobj().getId(), _dimension.getId(), _dimension.getMemberModel(), members);
        if(existNumbers != null && !existNumbers.isEmpty()) {
            members.removeAll(existNumbers);
        }

        if(!members.isEmpty()) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setAction(CommandTypes.drop);
            commandInfo.setMetadataType(MetadataTypes.Member);
            commandInfo.setOwnerUniqueName(cubeNumber.trim() + "." + dimensionNumber.trim());
            // This overload permits the drop when rows reference the member; the other overload
            // leaves the flag unset.
            commandInfo.setAllowDropMemberWhenRowReferenced(true);

            List<MetadataItem> items = commandInfo.getItems();
            for (String member : members) {
                items.add(new MemberMetadataItem(member.trim()));
            }

            ShrekIdCodeUtils.setTraceInfo(commandInfo, null);
            OlapCommand command = new OlapCommand(conn, commandInfo);
            command.executeNonQuery();

            return true;

        } else {
            return false;
        }
    }

    /**
     * Drops the given numbers from the cube without first checking that they exist there, then
     * resyncs dynamic calculation for the remaining parents of the dropped members. needDelete is
     * changed in place: numbers still in the platform member table are removed from it before the
     * drop.
     */
    @Override
    public boolean dropMembers(OlapConnection conn, IModelCacheHelper modelCache, String cubeNumber, String dimNumber, Long viewId,
                               Map<String, Member> oldMembers, Collection<String> needDelete) {
        verifyElement(conn);
        verifyCube(cubeNumber);
        verifyDimensions(dimNumber);
        verifyMemberList(needDelete);
        verifyModel(modelCache);

        Dimension _dimension = modelCache.getDimension(dimNumber);
        Set<String> existNumbers = queryExistMembers(modelCache.getModelobj().getId(), _dimension.getId(), _dimension.getMemberModel(), needDelete);
        if(existNumbers != null && !existNumbers.isEmpty()) {
            needDelete.removeAll(existNumbers);
        }

        if(!needDelete.isEmpty()) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setAction(CommandTypes.drop);
            commandInfo.setMetadataType(MetadataTypes.Member);
            commandInfo.setOwnerUniqueName(cubeNumber.trim() + "." + dimNumber.trim());

            List<MetadataItem> items = commandInfo.getItems();
            for (String member : needDelete) {
                items.add(new MemberMetadataItem(member.trim()));
            }

            ShrekIdCodeUtils.setTraceInfo(commandInfo, null);
            OlapCommand command = new OlapCommand(conn, commandInfo);
            command.executeNonQuery();

            // oldMembers holds the members as they were before deletion and supplies each dropped
            // number's parent; every number left in needDelete must be a key of oldMembers.
            if (MapUtils.isNotEmpty(oldMembers)) {
                // 开启父成员
                Set<String> parentNumbers = Sets.newHashSetWithExpectedSize(needDelete.size());
                for (String memNumber : needDelete) {
                    Member member = oldMembers.get(memNumber);
                    String parentNumber = member.getParentNumber();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(parentNumber)) {
                        parentNumbers.add(parentNumber);
                    }
                }
                // Parents dropped in the same call are excluded. Example: dropping A and its child
                // B gives parents {P, A}; removing needDelete leaves {P}.
                parentNumbers.removeAll(needDelete);
                Set<Member> members = Sets.newHashSetWithExpectedSize(parentNumbers.size());
                // Current parent members are looked up in the given view; parents not found there
                // are left out of the sync.
                for (String parentNumber : parentNumbers) {
                    Member member;
                    if (_dimension == null) {
                        member = modelCache.getMember(dimNumber, viewId, parentNumber);
                    } else {
                        member = _dimension.getMember(viewId, parentNumber);
                    }
                    if (member != null) {
                        members.add(member);
                    }
                }
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(modelCache.getModelobj(), conn, cubeNumber, dimNumber, members);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the numbers among memberNumbers that exist in dimEntityNumber for the model and
     * dimension, or null when any argument is null; both callers treat null like an empty set.
     */
    private Set<String> queryExistMembers(Long modelId, Long dimensionId, String dimEntityNumber, Collection<String> memberNumbers) {
        if(modelId != null && dimensionId != null && dimEntityNumber != null && memberNumbers != null) {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("dimension", "=", dimensionId);
            builder.add("number", "in", memberNumbers);
            Set<String> existNumbers = Sets.newHashSetWithExpectedSize(memberNumbers.size());

            // try-with-resources closes the DataSet; a null DataSet yields an empty result.
            try( DataSet ds = QueryServiceHelper.queryDataSet("queryMemberNum", dimEntityNumber, "id,number", builder.toArrays(), null)) {
                if(ds != null) {
                    for (Row row : ds) {
                        existNumbers.add(row.getString("number"));
                    }
                }
            }
            return existNumbers;
        } else {
            return null;
        }
    }

    /**
     * 获取指定维度下的所有成员
     */
    @Override
    public Set<String> getAllMembers(OlapConnection conn, String cubeNumber, String dimNumber, boolean isLower) {
        // Names come from the metadata service's properties for the dimension. With isLower, a
        // non-empty result is returned as a new lowercased set; otherwise, including an empty or
        // null result, the service's set is returned unchanged.
        Set<String> properties = ShrekServiceFactory.SHREK_METADATA.getProperties(conn, cubeNumber, dimNumber, true);
        if (isLower) {
            if (CollectionUtils.isNotEmpty(properties)) {
                return properties.stream().map(String::toLowerCase).collect(Collectors.toSet());
            }
        }
        return properties;
    }

    /**
     * 维度编码是否存在数据
     */
    @Override
    public boolean existData(OlapConnection conn, String dimension, Set<String> members) {
        verifyElement(conn);
        verifyDimensions(dimension);
        verifyMemberList(members);

        // True when any of the given members has a non-null money value that is not a
        // dynamic-calculation result in the connection's cube; top 1 limits the answer to a single
        // row.
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(dimension);
        query.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        query.addFilter(dimension, members.toArray(new String[0]));
        query.setTop(1);
        query.setExcludeDynamicCalcResult(true);
        query.setExcludeNull(true);
        // The reader is not handed the caller's connection, so closing it leaves the connection open.
        try (BgmdOlapReader shrekOlapReader = new BgmdOlapReader(null,
                new OlapCommand(conn, query).executeReader(StringMetadataBuilder.INSTANCE))) {
            // 判断是否有下一条
            return shrekOlapReader.hasNext();
        }
    }

    /**
     * Checks datasets in order and returns true at the first one holding data for any requested
     * member. Per dataset, candidates are the requested numbers that belong to its view-group
     * views, or to the dimension without a view when it has none, and that the cube itself
     * contains; a dataset with no candidate is skipped without a query. Any exception is logged
     * and rethrown as KDBizException with the original message.
     */
    @Override
    public boolean existData(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> members) {
        if (model == null || datasets == null || dimensionNumber == null
                || CollectionUtils.isEmpty(members)) {
            return false;
        }
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            for (Dataset dataset : datasets) {
                Set<String> queryMembers = new LinkedHashSet<>();
                SelectCommandInfo commandInfo = getBaseSelectCommandInfo(dimensionNumber);
                List<Long> views = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimensionNumber);
                if (CollectionUtils.isNotEmpty(views)) {
                    for (Long viewId : views) {
                        queryMembers.addAll(modelCache.getMemberNumber(dimensionNumber, viewId));
                    }
                } else {
                    queryMembers.addAll(modelCache.getMemberNumber(dimensionNumber, null));
                }
                // Example: requested {A, B, C}, view members {A, B} and cube members {B} leave {B}
                // to query.
                queryMembers.retainAll(members);
                if (queryMembers.isEmpty()) {
                    continue;
                }
                Set<String> allMembers = ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
                queryMembers.retainAll(allMembers);
                if (queryMembers.isEmpty()) {
                    continue;
                }
                commandInfo.addFilter(dimensionNumber, queryMembers.toArray(new String[0]));
                MembersKey membersKeys  = ShrekOlapServiceHelper.queryOne(model, dataset, commandInfo);
                if (membersKeys != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.warn("shrekmemberexistData", e);
            throw new KDBizException(e.getMessage());
        }
        return false;
    }


    /**
     * Shared query shape: one row of the money measure for the dimension, ignoring
     * dynamic-calculation results and nulls. Callers add the member filter.
     */
    private SelectCommandInfo getBaseSelectCommandInfo(String dimensionNumber) {
        SelectCommandInfo commandInfo = new SelectCommandInfo();
        commandInfo.addDims(dimensionNumber);
        commandInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        commandInfo.setTop(1);
        commandInfo.setExcludeDynamicCalcResult(true);
        commandInfo.setExcludeNull(true);
        return commandInfo;
    }

    /**
     * Returns which requested members have data in one dataset, after the same view and cube
     * narrowing as existData. Errors are logged and whatever was found so far is returned; the
     * connection opened here is closed in finally.
     */
    @Override
    public Set<String> getExistDataMember(Model model, Dataset dataset, String dimensionNumber, Set<String> members) {

        if (members == null || members.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> returnData = new HashSet<>(members.size());

        OlapConnection conn = null;
        OlapDataReader reader = null;
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            List<Long> views = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimensionNumber);

            List<Member> queryMembers = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(views)) {
                for (Long viewId : views) {
                    queryMembers.addAll(modelCache.getMembers(viewId, dimensionNumber));
                }
            } else {
                queryMembers.addAll(modelCache.getMembers(null, dimensionNumber) );
            }
            Set<String> collect = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            collect.retainAll(members);
            if (collect.isEmpty()) {
                return returnData;
            }
            Set<String> allMembers = ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
            collect.retainAll(allMembers);
            if (collect.isEmpty()) {
                return returnData;
            }

            // 直接连接olap
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            // 分批加载
            List<String>[] batchMembers = DynamicObjectUtils.getBatchObjects(new ArrayList(collect), 50);
            // Members are probed 50 at a time, and only a batch that returns a row is re-queried
            // member by member. Example: 120 candidates form batches of 50, 50 and 20; if only the
            // second has data, the cost is 3 batch queries plus 50 single queries.
            for (List<String> _batchCheck : batchMembers) {
                if (_batchCheck == null || _batchCheck.isEmpty()) {
                    continue;
                }
                SelectCommandInfo commandInfo = this.getBaseSelectCommandInfo(dimensionNumber);
                commandInfo.addFilter(dimensionNumber, _batchCheck.toArray(new String[]{}));
                reader = new OlapCommand(conn, commandInfo).executeReader(StringMetadataBuilder.INSTANCE);

                // The batch reader is closed before the per-member queries reuse the reader
                // variable.
                if (reader.next()) {
                    ShrekOlapUtils.close(reader);
                    for (String _check : _batchCheck) {
                        commandInfo = this.getBaseSelectCommandInfo(dimensionNumber);
                        commandInfo.addFilter(dimensionNumber, _check);
                        reader = new OlapCommand(conn, commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
                        if (reader.next()) {
                            returnData.add(_check);
                        }
                        ShrekOlapUtils.close(reader);
                    }
                }
                ShrekOlapUtils.close(reader);
            }
        } catch (Exception ex) {
            log.error("shrekMemberExistData", ex);
        } finally {
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
        return returnData;
    }

    /**
     * Delegates with no extra filters.
     */
    @Override
    public Set<String> getExistDataMemberByAll(@NotNull Model model, @NotNull Dataset dataset, @NotNull String dimensionNumber, Set<String> memberNumbers) {
        return getExistDataMemberByAll(model, dataset, dimensionNumber, memberNumbers, null);
    }

    /**
     * Decides data existence from leaf members only: a member has data when it is a leaf with data
     * or a parent reachable from one. Members are resolved in any view of the dataset's business
     * model, unknown numbers are ignored, and the result is limited to the requested numbers.
     */
    @Override
    public Set<String> getExistDataMemberByAll(@NotNull Model model, @NotNull Dataset dataset, @NotNull String dimensionNumber, Set<String> memberNumbers,
                                               Map<String, Set<String>> filterMap) {
        if (CollectionUtils.isEmpty(memberNumbers)) {
            return Collections.emptySet();
        }
        IModelCacheHelper modelCache = new ModelCacheHelper(model);
        Long busModelId = modelCache.getBusModelByDataSet(dataset.getId());
        Set<String> detailMembers = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        Set<String> noDetailMembers = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        Map<String, String> parentMap = Maps.newLinkedHashMap();
        for (String _memberNumber : memberNumbers) {
            Member member = modelCache.getMemberByAnyView(busModelId, dimensionNumber, _memberNumber);
            if (member == null) {
                continue;
            }
            // parentMap collects child-to-parent links for the later climb: a requested leaf adds
            // its own link, a requested non-leaf adds the link of each member its getAllMembers
            // returns.
            if (member.isLeaf()) {
                detailMembers.add(member.getNumber());
                parentMap.put(member.getNumber(), member.getParentNumber());
            } else {
                noDetailMembers.add(member.getNumber());
                List<Member> children = member.getAllMembers();
                for(Member _child : children){
                    parentMap.put(_child.getNumber(), _child.getParentNumber());
                }
            }
        }
        // 分析根据明细判断是否存在的
        Set<String> existNumbers = Sets.newLinkedHashSet();
        // First pass: requested leaves with data, plus every parent reachable through parentMap
        // from them.
        existNumbers.addAll(getParentAndDetailByExistDetailData(model, dataset, dimensionNumber, detailMembers, parentMap, filterMap));
        // 对非明细成员处理
        if (CollectionUtils.isNotEmpty(noDetailMembers)) {
            // Non-leaf members already proven by the first pass need no second query. Example:
            // requested {P, L} with leaf L under P; if L has data, P is found in the first pass
            // and skipped here.
            noDetailMembers.removeAll(existNumbers);
            // 找到非明细成员的RollUp的明细成员，之前判断过的明细成员不重复检查
            Set<String> allChildren = Sets.newLinkedHashSet();
            for (String _noDetailMember : noDetailMembers) {
                Member member = modelCache.getMemberByAnyView(busModelId, dimensionNumber, _noDetailMember);
                if (member != null) {
                    List<Member> children = member.getAllMembers();
                    allChildren.addAll(
                            children.stream()
                                    .filter(Member::isLeaf)
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet())
                    );
                }
            }
            // Leaves already checked in the first pass are not queried again.
            allChildren.removeAll(detailMembers);

            // 计算获取，父子明细
            Set<String> _existNumbers = getParentAndDetailByExistDetailData(model, dataset, dimensionNumber, allChildren, parentMap, filterMap);
            if (CollectionUtils.isNotEmpty(_existNumbers)) {
                existNumbers.addAll(_existNumbers);
            }
        }

        // The climb can add parents that were not requested; they are removed here.
        existNumbers.retainAll(memberNumbers);
        return existNumbers;
    }

    /**
     * 通过检查明细成员数据是否存在来判断所有的父
     */
    private Set<String> getParentAndDetailByExistDetailData(@NotNull Model model, @NotNull Dataset dataset,
                                                            String dimensionNumber, Set<String> detailMembers,
                                                            Map<String, String> parentMap,
                                                            Map<String, Set<String>> filterMap) {
        // 对明细节点进行处理
        Set<String> existNumbers = getExistDataMemberByDetail(model, dataset, dimensionNumber, detailMembers, filterMap);
        // Parents are added to the same set the detail query returned, so the result mixes leaves
        // and their parents.
        if (CollectionUtils.isNotEmpty(existNumbers)) {
            // 通过明细数据存在情况，向上追溯所有Parent, 计算获取
            Set<String> allParents = Sets.newLinkedHashSet();
            for (String _existNumber : existNumbers) {
                getAllParentNums(_existNumber, parentMap, allParents, 1);
            }
            if (!allParents.isEmpty()) {
                existNumbers.addAll(allParents);
            }
        }
        return existNumbers;
    }

    /**
     * 递归获取所有父，向上
     *
     * @param memberNumber 当前成员
     * @param parentMap 父映射
     * @param allParents 父关系
     * @param level 层级, 避免出现循环父子关系导致死循环
     */
    private void getAllParentNums(String memberNumber, Map<String, String> parentMap, Set<String> allParents, int level) {
        // Each call adds one parent and recurses with level+1; the call with level 51 returns at
        // once, so at most 50 parents are added per starting member. A member with no entry in
        // parentMap ends the climb.
        if (memberNumber == null || parentMap == null || allParents == null) {
            return;
        }
        String parentNumber = parentMap.get(memberNumber);
        if (parentNumber == null || level > 50) {
            return;
        }
        allParents.add(parentNumber);
        getAllParentNums(parentNumber, parentMap, allParents, ++level);
    }

    @Override
    public Set<String> getExistDataMemberByDetail(@NotNull Model model, @NotNull Dataset dataset, @NotNull String dimensionNumber, Set<String> members) {
        return getExistDataMemberByDetail(model, dataset, dimensionNumber, members, null);
    }

    /**
     * Runs one distinct query on the dataset's cube for this dimension, filtered to the requested
     * members plus any extra filters, and returns the first column of each row. On any exception
     * the error is logged and the full requested set comes back, because returnData starts as a
     * copy of members.
     */
    @Override
    public Set<String> getExistDataMemberByDetail(@NotNull Model model, @NotNull Dataset dataset,
                                                  @NotNull String dimensionNumber, Set<String> members,
                                                  Map<String, Set<String>> filters) {
        if (CollectionUtils.isEmpty(members)) {
            return Collections.emptySet();
        }
        Set<String> returnData = new HashSet<>(members);
        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            // A copy, so the caller's map keeps its own entries.
            filters = filters == null ? new HashMap<>(8) : new HashMap<>(filters);
            // The dimension's own filter replaces any entry for the same dimension in the caller's
            // filters.
            filters.put(dimensionNumber, members);
            List<String[]> existMembers = BgmdShrekDao.getInstance().distinct(modelCache.getModelobj(), ShrekOlapUtils.getCubeNumber(dataset),
                    kd.epm.eb.common.utils.CollectionUtils.asList(new String[]{dimensionNumber}), filters);
            returnData = existMembers.stream().map(m -> m[0]).collect(Collectors.toSet());
        } catch (Exception ex) {
            log.error("shrekMemberExistData", ex);
        }
        return returnData;
    }

    /**
     * Queries each candidate member separately and keeps it only when the first field of its first
     * row is non-null and, with isIgnoreZero, not equal to zero as judged by
     * ConvertUtils.equalValue. Candidates are narrowed by view and cube as in getExistDataMember;
     * errors are logged and the partial result returned.
     */
    @Override
    public Set<String> getExistDataMemberByNotNull(Model model, Dataset dataset, String dimensionNumber, Set<String> members, boolean isIgnoreZero) {
        Set<String> returnData = new HashSet<>(members.size());
        OlapConnection conn = null;
        OlapDataReader reader = null;

        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getId());
            List<Long> views = modelCache.getViewGroupViewsByDataSetAndDimNumber(dataset.getId(), dimensionNumber);

            List<Member> queryMembers = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(views)) {
                for (Long viewId : views) {
                    queryMembers.addAll(modelCache.getMembers(viewId, dimensionNumber));
                }
            } else {
                queryMembers.addAll(modelCache.getMembers(null, dimensionNumber) );
            }
            Set<String> collect = queryMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            collect.retainAll(members);
            if (collect.isEmpty()) {
                return returnData;
            }
            Set<String> allMembers = ShrekMemberServiceHelper.getAllMembers(model, dataset, dimensionNumber);
            collect.retainAll(allMembers);
            if (collect.isEmpty()) {
                return returnData;
            }

            // 直接连接olap
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);

            for (String member : collect) {
                SelectCommandInfo commandInfo = this.getBaseSelectCommandInfo(dimensionNumber);
                commandInfo.addFilter(dimensionNumber, member);
                reader = new OlapCommand(conn, commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
                int fieldCount = reader.getFieldCount();
                Object[] values = new Object[fieldCount];
                // A member with no row at all is left out, the same as one with a null value.
                if (reader.next()) {
                    reader.getValues(values);
                    if (values[0] == null || (isIgnoreZero && ConvertUtils.equalValue(values[0], BigDecimal.ZERO))) {
                        ShrekOlapUtils.close(reader);
                        continue;
                    }
                    returnData.add(member);
                }
                ShrekOlapUtils.close(reader);
            }
        } catch (Exception e) {
            log.warn("shrekmemberexistDataByNotNull", e);
        } finally {
            ShrekOlapUtils.close(reader);
            ShrekOlapUtils.close(conn);
        }
        return returnData;
    }

    /**
     * Applies the case-only renames to each dataset's cube on its own connection, closing it after
     * that dataset, and returns the union of renamed numbers. An exception from one dataset stops
     * the loop and propagates.
     */
    @Override
    public Set<String> alterMember(Model model, List<Dataset> datasets, String dimensionNumber, Set<String> memberNumbers) {
        if (model == null || datasets == null || dimensionNumber == null || memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        OlapConnection conn = null;
        Set<String> alterNumbers = Sets.newLinkedHashSet();
        for (Dataset dataset : datasets) {
            try {
                conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                alterNumbers.addAll(alterMember(conn, cubeNumber, dimensionNumber, memberNumbers));
            } catch (Exception ex){
                throw ex;
            } finally {
                ShrekOlapUtils.close(conn);
            }
        }
        return alterNumbers;
    }

    /**
     * Renames cube members that match a requested number only when case is ignored, so the cube
     * takes the requested casing. Example: the cube holds 'abc' and 'ABC' is requested; the exact
     * lookup misses, the lowercase lookup finds 'abc', and an alter with name 'abc' and new name
     * 'ABC' is sent. Numbers matching exactly, or absent from the cube, are skipped.
     */
    @Override
    public Set<String> alterMember(OlapConnection conn, String cubeNumber, String dimensionNumber, Set<String> memberNumbers) {
        if (memberNumbers == null || memberNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        verifyElement(conn);
        verifyCube(cubeNumber);
        Set<String> existNumbers = getAllMembers(conn, cubeNumber, dimensionNumber,false);

        // Keys are lowercased cube names; two cube members differing only in case would make
        // Collectors.toMap throw IllegalStateException.
        Map<String, String> lowNumberMap = existNumbers.stream().collect(Collectors.toMap(n-> n.toLowerCase(), n-> n));

        Set<String> metaNumbers = Sets.newLinkedHashSet();

        // The same default id codes are attached to each rename command.
        Map<String, String> shrekProperties = ShrekIdCodeUtils.getDefaultIdCodes(null);

        for (String memberNumber : memberNumbers) {
            if (existNumbers.contains(memberNumber)) {
                continue;
            }
            String metaNumber = lowNumberMap.get(memberNumber.toLowerCase());
            if (metaNumber == null) {
                continue;
            }
            MetadataCommandInfo metadataCommand = new MetadataCommandInfo();
            metadataCommand.setMetadataType(MetadataTypes.Member);
            metadataCommand.setAction(CommandTypes.alter);
            metadataCommand.setName(metaNumber);
            metadataCommand.setOwnerUniqueName(cubeNumber + "." + dimensionNumber);
            metadataCommand.setNewName(memberNumber);

            ShrekIdCodeUtils.setTraceInfo(metadataCommand, shrekProperties);

            // Each rename runs as its own command; a failing one is logged and left out of the
            // returned set while the rest continue.
            try {
                OlapCommand olapCommand = new OlapCommand(conn, metadataCommand);
                olapCommand.executeNonQuery();
                metaNumbers.add(memberNumber);
            } catch (Exception ex) {
                log.error("olapCommand-error:", ex);
            }
        }
        return metaNumbers;
    }

    /**
     * Compares each dataset cube's members of the dimension with the model cache and returns, per
     * dataset number, the members whose storage type, aggregation factors or presence disagree;
     * only datasets with mismatches get an entry. With autoUpdate, mismatches are written back
     * through updateMembers on the same connection before it is closed. A null or empty memberNums
     * checks the whole dimension.
     */
    @Override
    public Map<String, Set<String>> verifyMemberFactors(@NotNull IModelCacheHelper modelCacheHelper, @NotNull List<Dataset> datasets,
                                                        @NotNull String dimensionNumber, Set<String> memberNums,
                                                        boolean autoUpdate, @NotNull ShrekConfig config) {
        // Without datasets, every dataset of the model that uses this dimension is checked; null
        // is returned when there are still none.
        if (datasets == null || datasets.isEmpty()) {
            datasets = DatasetServiceHelper.getAllDatasets(modelCacheHelper.getModelobj().getId(), dimensionNumber);
        }

        if (datasets == null || datasets.isEmpty()) {
            return null;
        }

        OlapConnection conn = null;

        Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadResFormat("当前体系维度不存在。", "CommonUtils_0", "epm-eb-common", dimensionNumber));
        }

        Map<String, Set<String>> errDatasets = Maps.newHashMapWithExpectedSize(datasets.size());

        Set<String> errMembers = null;
        for (Dataset dataset : datasets) { // 遍历体系，对指定的成员进行更新
            // Factors and error members of this dataset only.
            List<Map<String, Object>> members = null;
            // With specific members, factors are gathered into this list one member at a time;
            // without them, the list comes from the single whole-dimension call below.
            if (memberNums != null && !memberNums.isEmpty()) {
                members = Lists.newArrayListWithExpectedSize(memberNums.size());
            }
            Set<String> allErrMembers = new HashSet<>(16);
            Set<String>allMemNumSet = new HashSet<>(16);
            // allMemNumSet holds the platform numbers of all views of the dataset's business
            // model, which verifyMember uses to tell a member missing from one view from one
            // missing everywhere.
            Long busModelId = modelCacheHelper.getBusModelByDataSet(dataset.getId());
            List<Long> viewIds = modelCacheHelper.getViewGroupViewsByBusModelAndDimNumber(busModelId, dimensionNumber);
            if (CollectionUtils.isNotEmpty(viewIds)) {
                for(Long view : viewIds) {
                    List<Member> allMembersByView = dimension.getAllMembers(view);
                    allMemNumSet.addAll(allMembersByView.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            } else {
                List<Member> allMembersByView = dimension.getAllMembers();
                allMemNumSet.addAll(allMembersByView.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            }
            try {
                conn = ShrekOlapServiceHelper.getConnection(modelCacheHelper.getModelobj(), dataset);
                if (memberNums != null && !memberNums.isEmpty()) {
                    // 对每个单独的成员进行查询操作
                    for (String _memberNum : memberNums) {
                        PropertyBag propertyBag = new PropertyBag();
                        // The function path is '<dimension>@<member>' for one member and just
                        // '<dimension>' for the whole dimension; the 'result' property is parsed
                        // as a JSON list of maps read for name, storageType and factors.
                        propertyBag.set("path", dimension.getNumber() + '@' + _memberNum);
                        FunctionCommandInfo command = new FunctionCommandInfo("getFactors", propertyBag);
                        propertyBag = new OlapCommand(conn, command).executeFunction();
                        if (propertyBag != null) {
                            String propertyValue = propertyBag.get("result");
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(propertyValue)) {
                                List<Map<String, Object>> _members = (List<Map<String, Object>>) JSON.parse(propertyValue);
                                if (members != null && _members!= null) {
                                    members.addAll(_members);
                                }
                            }
                        }
                    }
                } else {
                    // 查询体系下所有的数据
                    PropertyBag propertyBag = new PropertyBag();
                    propertyBag.set("path", dimension.getNumber());
                    FunctionCommandInfo command = new FunctionCommandInfo("getFactors", propertyBag);
                    propertyBag = new OlapCommand(conn, command).executeFunction();
                    if (propertyBag != null) {
                        String propertyValue = propertyBag.get("result");
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(propertyValue)) {
                            members = (List<Map<String, Object>>) JSON.parse(propertyValue);
                        }
                    }
                }
                // Each view is checked separately and its errors merged into the dataset's entry;
                // without views, view id 0L is passed to verifyMember.
                if (members != null && !members.isEmpty()) {
                    // 视图
                    if (CollectionUtils.isNotEmpty(viewIds)) {
                        for (Long view : viewIds) {
                            errMembers = verifyMember(members, dimension, view, memberNums, allMemNumSet);
                            if (!errMembers.isEmpty()) {
                                Set<String> errMembersByDataSet = errDatasets.computeIfAbsent(dataset.getNumber(), k-> new HashSet<>(16));
                                errMembersByDataSet.addAll(errMembers);
                                allErrMembers.addAll(errMembers);
                            }
                        }
                    } else {
                        errMembers = verifyMember(members, dimension, 0L, memberNums, allMemNumSet);
                        if (!errMembers.isEmpty()) {
                            Set<String> errMembersByDataSet = errDatasets.computeIfAbsent(dataset.getNumber(), k-> new HashSet<>(16));
                            errMembersByDataSet.addAll(errMembers);
                            allErrMembers.addAll(errMembers);
                        }
                    }
                }
                // Level-based dynamic storage parameters are loaded only for the Entity dimension;
                // other dimensions clear them, so updateMembers gives non-leaf members the default
                // storage type.
                if (!allErrMembers.isEmpty() && autoUpdate) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                        config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(modelCacheHelper.getModelobj().getId()));
                    } else {
                        config.setCubeParams(null);
                    }

                    // 视图
                    if (CollectionUtils.isNotEmpty(viewIds)) {
                        for (Long viewId : viewIds) {
                            // The dataset's full error set is passed once for each view.
                            updateMembers(conn, ShrekOlapUtils.getCubeNumber(dataset), dimension.getNumber(), dimension.getMemberByNumbers(viewId, allErrMembers), config);
                        }
                    } else {
                        updateMembers(conn, ShrekOlapUtils.getCubeNumber(dataset), dimension.getNumber(), dimension.getMemberByNumbers(null, allErrMembers), config);
                    }
                }

            } finally {
                ShrekOlapUtils.close(conn);
            }
        }
        // 异步更新锁
        DataLockService.getInstance().updateLockRuleAsync(dimensionNumber,
                datasets.stream().map(Dataset::getId).collect(Collectors.toList()),
                modelCacheHelper.getModelobj().getId());
        return errDatasets;
    }

    /**
     * 验证指定的s成员,以及母节点是否缺失
     * @param metas 体系s成员
     * @param dimension 体系维度
     * @param viewId 视图
     * @param members 验证的成员
     * @param allMemNumSet 允许成员列表
     * @return 错误成员
     */
    private Set<String> verifyMember(List<Map<String, Object>> metas, Dimension dimension, Long viewId, Set<String> members, Set<String> allMemNumSet) {
        // 验证失败的成员
        Set<String> errMembers = Sets.newLinkedHashSet();

        // A null allMemNumSet becomes empty, so every member missing from the view is then
        // reported.
        if (allMemNumSet == null) {
            allMemNumSet = new HashSet<>(16);
        }

        // With no cube members at all, every member of the view and every view member is reported;
        // the caller in this class reaches verifyMember only with a non-empty list.
        if (metas == null || metas.isEmpty()) {
            // 没有s成员 返回全部非s成员/非views成员
            List<Member> allMembers = dimension.getAllMembers(viewId);
            errMembers.addAll(allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            Collection<Member> viewMembers = dimension.getViewMember();
            errMembers.addAll(viewMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            return errMembers;
        } else {
            // 遍历体系中获取的成员
            SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
            for (Map<String, Object> meta : metas) {
                // 抽出对应的成员
                String memberNumber = (String) meta.get("name");
                // For a system dimension, the entry named like the dimension itself is skipped;
                // for other dimensions sysDimensionEnum is null and nothing is skipped here.
                if (sysDimensionEnum != null
                        && memberNumber.equals(sysDimensionEnum.getNumber())) {
                    continue;
                }
                // With a member filter, entries outside it are ignored; a null filter checks every
                // entry.
                if (members != null && !members.contains(memberNumber)) {
                    continue;
                }
                // 对体系中的数据进行对比，找出不一致的数据，并进行相关记录
                Member member = dimension.getMember(viewId, memberNumber);
                // A cube member missing from this view is an error only when no view of the
                // business model has it.
                if (member == null) {
                    // 处理在平台里不存在成员的情况, 从体系脚本上的同步过来的
                    if (!allMemNumSet.contains(memberNumber)) {
                        errMembers.add(memberNumber);
                    }
                    continue;
                }
                // 成员存储类型
                String storageType = (String) meta.get("storageType");
                MemberSourceEnum sourceEnum = MemberSourceEnum.getByIndex(member.getSource());
                // Leaves must not be 'dynamicCalc' or 'dynamicCalcAndStored'. Non-leaves must be
                // one of those two and must also match their aggregation factors, unless the
                // member's source is ANALYZE_VIEW.
                if (member.isLeaf()) {
                    // 叶子节点判断类型, 动态或动态存储不符合添加
                    if (org.apache.commons.lang3.StringUtils.equals(STORAGE_TYPE_CALC, storageType) ||
                            org.apache.commons.lang3.StringUtils.equals(STORAGE_AND_CALC, storageType)) {
                        errMembers.add(memberNumber);
                    }
                } else {
                    // 非叶子节点 非动态 / 非动态存储 不符合添加
                    if (StringUtils.notEquals(STORAGE_TYPE_CALC, storageType) && StringUtils.notEquals(STORAGE_AND_CALC, storageType)) {
                        errMembers.add(memberNumber);
                    }

                    // 汇总关系
                    List<Map<String, Object>> factors = (List<Map<String, Object>>) meta.get("factors");
                    // 分析视图成员不检查汇总关系
                    if (MemberSourceEnum.ANALYZE_VIEW == sourceEnum) {
                        continue;
                    }
                    // 如果汇总不符合, 加入错误
                    if (!checkFactors(factors, dimension, viewId, member)) {
                        errMembers.add(memberNumber);
                    }
                }
            }
            return errMembers;
        }
    }


    /**
     * 检查成员的汇总关系是否一致
     *
     * @return true 汇总关系一致  false 汇总关系不一致
     */
    private boolean checkFactors(List<Map<String, Object>> factors, @NotNull Dimension dimension, Long viewId,
                                 @NotNull Member member) {
        // factors is the cube's list of child maps with name and operator. effective maps each
        // platform child to its operator name, leaving out ANALYZE_VIEW and SKIP children; a child
        // with an unknown sign fails at once. Example: children A(add), B(skip), C(subtract) give
        // effective {A, C}; cube factors [A, C] with the same operators pass, while [A] alone
        // fails the size check.
        boolean check = true;
        if (factors != null) {

            // 去掉跳过符号 , 只比较实际的值
            // 体系节点汇总关系
            Map<String, String> effective = new HashMap<>(member.getChildren().size());
            for (Member _child : member.getChildren()) {
                AggOprtEnum oprtEnum = AggOprtEnum.getAggOprtEnumBySign(_child.getAggType());
                if (oprtEnum == null) {
                    return false;
                }

                // 分析视图成员不参与汇总
                if (MemberSourceEnum.ANALYZE_VIEW == MemberSourceEnum.getByIndex(_child.getSource())) {
                    continue;
                }
                if (oprtEnum != AggOprtEnum.SKIP) {
                    effective.put(_child.getNumber(), oprtEnum.getName());
                }
            }

            // 脚本节点汇总关系
            for (Map<String, Object> factor : factors) {
                // Each cube factor must resolve in the view and carry the same operator text as
                // its effective entry; a child that is skipped on the platform has no entry and
                // fails here.
                String childNumber = (String) factor.get("name");
                // 运算符号
                String operator = (String) factor.get("operator");
                // 子节点是否存在
                Member child = dimension.getMember(viewId, childNumber);
                if (child == null) {
                    return false;
                }

                String tmpOperator = effective.get(childNumber);
                if (!org.apache.commons.lang3.StringUtils.equals(tmpOperator, operator)) {
                    return false;
                }
            }

            // 验证脚本上的也必须是 所有实际都存在
            if (MapUtils.isNotEmpty(effective) && CollectionUtils.isNotEmpty(factors) && effective.size() != factors.size()) {
                // The size check runs only when both sides are non-empty, so an empty, non-null
                // factors list passes whatever the platform children are.
                return false;
            }

        } else {
            // 没有汇总关系 判断当前节点的子节点是否均跳过
            if (member.getChildren() != null && !member.getChildren().isEmpty()) {
                // Without cube factors, the member passes only when it has no children or every
                // child is SKIP; a child with an unknown sign also fails.
                for (Member _child : member.getChildren()) {
                    AggOprtEnum oprtEnum = AggOprtEnum.getAggOprtEnumBySign(_child.getAggType());
                    if (oprtEnum == null || oprtEnum != AggOprtEnum.SKIP) {
                        check = false;
                        break;
                    }
                }
            }
        }
        return check;
    }
}

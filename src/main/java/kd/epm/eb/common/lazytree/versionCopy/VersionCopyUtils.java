/*
 * Builds the trees and condition lists used when copying data between versions. buildTree turns an
 * entity member tree into VersionCopyTreeNode nodes, and each node carries the newest execution
 * record found on it or inherited from an ancestor. getMemberTree cuts a cloned entity tree down
 * to permitted members, relinks each one under its nearest permitted ancestor by long number, and
 * sorts siblings in the view's member order. getPageDimInfo and getDistinctPageList choose a
 * paging dimension and pack its members into pages by data count. buildVersionCopyConditionDtos
 * builds or reads the scheme's conditions, adds version and audit-trail entries, and writes the
 * result back to the scheme.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 执行计划的树工具类
 */
public class VersionCopyUtils {

    private static final Log log = LogFactory.getLog(VersionCopyUtils.class);

    /**
     * Returns null when the model id is empty, the business model id is 0, or the scheme or root
     * member is null. The two ids are only checked here and are not passed on. The recursion
     * starts with no parent and no inherited record.
     */
    public static VersionCopyTreeNode buildTree(Member rootMember, Long modelId, long businessModelId,
                                                DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap) {

        if (IDUtils.isEmptyLong(modelId) || businessModelId == 0L || versionCopyScheme == null || rootMember == null)
            return null;

        return createBgmdEntityTree(null, rootMember, versionCopyScheme, recordMap,null);
    }

    /**
     * Builds the node for one member, then its subtree. The record argument is the execution
     * record chosen for the nearest ancestor, or null at the root. The record chosen here becomes
     * the inherited record for every child.
     */
    private static VersionCopyTreeNode createBgmdEntityTree(VersionCopyTreeNode parent, Member member,
                                                            DynamicObject versionCopyScheme, Map<Long, List<DynamicObject>> recordMap,
                                                            DynamicObject record)
    {
        // 取当前实体中比继承记录更新的最新执行记录
        if(recordMap!=null) {
            // recordMap is keyed by entity id. Records listed under this id are still checked
            // against their own entity field below.
            List<DynamicObject> dynamicObjects = recordMap.get(member.getId());
            if (dynamicObjects != null) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Records whose entity field is not this member's id are ignored even when
                    // they sit under this id in the map.
                    if (dynamicObject.getLong("ent_entity.entity") == member.getId()) {
                        // A node inherits its parent's record and replaces it with the newest
                        // record of its own that is strictly newer; the chosen record is passed
                        // on to the node's children.
                        if (record == null || record.getDate("executetime").compareTo(dynamicObject.getDate("executetime")) < 0) {
                            record = dynamicObject;
                        }
                    }
                }
            }
        }
        // 创建当前实体节点
        VersionCopyTreeNode rootTree = new VersionCopyTreeNode(member.getId(),
                member.getName(), member.getNumber(), parent, null,
                versionCopyScheme, record);

        // 创建子节点
        rootTree.setChildren(createChildren(rootTree, member, versionCopyScheme, recordMap, record));
        // Children are attached before the node is returned. A leaf, or a member with no visible
        // children, gets a null child list.
        return rootTree;
    }

    /**
     * Returns null when the member has no children at all. Returns an empty list when it has
     * children but every one of them is disabled.
     */
    private static List<VersionCopyTreeNode> createChildren(VersionCopyTreeNode parent, Member parentMember,
                                                            DynamicObject versionCopyScheme,
                                                            Map<Long, List<DynamicObject>> recordMap,
                                                            DynamicObject record)
    {

        // 左树：视图非启用实体不显示
        if (CollectionUtils.isNotEmpty(parentMember.getChildren())) {
            // The list from getChildren(true) is checked again because it can be empty even when
            // the plain child list is not.
            List<Member> children = parentMember.getChildren(true);
            if (CollectionUtils.isNotEmpty(children)) {
                List<VersionCopyTreeNode> entityTrees = Lists.newArrayListWithExpectedSize(children.size());
                for (Member child : children) {
                    // 禁用节点不展示
                    if (!child.isDisable()) {
                        // Each child receives this node's chosen record as its inherited record,
                        // so a record set high in the tree applies to the whole branch until a
                        // descendant has a newer one.
                        entityTrees.add(createBgmdEntityTree(parent, child, versionCopyScheme, recordMap, record));
                    }
                }
                return entityTrees;
            }
        }
        return null;
    }

    /**
     * 根据权限获取树的信息
     * @param modelId
     * @param viewId
     * @return
     */
    public static Member  getMemberTree(Member rootMember, Long modelId, Long viewId, Set<Long> permMembIds) {
        // With no permitted ids no member can qualify, so the tree is not cloned or walked.
        if (CollectionUtils.isEmpty(permMembIds)) {
            return null;
        }
        // 在副本上重组，不改动模型缓存中的成员树
        rootMember = org.apache.commons.lang3.SerializationUtils.clone(rootMember);
        // Collects permitted members in depth-first pre-order. Each member is left with no
        // children once it has been collected.
        List<Member> list = new ArrayList<>(16);
        Stopwatch stepStopwatch = Stopwatch.createStarted();
        // Maps a long number to a permitted member that has children. getHasPermMember fills it,
        // and getParentMember reads it and adds to it, so it serves both steps as a lookup cache.
        Map<String, Member> parentMap = new HashMap<>(16);
        getHasPermMember(rootMember,list,permMembIds,parentMap);
        log.info("getMemberTree getHasPermMember cost:{} ms", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        // When the root is the only permitted member, getHasPermMember has already cleared its
        // children, so the root is returned as a bare node.
        if (list.size() == 1 && list.get(0).equals(rootMember)) {
            //只有根节点 不需要排序 不需要处理
            return rootMember;
        }
        //重新组装树
        rootMember.setChildren(null);
        stepStopwatch.reset().start();
        // Each collected member is hung under its nearest permitted ancestor. Members without one
        // go directly under the root. Example: if R and R!A!B are permitted but R!A is not, the
        // walk for B skips R!A and finds R. If R itself were not permitted, B would still end up
        // under R through the first branch.
        for (Member listMember : list) {
            Member parentMember = getParentMember(listMember,list,parentMap);
            // The root can appear in the list when it is permitted. It has no parent, and this
            // check keeps it from being added to its own children.
            if (parentMember  == null && !rootMember.equals(listMember)) { //没有父级
                if (rootMember.getChildren() == null) {
                    rootMember.setChildren(new ArrayList<>(list.size()));
                }
                rootMember.getChildren().add(listMember);
            } else {
                if (parentMember != null) {
                    if (parentMember.getChildren() == null) {
                        parentMember.setChildren(new ArrayList<>(list.size()));
                    }
                    parentMember.getChildren().add(listMember);
                }
            }
        }
        log.info("getMemberTree getParentMember cost:{}", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Reads the view's full entity member order. Its positions become the sort keys for every
        // level of the rebuilt tree.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Member> memberSort = modelCache
                .getMemberSort(SysDimensionEnum.Entity.getNumber(), viewId, SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        // Maps member number to position. If a number appears more than once, the last position
        // wins.
        Map<String,Integer> orgNumberSeqOfDeep = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(memberSort)) {
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                orgNumberSeqOfDeep.put(member.getNumber(), i);
            }
        }
        //排序
        stepStopwatch.reset().start();
        // Runs after all members are relinked, so the new parent links are what get sorted.
        sortMember(rootMember,orgNumberSeqOfDeep);
        log.info("getMemberTree sortMember cost:{}", stepStopwatch.elapsed(TimeUnit.MILLISECONDS));

        return rootMember;
    }

    /**
     * 根据深度排序
     * @param rootMember
     * @param orgNumberSeqOfDeep
     */
    private static void sortMember(Member rootMember,Map<String,Integer> orgNumberSeqOfDeep) {
        // A member with no children ends the recursion. Empty levels are not sorted.
        List<Member> children = rootMember.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return ;
        }
        for (Member child : children) {
            sortMember(child,orgNumberSeqOfDeep);
        }
        // Children are sorted bottom-up after their own subtrees, by each number's position in the
        // view's full entity order. For example, with sequence {A:0, B:1, C:2}, the children [C,
        // A, B] become [A, B, C]. Members without a position go last, in their current order.
        children.sort(Comparator.comparing((Member m) -> m.getNumber() == null ? null : orgNumberSeqOfDeep.get(m.getNumber()),
                Comparator.nullsLast(Comparator.naturalOrder())));
    }


    /**
     * Walks up the "!"-separated long number one segment at a time. For "R!A!B" it tries "R!A" and
     * then "R". It returns the first ancestor found in the cache or in the list. Hits from the
     * list are added to the cache. It returns null at the top level, where no "!" remains after
     * position 0.
     */
    private static Member getParentMember(Member member  ,List<Member> li, Map<String, Member> parentMap) {
        // An empty list cannot hold a parent. In getMemberTree the list is never empty at this
        // point.
        if (CollectionUtils.isEmpty(li)) {
            return null;
        }
        String[] split = member.getLongNumber().split("!");
        String longNumber = member.getLongNumber();
        for(int i = 0;i<split.length;i++) {
            int lastIndex = longNumber.lastIndexOf("!");
            // A long number with no "!", or one whose only "!" is at position 0, has no ancestor
            // segment left, so there is no parent.
            if(lastIndex < 1){
                return null;
            }
            longNumber = longNumber.substring(0,lastIndex);
            // The cache is checked before the linear scan of the list. Most parents with children
            // were already added by getHasPermMember, so the scan is mostly skipped.
            Member cachedParent = parentMap.get(longNumber);
            if (cachedParent != null) {
                return cachedParent;
            }
            for (Member listMember : li) {
                if (longNumber.equals(listMember.getLongNumber())) {
                    parentMap.put(listMember.getLongNumber(), listMember);
                    return listMember;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first walk of the cloned tree. A permitted member is added to the list, cached by long
     * number when it has children, and has its children visited and then cleared. A member without
     * permission is not added, but its children are still visited, so permitted members under it
     * are not lost.
     */
    private static void getHasPermMember(Member member, List<Member> members, Set<Long> permIds, Map<String, Member> parentMap) {
        boolean hasPerm = false;
        if (CollectionUtils.isNotEmpty(permIds)) {
            // 根据权限过滤
            hasPerm = permIds.contains(member.getId());
        }
        if (hasPerm) {
            members.add(member);
            if (!CollectionUtils.isEmpty(member.getChildren())) {
                parentMap.put(member.getLongNumber(), member);
                member.getChildren().stream().forEach(x -> getHasPermMember(x,members,permIds,parentMap));
            }
            // Children are cleared only after the recursion, so the whole subtree has been visited
            // first. This leaves only the links that getMemberTree rebuilds from permitted
            // members.
            member.setChildren(null);
        } else {
            if (!CollectionUtils.isEmpty(member.getChildren())) {
                member.getChildren().stream().forEach(x -> getHasPermMember(x,members,permIds,parentMap));
            }
        }
    }

    /**
     * When no view is given, takes the business model's entity view. If the business model has no
     * entity view, the view becomes 0. If it has no view map at all, the view stays as passed. The
     * root entity member is then read for that view.
     */
    public static Member getRootMember(Long modelId, long businessModelId, Long viewId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 获取指定的视图号
        if (viewId == null || viewId == 0L) {
            Map<String, Long> viewsByBusModel = modelCache.getViewsByBusModel(businessModelId);
            if (viewsByBusModel != null) {
                viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
            }
        }
        return modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), viewId);
    }

    /**
     * Numbers of the Version, AuditTrail and Metric dimensions.
     */
    private final static List<String> DEFAULT_FILTER_DIM = Arrays.asList(new String[]
            { SysDimensionEnum.Version.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber() });


    /**
     *
     * @param filterMap                 过滤条件
     * @param cubeNumber                cube号
     * @return
     */
    public static Pair<String, List<Pair<String, Long>>> getPageDimInfo(Map<String, Set<String>> filterMap,
                                                                        String cubeNumber, IModelCacheHelper modelCache) {
        // Tries dimensions in order: Entity first, then Account, then the rest in the map's
        // iteration order. It picks the first one in which no member's data count is above the
        // threshold. Example with a threshold of 1000000: an entity member with 1200000 rows rules
        // out Entity; if every Account member is at or below 1000000, Account is chosen and its
        // counts are returned.
        String pageDim = "";
        // Reassigned on each try, so the returned counts belong to the chosen dimension.
        List<Pair<String, Long>> distinctCountList = new ArrayList<>(1);
        // 配置数据量阈值
        Long dataCnt = getConfigDataCnt();
        // 优先按组织、科目分页，再取其余维度
        List<String> sortDims = new ArrayList<>(10);
        if (filterMap.containsKey(SysDimensionEnum.Entity.getNumber())) {
            sortDims.add(SysDimensionEnum.Entity.getNumber());
        }
        if (filterMap.containsKey(SysDimensionEnum.Account.getNumber())) {
            sortDims.add(SysDimensionEnum.Account.getNumber());
        }
        // Entity and Account are skipped here because they were already added in front.
        filterMap.forEach((k, v) -> {
            if (!StringUtils.equalsAny(k, SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber())) {
                sortDims.add(k);
            }
        });

        for (String dim : sortDims) {
            // 度量不作为分页
            if (SysDimensionEnum.Metric.getNumber().equals(dim)) {
                continue;
            }
            // 统计每个维度成员数据量
            distinctCountList = BgmdShrekDao.getInstance().distinctCount(modelCache.getModelobj(), cubeNumber, dim,
                    filterMap);
            // The comparison is strict, so a member whose count equals the threshold still allows
            // the dimension.
            if (!distinctCountList.stream().anyMatch(x -> x.getRight() > dataCnt)) {
                pageDim = dim;
                break;
            }
        }
        // Also blank when the filter has no dimensions or only the Metric dimension, because then
        // no dimension was tried.
        if (StringUtils.isBlank(pageDim)) {
            // 没有可分页的维度时抛出提示
            throw new KDBizException(
                    ResManager.loadResFormat("单成员数据量超过【%1】，请修改执行方案。", "VersionCopyExecutePlugin_28", "epm-eb-formplugin", dataCnt));
        }
        return Pair.of(pageDim, distinctCountList);
    }

    /**
     * Uses 1000000 by default. It reads the default value of the datacopybatchcnt field on
     * eb_global_param, with 1000000 as the fallback supplier. Any exception while reading or
     * converting the value is logged as a warning, and the default is kept.
     */
    public static Long getConfigDataCnt() {
        Long dataCnt = 1000000L;
        try {
            // 从全局参数读取数据量阈值
            Integer datacopybatchcnt = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "datacopybatchcnt",
                    () -> 1000000);
            dataCnt = datacopybatchcnt.longValue();
        } catch (Exception e) {
            log.warn(e);
        }
        return dataCnt;
    }

    /**
     * 根据每个成员的数据量 组装分页数据 目的：避免某些成员数量较大, 查询压力过大导致的超时
     * @param distinctCountList
     * @param pageSize
     * @return
     */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> distinctCountList, Long pageSize) {
        // Packs members into pages greedily, in input order. A page's first member is always
        // taken, even when its count alone is above pageSize. Later members join while the running
        // total stays strictly below pageSize. Example with pageSize 100 and counts a:60, b:30,
        // c:20, d:150: a gives 60, b gives 90, c would give 110 so it opens a new page at 20, and
        // d would give 170 so it opens another. The result is [[a,b],[c],[d]].
        List<List<String>> pageList = new ArrayList<>(10);
        List<String> page = new ArrayList<>(10);
        long currPageCnt = 0L;
        for (Pair<String, Long> row : distinctCountList) {
            // 当前页面无数据
            if (page.isEmpty()) {
                page.add(row.getLeft());
                currPageCnt += row.getRight();
                continue;
            }

            // The check is strict: a member that would bring the total to exactly pageSize starts
            // a new page.
            if (currPageCnt + row.getRight() < pageSize) {
                page.add(row.getLeft());
                currPageCnt += row.getRight();
            } else {
                // 放不下 就放到新页
                pageList.add(page);
                page = new ArrayList<>(10);
                page.add(row.getLeft());
                currPageCnt = row.getRight();
            }
        }
        // The open page is always added, so an empty input gives a list with one empty page.
        pageList.add(page);
        return pageList;
    }


    /**
     * 获取成员实体对象的名称
     *
     * @param condition
     * @return
     */
    public static String getMemberConditionName(Dimension dimension, Long viewId, MemberCondition condition) {
        // Returns "" when the dimension or condition is null. Otherwise it prefers the member's
        // current name in the cache for this view and falls back to the name stored in the
        // condition when the number is no longer found.
        String name = "";
        if (dimension == null || condition == null) {
            return name;
        }
        name = condition.getName();

        Member member = dimension.getMember(viewId, condition.getNumber());
        if (member != null) {
            name = member.getName();
        }
        return name;
    }

    public static List<VersionCopyConditionDto> buildVersionCopyConditionDtos(DynamicObject dynamicObject,
                                                                              IModelCacheHelper modelCacheHelper,
                                                                              String dimJson) {
        List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
        // 1.构建默认维度 2.构建普通维度 3.组装版本和审计次
        // Without saved JSON, conditions are built from the DataType and Period entries of the
        // scheme. Each dimension whose entry list is non-empty gives one NORMAL entry with view 0.
        // Members no longer found in the cache are skipped.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimJson)) {
            // Any default dimension other than DataType is read from the ent_period entry and its
            // period.id field.
            for (String dimNumber : CopyConstent.DEFAULT_DIM) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "ent_datatype" : "ent_period";
                String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "datatype.id" : "period.id";
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
                if (!dynamicObjectCollection.isEmpty()) {
                    VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                    versionCopyConditionDto.setDimId(dimension.getId());
                    versionCopyConditionDto.setViewId(0L);
                    versionCopyConditionDto.setDimNumber(dimNumber);
                    List<MemberCondition> conditions = new ArrayList<>(16);
                    for (DynamicObject object : dynamicObjectCollection) {
                        // Members are looked up by id with a null view.
                        Member member = modelCacheHelper.getMember(dimNumber, null, object.getLong(idKey));
                        if (member == null) {
                            continue;
                        }
                        conditions.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null, RangeEnum.ONLY.getIndStr()));
                    }
                    versionCopyConditionDto.setConditions(conditions);
                    versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
                    versionCopyConditionDtos.add(versionCopyConditionDto);
                }
            }
        }
        // 已有维度成员json时直接反序列化
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimJson)) {
            // The JSON branch and the built branch exclude each other, so the list holds either
            // the built entries or the deserialized ones, never both.
            List<VersionCopyConditionDto> dimJsonDtos = SerializationUtils.fromJsonStringToList(dimJson, VersionCopyConditionDto.class);
            if (CollectionUtils.isNotEmpty(dimJsonDtos)) {
                versionCopyConditionDtos.addAll(dimJsonDtos);
            }
        }
        // Version and audit-trail entries are added only when some condition exists. An empty list
        // gets neither, but it is still written back below.
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
            // 如果版本不在，需要补充源和目标版本
            if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.Version.getNumber()))) {
                setVersionToConditionList(dynamicObject, "tarversion", CopyConditionTypeEnum.TAR, versionCopyConditionDtos);
                setVersionToConditionList(dynamicObject, "srcversion", CopyConditionTypeEnum.SRC, versionCopyConditionDtos);
            }
            // 如果审计次不在，需要补充审计次
            if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.AuditTrail.getNumber()))) {
                setAuditTrailValue(dynamicObject, versionCopyConditionDtos);
            }
        }
        // 保存最新的组装后dto信息
        dynamicObject.set("dimmemberjson", SerializationUtils.toJsonString(versionCopyConditionDtos));
        return versionCopyConditionDtos;
    }

    public static void setVersionToConditionList(DynamicObject dynamicObject,
                                                 String versionField, CopyConditionTypeEnum type,
                                                 List<VersionCopyConditionDto> versionCopyConditionDtos) {
        // Adds nothing when the scheme has no value in the given version field. Otherwise it adds
        // one variation entry holding a single ONLY condition, with no dimension id or view set.
        DynamicObject versionObject = dynamicObject.getDynamicObject(versionField);
        if (versionObject == null) {
            return;
        }
        VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
        versionCopyConditionDto.setType(type.getCode());
        versionCopyConditionDto.setDimNumber(SysDimensionEnum.Version.getNumber());
        versionCopyConditionDto.setVariation(true);
        versionCopyConditionDto.getConditions().add(new MemberCondition(versionObject.getLong("id"), versionObject.getString("number"), versionObject.getString("name"), null, RangeEnum.ONLY.getIndStr()));
        versionCopyConditionDtos.add(versionCopyConditionDto);
    }

    public static void setPeriodAndDateTypeConditionList(DynamicObject dynamicObject,
                                                         List<VersionCopyConditionDto> versionCopyConditionDtos,
                                                         IModelCacheHelper modelCacheHelper) {
        // Presence is checked once, before the loop. All rows of a dimension go into one entry,
        // one ONLY condition a row, as buildVersionCopyConditionDtos builds them.
        if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.DataType.getNumber()))) {
            DynamicObjectCollection ent_datatype = dynamicObject.getDynamicObjectCollection("ent_datatype");
            if (!ent_datatype.isEmpty()) {
                VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
                versionCopyConditionDto.setDimNumber(SysDimensionEnum.DataType.getNumber());
                versionCopyConditionDto.setVariation(true);
                for (DynamicObject object : ent_datatype) {
                    // Rows are read through the referenced data-type object, not through an id
                    // field as in buildVersionCopyConditionDtos.
                    DynamicObject dataType = object.getDynamicObject(CopyConstent.DATATYPE);
                    versionCopyConditionDto.getConditions().add(new MemberCondition(dataType.getLong("id"), dataType.getString("number"), dataType.getString("name"), null, RangeEnum.ONLY.getIndStr()));
                }
                versionCopyConditionDtos.add(versionCopyConditionDto);
            }
        }
        // The period check uses the BudgetPeriod dimension number, and its rows are read from the
        // ent_period entry.
        if (!versionCopyConditionDtos.stream().anyMatch(x -> x.getDimNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber()))) {
            DynamicObjectCollection ent_periodtype = dynamicObject.getDynamicObjectCollection("ent_period");
            if (!ent_periodtype.isEmpty()) {
                VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
                versionCopyConditionDto.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                versionCopyConditionDto.setVariation(true);
                for (DynamicObject object : ent_periodtype) {
                    DynamicObject period = object.getDynamicObject("period");
                    versionCopyConditionDto.getConditions().add(new MemberCondition(period.getLong("id"), period.getString("number"), period.getString("name"), null, RangeEnum.ONLY.getIndStr()));
                }
                versionCopyConditionDtos.add(versionCopyConditionDto);
            }
        }
    }

    /**
     * The entry type is SRC when the entry name contains "src" and TAR otherwise. The row field is
     * the entry name without "ent_"; for example, "ent_srctrial" reads "srctrial". Rows whose
     * value is not an object are skipped. The entry is still added, possibly with no conditions,
     * whenever the collection has rows.
     */
    public static void setTextValue(DynamicObject dynamicObject, String entName, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entName);
        if (!dynamicObjectCollection.isEmpty()) {
            VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
            versionCopyConditionDto.setType(entName.contains("src") ? CopyConditionTypeEnum.SRC.getCode() : CopyConditionTypeEnum.TAR.getCode());
            versionCopyConditionDto.setDimNumber(SysDimensionEnum.AuditTrail.getNumber());
            versionCopyConditionDto.setVariation(true);
            for (DynamicObject row : dynamicObjectCollection) {
                String fieldName = entName.replace("ent_", "");
                Object o = row.get(fieldName);
                if (o instanceof DynamicObject) {
                    DynamicObject valueObject = (DynamicObject) o;
                    versionCopyConditionDto.getConditions().add(new MemberCondition(valueObject.getLong("id"), valueObject.getString("number"), valueObject.getString("name"), null, RangeEnum.ONLY.getIndStr()));
                }
            }
            versionCopyConditionDtos.add(versionCopyConditionDto);
        }
    }

    /**
     * Compares the source and target audit-trail id sets, ignoring order and duplicates. Example:
     * source {5} and target {5} give one NORMAL entry with variation false. Source {5} and target
     * {6} give a SRC entry and a TAR entry. Source {5} and an empty target give only the SRC
     * entry. When both sets are empty, nothing is added.
     */
    public static void setAuditTrailValue(DynamicObject dynamicObject, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        // 审计次ID
        DynamicObjectCollection srcTrialCollection = dynamicObject.getDynamicObjectCollection("ent_srctrial");
        DynamicObjectCollection tarTrialCollection = dynamicObject.getDynamicObjectCollection("ent_tartrial");
        Set<Long> srcIds = new HashSet<>();
        List<MemberCondition> srcConditions = new ArrayList<>();
        if (srcTrialCollection != null && !srcTrialCollection.isEmpty()) {
            for(DynamicObject obj : srcTrialCollection) {
                Object o = obj.get("srctrial");
                if (o instanceof DynamicObject){
                    DynamicObject dyn = (DynamicObject) o;
                    srcIds.add(dyn.getLong("id"));
                    srcConditions.add(new MemberCondition(dyn.getLong("id"), dyn.getString("number"), dyn.getString("name"), null, RangeEnum.ONLY.getIndStr()));
                }
            }
        }
        Set<Long> tarIds = new HashSet<>();
        List<MemberCondition> tarConditions = new ArrayList<>();
        if (tarTrialCollection != null && !tarTrialCollection.isEmpty()) {
            for(DynamicObject obj : tarTrialCollection) {
                Object o = obj.get("tartrial");
                if (o instanceof DynamicObject){
                    DynamicObject dyn = (DynamicObject) o;
                    tarIds.add(dyn.getLong("id"));
                    tarConditions.add(new MemberCondition(dyn.getLong("id"), dyn.getString("number"), dyn.getString("name"), null, RangeEnum.ONLY.getIndStr()));
                }
            }
        }
        if (srcIds.isEmpty() && tarIds.isEmpty()) {
            return;
        }
        if (srcIds.equals(tarIds)) {
            // 审计次没有变
            VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
            versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
            versionCopyConditionDto.setDimNumber(SysDimensionEnum.AuditTrail.getNumber());
            versionCopyConditionDto.setVariation(false);
            // The sets are equal, so the source conditions stand for both sides.
            versionCopyConditionDto.setConditions(srcConditions);
            versionCopyConditionDtos.add(versionCopyConditionDto);
        } else {
            // 审计次变化了
            if (!srcConditions.isEmpty()) {
                VersionCopyConditionDto srcDto = new VersionCopyConditionDto();
                srcDto.setType(CopyConditionTypeEnum.SRC.getCode());
                srcDto.setDimNumber(SysDimensionEnum.AuditTrail.getNumber());
                srcDto.setVariation(true);
                srcDto.setConditions(srcConditions);
                versionCopyConditionDtos.add(srcDto);
            }
            if (!tarConditions.isEmpty()) {
                VersionCopyConditionDto tarDto = new VersionCopyConditionDto();
                tarDto.setType(CopyConditionTypeEnum.TAR.getCode());
                tarDto.setDimNumber(SysDimensionEnum.AuditTrail.getNumber());
                tarDto.setVariation(true);
                tarDto.setConditions(tarConditions);
                versionCopyConditionDtos.add(tarDto);
            }
        }
    }

    /**
     * 获取方案唯一号
     *
     * @param versionCopyConditionDtos
     * @return
     */
    public static String getOnlyNumber(String dimNumber, List<VersionCopyConditionDto> versionCopyConditionDtos) {
        // Uses the first TAR entry and the first SRC entry for the dimension. Returns null when
        // either one is missing. Each entry is expected to hold at least one condition, because
        // only the first condition's number is used.
        Optional<VersionCopyConditionDto> tar = versionCopyConditionDtos.stream().
                filter(x -> x.getDimNumber().equals(dimNumber) && x.getType().equals(CopyConditionTypeEnum.TAR.getCode())).findFirst();
        Optional<VersionCopyConditionDto> src = versionCopyConditionDtos.stream().
                filter(x -> x.getDimNumber().equals(dimNumber) && x.getType().equals(CopyConditionTypeEnum.SRC.getCode())).findFirst();
        if (tar.isPresent() && src.isPresent()) {
            MemberCondition srcCondition = src.get().getConditions().get(0);
            MemberCondition tarCondition = tar.get().getConditions().get(0);
            StringBuilder startNumber = new StringBuilder(srcCondition.getNumber());
            startNumber.append("-copy-").append(tarCondition.getNumber()).append("-");
            StringBuilder filterValue = (new StringBuilder(startNumber)).append("%");
            // The like pattern ends in "%", so it also matches longer numbers that merely share
            // the prefix. The numeric check below filters those out.
            QFilter qFilter = new QFilter("schemenum", "like", filterValue.toString());
            String numberIndex = "001";
            // The next sequence follows the highest suffix among the schemes of this prefix. With
            // "A-copy-B-007" the highest, the next number is "A-copy-B-008". Numbers whose rest
            // after the prefix is not all digits (e.g. "A-copy-B-C-copy-D-001") are not counted.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_versioncopyscheme", "schemenum", qFilter.toArray());
            // 前缀已包含末尾的“-”，序号紧随其后
            int startIndex = startNumber.toString().length();
            int maxIndex = 0;
            for (DynamicObject row : query) {
                String suffix = row.getString("schemenum").substring(startIndex);
                if (StringUtils.isNumeric(suffix)) {
                    maxIndex = Math.max(maxIndex, Integer.parseInt(suffix));
                }
            }
            // With no numbered match the sequence stays "001".
            if (maxIndex > 0) {
                numberIndex = String.valueOf(maxIndex + 1);
            }
            StringBuilder midNumber = new StringBuilder();
            // Left-pads the sequence to three digits, so 8 becomes "008". Sequences of four or
            // more digits, such as 1000 after 999, get no padding.
            for (int i = 0; i < 3 - numberIndex.length(); i++) {
                midNumber.append(0);
            }
            midNumber.append(numberIndex);
            startNumber.append(midNumber);

            return startNumber.toString();
        }
        return null;
    }

    /**
     * Looks up each condition's member by number in the given dimension and view. Conditions whose
     * member is missing, or whose range value maps to no RangeEnum, add no name. An ONLY range
     * adds the plain member name. Any other range adds the member name followed by the range's
     * name.
     */
    public static void buildConditionName(IModelCacheHelper modelCacheHelper, Dimension dimension, List<MemberCondition> conditions,
                                          List<String> names, Long viewId) {
        for (MemberCondition condition : conditions) {

            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, condition.getNumber());
            if (member == null) {
                continue;
            }
            RangeEnum rangeByNumber = RangeEnum.getRangeByVal(condition.getRange());

            if (rangeByNumber != null) {
                names.add(member.getName() + (rangeByNumber == RangeEnum.ONLY ? "" : rangeByNumber.getName()));
            }
        }

    }

    /**
     * Writes one row for each entry whose dimension is found, starting at index. Entries with an
     * unknown dimension are skipped without using up a row. Each row gets the dimension id, the
     * entry's view and the member names joined by ";". The member field is left unset when no name
     * was built.
     */
    public static void buildNormalConditon(IModelCacheHelper modelCacheHelper,
                                           int index,
                                           List<VersionCopyConditionDto> copyConditionDtos,
                                           IDataModel dataModel) {
        for (VersionCopyConditionDto versionCopyConditionDto : copyConditionDtos) {
            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
            if (dimension == null) {
                continue;
            }
            dataModel.setValue("dim", dimension.getId(), index);
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
            List<String> names = new ArrayList<>(16);
            Long viewId = versionCopyConditionDto.getViewId();

            buildConditionName(modelCacheHelper, dimension, conditions, names, viewId);
            dataModel.setValue("dimview", viewId, index);
            if (CollectionUtils.isNotEmpty(names)) {
                dataModel.setValue("member", String.join(";", names), index);
            }
            // index is a local copy, so the caller does not see how many rows were written.
            index++;
        }
    }
}

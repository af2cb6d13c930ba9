/*
 * Computes and queries member permissions on model dimensions. It reads permission rows per user
 * or user group, expands each row's member or property reference over dimension member trees, and
 * works out which rows cover or override others. Results come back as PermCheckResult callbacks,
 * permission bytes on tree nodes, or per-view BitSets. Each DimMembPermType is tested against a
 * bit mask of the permission byte through hasPerm and setPermValue. Single-dimension rows are
 * merged member by member in parseSingleDimPermRecord; multi-dimension rows pass through
 * buildRefPermRecordOnRow, selAllDimMember, parseMemberDKRJ and parseDimMembGroup in that order.
 * Dimension sets are keyed by short-number strings such as !A!!B!, built in the model's
 * dimension-list order, and dimensions without view control fold all views into view 0.
 */
package kd.epm.eb.common.permission;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractDimension;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermCheckCallBackInfo;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RefRowRecord;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.AccountMemberTree;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.pojo.MemberDKRJContext;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDataContext;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermRowParseInfo;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.tree.model.DataPermTreeNode;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.EpmLogUtils;

/**
 * 单维度成员权限计算工具类
 *
 */
public class DimMembPermUtil {
    //数据权限最大值
    public final static byte dataPermVal = (byte) 3 << 2;

    /**
     * Log key passed to EpmLogUtils by checkMembersContains when the compared long numbers run out
     * before a differing character or separator is found.
     */
    public final static String DIM_MEMB_PERM_UTIL = "DIM_MEMB_PERM_UTIL";

    /**
     * Builds one dimension's member tree and stamps each node with the permission bits the user
     * holds on it for the types of permGroup. For the DATA group an empty business model and view
     * are first resolved to defaults. For other groups the views returned for viewId are passed as
     * this dimension's reference views. Returns null when no tree can be built, and only nodes
     * named in some permission row get a value written.
     */
    public static DimMembPermTreeNode getPermTree(Long userId, Long modelId, Long bizCtrlRangeId, String dimNum,
                                                  Long viewId, PermGroupEnum permGroup) {
        Map<String, Set<Long>> refViewIds = null;
        if (permGroup == PermGroupEnum.DATA) {
            // switchBizModelId must run first: when the model is not an EB model, switchViewId
            // uses the resolved business model id to pick the view.
            bizCtrlRangeId = switchBizModelId(bizCtrlRangeId, dimNum, modelId);
            viewId = switchViewId(modelId, bizCtrlRangeId, dimNum, viewId);
        } else {
            refViewIds = new HashMap<>(16);
            refViewIds.put(dimNum, DimensionViewServiceHelper.getViewsByViewId(viewId));
        }
        // A separate variable is needed because viewId is reassigned above, and the lambda below
        // may only capture effectively final locals.
        Long finalViewId = viewId;

        boolean isViewControl = isViewControl(modelId, dimNum);
        //1.获取树型结构
        DimMembPermTreeNode permTree = DimMembPermTreeUtil.buildPermTree(1,
                modelId, bizCtrlRangeId, dimNum, viewId, permGroup);
        if (permTree != null) {
            List<DimMembPermType> permTypes = DimMembPermType.getPermTypeListByGroup(permGroup);
            // Holds one merged byte per member id across all permission rows delivered to the
            // callback.
            Map<Long, Byte> permVal = new HashMap<>(16);
            DimMembPermHelper.readMemberPerm(
                    modelId,
                    bizCtrlRangeId,
                    Sets.newHashSet(dimNum),
                    refViewIds,
                    userId,
                    permTypes,
                    false,
                    false,
                    null,
                    null,
                    permInfo -> {
                        MemberItem memberItem = permInfo.getMemberGroup().get(dimNum);
                        if (memberItem != null) {
                            //权限维度是视图当前维度填的是成员时要过滤视图，如果填的是属性则放行
                            if (memberItem.isMember() && isViewControl) {
                                if(!IDUtils.equals(memberItem.getViewId(), finalViewId)){
                                    return;
                                }
                            }
                            // The first row for a member stores its value as is. Later rows only
                            // add the bits of the group's types that they grant, so a member
                            // granted one type by one row and another type by a second row ends
                            // with both bits.
                            Byte oldPermVal = permVal.get(memberItem.getMemberId());
                            if (oldPermVal == null) {
                                permVal.put(memberItem.getMemberId(), permInfo.getPermVal());
                            } else {
                                byte newPermVal = oldPermVal;
                                for (DimMembPermType permType : permTypes) {
                                    if (permType.hasPerm(permInfo.getPermVal())) {
                                        newPermVal = permType.setPermValue(newPermVal, true);
                                    }
                                }
                                permVal.put(memberItem.getMemberId(), newPermVal);
                            }
                        }
                    });
            // Values are written only to nodes that appeared in a row; every other node keeps the
            // permission the tree was built with.
            permTree.iterate(20, memberNode -> {
                Byte pVal = permVal.get(memberNode.getMembId());
                if (pVal != null) {
                    memberNode.setPerm(0, pVal.byteValue());
                }
            });
        }
        return permTree;
    }

    /**
     * Tests one type's bit. Example: allPermNum 0b0101 and a type whose getDivNum is 4 give 5 & 4
     * = 4, which is greater than 0, so the result is true.
     */
    public static boolean hasPerm(byte allPermNum, DimMembPermType permType) {
        return (allPermNum & permType.getDivNum()) > 0;
    }

    /**
     * Sets or clears one type's bit and returns the new byte; the caller must use the return
     * value. Example: clearing divNum 4 from 0b0101 gives 0b0101 & ~4 = 0b0001.
     */
    public static byte setPermValue(byte allPermNum, DimMembPermType permType, boolean hasPerm) {
        if (hasPerm) {
            allPermNum |= permType.getDivNum();
        } else {
            allPermNum &= ~permType.getDivNum();
        }
        return allPermNum;
    }

    /**
     * Deletes every permission dimension group row of the model whose short-number key appears in
     * dimShortNumStrs. The bill is saved only when at least one row was removed. Keys are rebuilt
     * in the model's dimension-list order, as getPermControlDimGroup builds them, so callers must
     * pass keys in that same form, for example !A!!B!.
     */
    public static void delPermCtrlDimGroup(Long modelId, Set<String> dimShortNumStrs){
        DynamicObject permDimGroupObj = BusinessDataServiceHelper.loadSingle("eb_permdimgroup", "entryentity.dimgroup", new QFilter("model", "=", modelId).toArray());
        if (permDimGroupObj != null){
            BooleanObj changed = new BooleanObj();
            List<Dimension> dimensionList = ModelCacheContext.getOrCreate(modelId).getDimensionList();
            permDimGroupObj.getDynamicObjectCollection("entryentity").removeIf(row -> {
                List<String> dimShortNums = new ArrayList<>(16);
                Set<Long> dimIds = new HashSet<>(16);
                row.getDynamicObjectCollection("dimgroup").forEach(dim -> {
                    Long dimId = dim.getLong("fbasedataid_id");
                    dimIds.add(dimId);
                });
                // Walking the model's dimension list instead of the row's entries fixes the order
                // of the short numbers, so the key does not depend on the order in which the
                // group's dimensions were entered. Ids unknown to the model are left out.
                dimensionList.forEach(dim -> {
                    if (dimIds.contains(dim.getId())){
                        dimShortNums.add(dim.getShortNumber());
                    }
                });
                boolean contains = dimShortNumStrs.contains(getDimShortNumsStr(dimShortNums, false));
                if (contains){
                    changed.mark(true);
                }
                return contains;
            });
            if (changed.marked()){
                SaveServiceHelper.save(new DynamicObject[]{permDimGroupObj});
            }
        }
    }

    /**
     * 获取多维度数据权限组
     * @param modelId 模型id
     * @return 数据
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId) {
        // Reads the model's cached permission dimension group bill and turns each entry row into a
        // PermDimGroup with its name, row id, member dimensions and short-number key. Dimensions
        // are added in model dimension-list order, and ids the model does not know are skipped. A
        // model without the bill yields an empty list.
        List<PermDimGroup> result = new ArrayList<>(10);
        DynamicObject permDimGroupObj = BusinessDataServiceHelper.loadSingleFromCache("eb_permdimgroup", new QFilter("model", "=", modelId).toArray());
        if (permDimGroupObj != null) {
            permDimGroupObj.getDynamicObjectCollection("entryentity").forEach(row -> {
                PermDimGroup permDimGroup = new PermDimGroup();
                permDimGroup.setName(row.getString("dimgroupname"));
                List<String> dimShortNums = new ArrayList<>(16);
                Set<Long> dimIds = new HashSet<>(16);
                row.getDynamicObjectCollection("dimgroup").forEach(dim -> {
                    dimIds.add(dim.getLong("fbasedataid_id"));
                });
                ModelCacheContext.getOrCreate(modelId).getDimensionList().forEach(dimension -> {
                    if (dimIds.contains(dimension.getId())) {
                        dimShortNums.add(dimension.getShortNumber());
                        permDimGroup.getDimGroup().add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                    }
                });
                permDimGroup.setId(row.getLong("id"));
                permDimGroup.setDimShortNumStr(getDimShortNumsStr(dimShortNums, false));
                result.add(permDimGroup);
            });
        }
        return result;
    }

    /**
     * Returns every short-number key affected by the given dimensions. With needSingleDim this
     * includes each dimension's own !X! key, plus the key of every multi-dimension group that
     * contains at least one of them. Nothing is returned when the dimension query yields null.
     * Example: ids of A and C, with a group of A and B, give !A!, !C! and !A!!B!.
     */
    public static Set<String> getRefDimShortNums(Collection<Long> dimensionIds, Long modelId, boolean needSingleDim) {
        Map<Object, DynamicObject> dimObjs = BusinessDataServiceHelper.loadFromCache("epm_dimension", "shortnumber",
                new QFilter("id", "in", dimensionIds).toArray());
        Set<String> result = new HashSet<>(16);
        if (dimObjs != null) {
            if (needSingleDim){
                dimObjs.values().forEach(obj -> {
                    result.add(DimMembPermUtil.getDimShortNumsStr(obj.getString("shortnumber")));
                });
            }

            List<PermDimGroup> permControlDimGroup = getPermControlDimGroup(modelId);
            if (permControlDimGroup.size() > 0) {
                // The argument is reused when it already is a Set, so the lookups below need no
                // copy.
                Set<Long> dimIds = dimensionIds instanceof Set ? (Set) dimensionIds : new HashSet<>(dimensionIds);
                for (PermDimGroup permDimGroup : permControlDimGroup) {
                    for (BasedataPojo dimPojo : permDimGroup.getDimGroup()) {
                        if (dimIds.contains(dimPojo.getId())) {
                            result.add(permDimGroup.getDimShortNumStr());
                            // One shared dimension is enough to include the group, so the search
                            // of that group stops at the first hit.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取影响涉及到的维度短编码组合，包括单维度以及多数据权限
     * @param dimensionIds 维度id
     * @param modelId 模型id
     * @return 维度短编码组合
     */
    public static Set<String> getRefDimShortNums(Collection<Long> dimensionIds, Long modelId) {
        return getRefDimShortNums(dimensionIds, modelId, true);
    }

    /**
     * Keeps only groups whose every dimension belongs to the business model; a group with one
     * dimension outside it is dropped. An empty or zero bizModelId leaves the list unfiltered.
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        List<PermDimGroup> result = getPermControlDimGroup(modelId);
        if (result.size() > 0 && IDUtils.isNotEmptyLong(bizModelId)) {
            Set<String> dimNums = ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId)
                    .stream().map(AbstractTree::getDimNum).collect(Collectors.toSet());
            result.removeIf(group -> {
                List<BasedataPojo> dimGroup = group.getDimGroup();
                for (BasedataPojo dim : dimGroup) {
                    if (!dimNums.contains(dim.getNumber())) {
                        return true;
                    }
                }
                return false;
            });
        }
        return result;
    }

    /**
     * Returns the dimensions under data-permission control. An empty model id returns an empty
     * list before any lookup. A configuration record with a blank value also yields an empty list.
     * A value such as A!B is split on '!', and numbers unknown to the model are skipped. With no
     * configuration record at all, the Entity dimension is returned alone.
     */
    public static List<Dimension> getPermControlDim(Long modelId) {

        ArrayList<Dimension> dimensions = new ArrayList<>(10);

        if (IDUtils.isEmptyLong(modelId)){
            return dimensions;
        }

        DynamicObject dynamicObject = EpmThreadLocalUtils.getPermControlDim(modelId);
        if (dynamicObject != null) {
            String permControlDim = dynamicObject.getString("permcontroldim");
            if (StringUtils.isBlank(permControlDim)) {
                return dimensions;
            }
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            String[] split = permControlDim.split("!");
            for (int i = 0; i < split.length; i++) {
                Dimension dimension = modelCache.getDimension(split[i]);
                if (dimension != null) {
                    dimensions.add(dimension);
                }
            }
        } else {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension("Entity");
            dimensions.add(dimension);
        }
        return dimensions;
    }

    /**
     * 当前是否需要检查维度数据权限
     * @param dimNum 维度编码
     * @param modelId 模型id
     * @return
     */
    public static boolean needCheckDataPerm(String dimNum, Long modelId) {

        return EpmThreadLocalUtils.needCheckDataPerm(dimNum, modelId);
    }

    /**
     * For one dimension, true when it is among the controlled dimensions from getPermControlDim.
     * For several, true when some permission group holds all of them, and the group may hold more.
     * Asking for Entity and Account matches a group of Entity, Account and Project, because
     * containsCount reaches 2, the set size. Duplicates collapse in the set. A null list gives
     * false.
     */
    public static boolean needCheckDataPerm(List<String> dimNums, Long modelId) {
        if (dimNums == null){
            return false;
        }
        if (dimNums.size() == 1){
            List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(modelId);
            String dimNum = dimNums.get(0);
            for (Dimension dimension : permControlDim) {
                if (dimension.getNumber().equals(dimNum)) {
                    return true;
                }
            }
        }else{
            List<PermDimGroup> controlDimGroup = getPermControlDimGroup(modelId);
            Set<String> dimNumsSet = new HashSet<>(dimNums);
            for (PermDimGroup dimGroup : controlDimGroup) {
                int containsCount = 0;
                for (BasedataPojo dimObj : dimGroup.getDimGroup()) {
                    if (dimNumsSet.contains(dimObj.getNumber())){
                        containsCount ++;
                    }
                }
                if (containsCount == dimNumsSet.size()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks membership in DimMembPermHelper.noCheckDimsOnManPerm; listed dimensions are exempt
     * from manager-permission checks.
     */
    public static boolean isNoManagerPermDim(String dimNum){
        //内置维度及场景等维度管理员不校验
        return DimMembPermHelper.noCheckDimsOnManPerm.contains(dimNum);
    }
    //业务模型id没传则获取业务模型第一个
    public static Long switchBizModelId(Long bizModelId, String dimensionNum, Long modelId){
        // Only a zero business model id is replaced, and bizModelId must be non-null since equals
        // is called on it. When isModelByNewEB holds, the default eb_businessmodel record is
        // taken. Otherwise, unless isModelByEB holds, the first business model that references the
        // dimension's default view is taken, with AuditTrail and ChangeType using view 0. In every
        // other case, or when nothing is found, 0 is returned.
        if(bizModelId.equals(0L)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Model modelObj = modelCacheHelper.getModelobj();
            if(modelObj.isModelByNewEB()){
                DynamicObject val = NewEbAppUtil.getDefaultObj("eb_businessmodel",modelId);
                if(val != null){
                    bizModelId = val.getLong("id");
                }
            }else if(!modelObj.isModelByEB()){
                Long defaultViewId;
                if(dimensionNum.equals(SysDimensionEnum.AuditTrail.getNumber()) || dimensionNum.equals(SysDimensionEnum.ChangeType.getNumber())){
                    defaultViewId = 0L;
                }else{
                    defaultViewId = modelCacheHelper.getDefaultViewIdOnDim(dimensionNum);
                }
                List<Long> bizModelIds = BusinessModelServiceHelper.getInstance()
                        .getRefBizModelIdsByViewId(defaultViewId, modelId);
                if(!bizModelIds.isEmpty()){
                    bizModelId = bizModelIds.get(0);
                }
            }
        }
        return bizModelId;
    }

    /**
     * 获取当前维度当前人可管理成员ids
     * @param modelId
     * @param dimensionNum
     * @return
     */
    @Deprecated
    public static Set<Long> getDimManagerHasPermMembIds(Long modelId, Long userId, String dimensionNum, boolean isVirtual) {
        return getDimManagerHasPermMembIds(modelId, userId, dimensionNum, null, isVirtual);
    }

    /**
     * Returns the member ids the user may manage in the dimension. It returns null when the user
     * has root permission on the model, which callers treat as no restriction. In virtual mode the
     * result holds the tree root plus the topmost permitted node of each branch, without their
     * descendants. Otherwise every node with MANAGER permission anywhere in the tree is collected.
     * A null tree gives an empty set.
     */
    public static Set<Long> getDimManagerHasPermMembIds(Long modelId, Long userId, String dimensionNum, Long viewId, boolean isVirtual) {
        Set<Long> hasPermMembIds = new HashSet<>();
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            //有根节点权限,直接设置成员范围为空,不做权限过滤
            return null;
        }

        DimMembPermTreeNode permTree = getPermTree(userId, modelId, 0L, dimensionNum, viewId, PermGroupEnum.MANAGER);
        if (permTree != null) {
            //判断是否启动虚拟权根节点
            if(isVirtual){
                hasPermMembIds.add(permTree.getMembId());
                getVirtualTreeMembIds(permTree, hasPermMembIds, DimMembPermType.MANAGER, isVirtual);
            }else{
                getMembPermInfo(permTree, DimMembPermType.MANAGER, hasPermMembIds, new HashSet<>());
            }

        }
        return hasPermMembIds;
    }

    /**
     * Filtering applies only to the Account dimension with a non-zero business model. It keeps
     * members whose dataset belongs to that business model, plus members whose parent id is 0. Any
     * other case returns the input list itself.
     */
    public static List<Member> delAccountMembByBusModel(List<Member> members, String dimNum, Long busModelId) {
        if (dimNum.equals(SysDimensionEnum.Account.getNumber()) && busModelId != null && !busModelId.equals(0L)) {
            List<Member> newMembs = new ArrayList<>(16);
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId);
            members.forEach(member -> {
                if (dataSetIds.contains(member.getDatasetId()) || member.getParentId().equals(0L)) {
                    newMembs.add(member);
                }
            });
            return newMembs;
        }
        return members;
    }

    @Deprecated
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long busModelId, Long userId, String dimensionNum) {
        return getMembTreeNodeWithDataPerm(modelId, busModelId, userId, dimensionNum, null);
    }
    /**
     * 获取带数据权限的树根节点
     * @param modelId
     * @param busModelId
     * @param userId
     * @param dimensionNum
     * @return
     */
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long busModelId, Long userId, String dimensionNum, Long viewId) {
        // Builds the DATA-group permission tree for the user. With root permission on the model,
        // or when the dimension needs no data-permission check, every node gets dataPermVal.
        // Otherwise nodes without READ are cut out and their children are reattached directly
        // under the root, so permitted descendants of a forbidden member stay reachable.
        boolean hasAllPerm = false;
        //获取当前成员在当前维度可管理成员
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId) || !needCheckDataPerm(dimensionNum, modelId)) {
            hasAllPerm = true;
        }
        DimMembPermTreeNode rootNode = getPermTree(userId, modelId, busModelId, dimensionNum, viewId, PermGroupEnum.DATA);
        if(rootNode == null){
            return rootNode;
        }
        if (hasAllPerm) {
            //有根节点权限,给所有节点数据权限
            rootNode.iterate(20, node -> node.setPerm(0, dataPermVal));
        } else {
            //切分树
            Queue<DimMembPermTreeNode> nodes = new LinkedList<>();
            // Breadth-first walk that starts below the root; the root itself is never tested or
            // removed. Example: root > A (no READ) > B (READ) becomes root > B, and B's subtree is
            // then visited from the queue as usual.
            nodes.addAll(rootNode.getChildren());
            while (!nodes.isEmpty()){
                DimMembPermTreeNode treeNode = nodes.poll();
                if (!treeNode.hasPerm(DimMembPermType.READ)) {
                    treeNode.getParent().removeChild(treeNode);
                    // Reattached children are still queued and tested, so a chain of forbidden
                    // members is lifted level by level until only permitted nodes hang below the
                    // root.
                    treeNode.getChildren().forEach(childNode -> {
                        rootNode.addChild(childNode);
                        nodes.add(childNode);
                    });
                }else{
                    treeNode.getChildren().forEach(childNode -> {
                        nodes.add(childNode);
                    });
                }
            }
        }
        return rootNode;
    }
 
    /**
     * Collects ids of descendant nodes that hold permType; the node passed in is not tested
     * itself. With isVitual a permitted child ends the descent on its branch, so only the topmost
     * permitted node per branch is kept. Without it the whole tree is searched.
     */
    private static void getVirtualTreeMembIds(DimMembPermTreeNode permTreeNode, Set<Long> membIds, DimMembPermType permType, boolean isVitual) {
        if(permTreeNode.getChildren() != null){
            for (DimMembPermTreeNode child : permTreeNode.getChilds()) {
                boolean hasPerm = false;
                if(child.hasPerm(permType)){
                    membIds.add(child.getMembId());
                    hasPerm = true;
                }
                //虚拟权限根节点时，已有权限的节点不再深入查询其下级
                if(isVitual && hasPerm){
                    continue;
                }
                getVirtualTreeMembIds(child, membIds, permType, isVitual);
            }
        } 
    } 

    /**
     * Depth-first pass that puts every node id, the starting node included, into exactly one of
     * the two sets according to permType.
     */
    private static void getMembPermInfo(DimMembPermTreeNode permTreeNode, DimMembPermType permType, Set<Long> hasPermMembIds, Set<Long> noPermMembIds) {
        boolean hasPerm = false;
        if(permTreeNode.hasPerm(permType)){
            hasPerm = true;
            hasPermMembIds.add(permTreeNode.getMembId());
        }
        if(!hasPerm){
            noPermMembIds.add(permTreeNode.getMembId());
        }
        if(permTreeNode.getChildren() != null){
            for (DimMembPermTreeNode childNode : permTreeNode.getChildren()) { 
                getMembPermInfo(childNode, permType, hasPermMembIds, noPermMembIds);                
            }
        }
    }
        
    /**
     * 根据权限结果将权限值填充进树结构中
     * @param membPermMap
     */
    public static void fillMembPermInfo(Map<Long, List<Integer>> membPermMap, Map<String, List<Integer>> sharedMembPermMap, DataPermTreeNode root, Long userId) {
        //获取父节点权限
        List<Integer> parentPerms = root.getPermNums(); 
        // Pushes permission numbers down from root to every descendant. A number and its negation
        // name the same type, the negative one recording a denial. A child keeps any type it
        // already lists in either sign and inherits the parent's number for the rest. Example:
        // parent [1, -2] with child entry [2] gives the child [2, 1]. Lists taken from membPermMap
        // are changed in place and their entries removed, so entries left afterwards matched no
        // visited node.
        List<Integer> childPerms = null;
        for (DataPermTreeNode childNode : root.getChilds()) {
            //存在共享成员记录时，排除共享节点
            if (!sharedMembPermMap.isEmpty() && childNode.isShareNode()) {
                continue;
            }
            //先从membPermMap中获取已设置的权限
            childPerms = membPermMap.get(childNode.getId());
            if (childPerms == null) { //没有的话初始化一个空的childPerms
                childPerms = new ArrayList<>();
            }
            //判断权限是否在childPerms中，若存在，保留childPerms权限；若不存在，继承父节点权限
            for (int permNum : parentPerms) {
                if (!childPerms.contains(-permNum) && !childPerms.contains(permNum)) {
                    //父节点不是共享节点且当前节点为当前用户创建时，直接授予该权限
                    if (userId != null && !root.isShareNode() && childNode.getDetailData().get("creator").equals(userId)) {
                        childPerms.add(permNum > 0 ? permNum : -permNum);
                    } else {
                        childPerms.add(permNum);
                    }
                }
            }
            //若为共享成员，记录其权限
            if(!sharedMembPermMap.isEmpty() && sharedMembPermMap.containsKey(childNode.getNumber())){
                sharedMembPermMap.put(childNode.getNumber(), childPerms);
            }
            childNode.setPermNums(childPerms);
            membPermMap.remove(childNode.getId());
            if (childNode.getChildren() != null) {
                fillMembPermInfo(membPermMap, sharedMembPermMap, childNode, userId);
            }
        }
    }

    /**
     * 填充管理范围树根节点权限
     * @param rootNodePerm
     * @param root
     */
    public static void setRootNodePermInfo(List<Integer> rootNodePerm, DataPermTreeNode root, List<DataPermTypeEnum> permTypes, Long userId) {
        // Completes the root's permission list. Duplicates are removed first. Then each type in
        // permTypes that is missing in both signs is added positively for the creator and
        // negatively for anyone else. A null list starts empty, and a null userId always counts as
        // not the creator.
        if(rootNodePerm == null){
            rootNodePerm = new ArrayList<>();
        }
        removeRepetitivePerm(rootNodePerm);
        for(DataPermTypeEnum type : permTypes){
             //判断权限是否在rootNodePerm中，若存在，保留rootNodePerm权限；若不存在，创建人有权限，其他人无权限
            if (!rootNodePerm.contains(type.getPermNum()) && !rootNodePerm.contains(-type.getPermNum())) {
                if (userId != null && root.getDetailData().get("creator").equals(userId)) {
                    rootNodePerm.add(type.getPermNum());
                } else {
                    rootNodePerm.add(-type.getPermNum());
                }
            }
        }
        root.setPermNums(rootNodePerm);
    }

    /**
     * Deduplicates in place while keeping first-seen order, so callers that hold the same list see
     * the change.
     */
    private static void removeRepetitivePerm(List<Integer> permNums) {
        if(permNums == null || permNums.isEmpty()){
            return;
        }
        List<Integer> collect = permNums.stream().distinct().collect(Collectors.toList());
        permNums.clear();
        permNums.addAll(collect);
    }

    /**
     * 获取当前用户ID
     * @return
     */
    public static long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * 是否跳过校验：模型管理员或该维度不需要检查数据权限时返回true
     * @param dimNum
     * @param modelId
     * @return
     */
    public static Boolean isPassCheckPerm(String dimNum, Long modelId){
        // True when the current user has root permission on the model or the dimension needs no
        // data-permission check.
        long userId = getUserId();
        Boolean isPass = false;
        Boolean isHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(userId,modelId);
        Boolean isNeedCheckDataPerm = DimMembPermUtil.needCheckDataPerm(dimNum,modelId);
        //判断是模型管理员及该维度不是要检查的数据维度即放行
        if(isHasRootPerm || !isNeedCheckDataPerm){
            isPass = true;
        }
        return isPass;
    }

    /**
     * 解析权限流水信息
     * @param dimShortNumStr 当前维度短编码集合
     * @param rowRecords 单用户流水有序
     * @param dimTrees 流水展示维度
     * @param memberPropCache 成员属性缓存
     * @param permTypes 要获取的权限类型
     * @param parseAllGroup 是否获取所有行
     * @param filterMemberIds 权限成员过滤，key为维度，value的key为视图id，不启用视图时为0，视图id集合中有成员id，没有的话不设置该过滤
     * @param memberGroupConsumer 成员权限行回调
     */
    public static void parsePermRecord(String dimShortNumStr,
                                       Map<Long, List<RowRecord>> rowRecords,
                                       List<MemberTree> dimTrees,
                                       MemberPropCache memberPropCache,
                                       List<DimMembPermType> permTypes,
                                       boolean parseAllGroup,
                                       Map<String, Map<Long, Set<Long>>> filterMemberIds,
                                       Consumer<PermCheckResult> memberGroupConsumer) {
        // A single dimension tree takes the per-member merge path. Two or more trees take the
        // combination path, which expands rows as Cartesian products. A null rowRecords returns
        // without any callback.
        if (rowRecords == null) {
            return;
        }
        boolean singleDim = dimTrees.size() == 1;
        if (singleDim){
            parseSingleDimPermRecord(dimShortNumStr, dimTrees.get(0), rowRecords, memberPropCache,
                    permTypes, parseAllGroup, filterMemberIds, memberGroupConsumer);
        }else{
            parseMulDimPermRecord(dimShortNumStr, rowRecords, dimTrees, memberPropCache,
                    permTypes, parseAllGroup, filterMemberIds, memberGroupConsumer);
        }
    }

    public static void parseMulDimPermRecord(String dimShortNumStr,
                                             Map<Long, List<RowRecord>> rowRecords,
                                             List<MemberTree> dimTrees,
                                             MemberPropCache memberPropCache,
                                             List<DimMembPermType> permTypes,
                                             boolean parseAllGroup,
                                             Map<String, Map<Long, Set<Long>>> filterMemberIds,
                                             Consumer<PermCheckResult> memberGroupConsumer) {

        if (rowRecords == null || rowRecords.isEmpty()
                || dimTrees == null || dimTrees.isEmpty()){
            return;
        }

        // All trees are taken to share one model, so the first tree's id decides which dimensions
        // are view-controlled.
        Long modelId = dimTrees.get(0).getModelId();

        Set<String> viewControls = EpmThreadLocalUtils.getViewControlDimensions(modelId);

        //以视图id组合做拆分，key为视图id组合字符串
        Map<String, Map<Long, List<RowRecord>>> splitRowRecords = new HashMap<>(16);

        // Reused buffer for each row's key. Per dimension it gets the view id, or 0 without view
        // control, followed by '#'. Example: a view-controlled first dimension in view 5 and a
        // plain second dimension give 5#0#.
        StringBuilder viewIdStr = new StringBuilder();

        for (Map.Entry<Long, List<RowRecord>> entry : rowRecords.entrySet()) {
            if (entry.getValue() == null){
                continue;
            }
            for (RowRecord rowRecord : entry.getValue()) {
                viewIdStr.setLength(0);
                List<MemberRecord> memberRecords = rowRecord.getMemberRecords();
                for (int i = 0; i < dimTrees.size(); i++) {
                    MemberTree dimTree = dimTrees.get(i);
                    MemberRecord memberRecord = memberRecords.get(i);
                    if (viewControls.contains(dimTree.getDimNum())){
                        viewIdStr.append(IDUtils.toLong(memberRecord.getViewId())).append("#");
                    }else{
                        viewIdStr.append("0").append("#");
                    }
                }
                // Rows are regrouped by key with their user kept and their relative order
                // preserved, so rows of different view combinations are never compared with each
                // other later.
                splitRowRecords.computeIfAbsent(viewIdStr.toString(), k -> new HashMap<>(16))
                        .computeIfAbsent(entry.getKey(), k -> new ArrayList<>(16)).add(rowRecord);
            }
        }

        // Each view combination is parsed on its own and reports through the same consumer.
        for (Map<Long, List<RowRecord>> viewRowRecords : splitRowRecords.values()) {
            parseMulDimPermRecordView(dimShortNumStr, viewRowRecords, dimTrees, memberPropCache,
                    permTypes, parseAllGroup, filterMemberIds, memberGroupConsumer);
        }
    }

    /**
     * 处理匹配到视图后的数据
     *
     * @param dimShortNumStr      当前维度短编码集合
     * @param rowRecords          单用户流水有序
     * @param dimTrees            流水展示维度
     * @param memberPropCache     成员属性缓存
     * @param permTypes           要获取的权限类型
     * @param parseAllGroup       是否获取所有行
     * @param filterMemberIds     权限成员过滤
     * @param memberGroupConsumer 成员权限行回调
     */
    public static void parseMulDimPermRecordView(String dimShortNumStr,
                                             Map<Long, List<RowRecord>> rowRecords,
                                             List<MemberTree> dimTrees,
                                             MemberPropCache memberPropCache,
                                             List<DimMembPermType> permTypes,
                                             boolean parseAllGroup,
                                             Map<String, Map<Long, Set<Long>>> filterMemberIds,
                                             Consumer<PermCheckResult> memberGroupConsumer) {
        // A combination is reported only when no earlier row already covers it with a permission.
        // Rows that grant none of the requested types are skipped before any expansion.
        PermDataContext permDataContext = new PermDataContext(
                dimShortNumStr,
                rowRecords,
                dimTrees,
                memberPropCache,
                permTypes,
                parseAllGroup);

        // Overlap links are built once for all rows before expansion. They are keyed by row id and
        // then by the other row's user. checkPreRowContains uses them to skip combinations that
        // earlier rows cover, and parseDimMembGroup uses them to apply overrides from later rows.
        Map<Long, Map<Long, List<RefRowRecord>>> allRefRowRecords = DimMembPermUtil.buildRefPermRecordOnRow(permDataContext);
        // descartesCount and allMember are reused for every row; selAllDimMember clears each
        // per-dimension list before filling it.
        Count descartesCount = new Count(1);
        List<List<PermMemberItem>> allMember = new ArrayList<>(dimTrees.size());

        for (Map.Entry<Long, List<RowRecord>> entry : rowRecords.entrySet()) {
            // rowRecordIndex is the position within the user's own list, which is what the source
            // and target indexes of RefRowRecord refer to.
            int rowRecordIndex = -1;
            for (RowRecord currentRowRecord : entry.getValue()) {
                rowRecordIndex++;
                List<MemberRecord> memberRecords = currentRowRecord.getMemberRecords();

                boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(currentRowRecord.getPermVal()); //判断是否包含下级数据权限
                boolean containNotDataPerm = permDataContext.isHasNotDataPermType()
                        && DimMembPermType.hasNotDataPerm(currentRowRecord.getPermVal()); //判断是否要包含下级权限

                descartesCount.setCount(1);
                int ignorePermTypeCount = 0; //判断该流水是否含有包含的权限类型，若不包含，则直接跳过，不进行笛卡尔积展开
                for (DimMembPermType permType : permTypes) {
                    if (!permType.hasPerm(currentRowRecord.getPermVal())) {
                        ignorePermTypeCount++;
                    }
                }
                if (ignorePermTypeCount == permTypes.size()) { //所有权限类型都不包含时直接跳过
                    continue;
                }

                //展开笛卡尔积
                if (selAllDimMember(memberRecords, dimTrees, containsChild,
                        containNotDataPerm, memberPropCache, descartesCount, allMember, null,filterMemberIds)) {
                    // descartesCount now holds the product of the candidate list sizes, which
                    // bounds parseMemberDKRJ. It is 0 when a filter emptied a list, and then
                    // nothing is enumerated.
                    Map<Long, List<RefRowRecord>> refRowRecords = allRefRowRecords.get(currentRowRecord.getRowId());
                    PermRowParseInfo rowParseInfo = new PermRowParseInfo(refRowRecords, entry.getKey(),
                            rowRecordIndex, currentRowRecord.getPermVal());
                    // The callback always returns true, so enumeration ends only when all
                    // combinations are visited or a removal empties a dimension.
                    parseMemberDKRJ(descartesCount.getCount(), dimTrees, allMember, memberContext -> {
                        if (!checkPreRowContains(permDataContext, rowParseInfo, memberContext.getGroupMembers())) {
                            parseDimMembGroup(permDataContext, rowParseInfo, memberContext, memberGroupConsumer);
                        }
                        return true;
                    });
                }
            }
        }
    }

    /**
     * 解析单维度权限记录
     * @param memberTree 权限维度成员树
     * @param rowRecords 流水记录
     * @param memberPropCache 成员属性缓存
     * */
    public static void parseSingleDimPermRecord(String dimShortNumStr,
                                                MemberTree memberTree,
                                                Map<Long, List<RowRecord>> rowRecords,
                                                MemberPropCache memberPropCache,
                                                List<DimMembPermType> permTypes,
                                                boolean parseAllGroup,
                                                Map<String, Map<Long, Set<Long>>> filterMemberIds,
                                                Consumer<PermCheckResult> memberGroupConsumer) {
        // Merges single-dimension rows member by member. Rows are first bucketed by view. For each
        // effective view, each user's rows are applied in order through selMemberPermVal, and
        // bucket results are combined by OR over the requested types. Users are then kept apart
        // (parseAllGroup) or ORed together by mergePermRecord before their results are pushed to
        // the consumer.
        String dimNum = memberTree.getDimNum();
        // Filter for this dimension, keyed by view id; null means no filtering.
        Map<Long, Set<Long>> membersFilter = filterMemberIds == null ? null : filterMemberIds.get(dimNum);
        int userCount = rowRecords.size();
        byte allPermVal = 0; //所有权限类型的权限值
        boolean hasGivePerm = false; //判断流水权限类型中是否包含赋权
        // hasGivePerm becomes true exactly when GIVE is among permTypes. It makes property rows
        // also report the property itself.
        for (DimMembPermType permType : permTypes) {
            allPermVal = permType.setPermValue(allPermVal, true);
            if (permType == DimMembPermType.GIVE) {
                hasGivePerm = true;
                break;
            }
        }
        boolean isViewControl = isViewControl(memberTree.getModelId(), dimNum);

        //权限涉及到的所有视图id
        Set<Long> allViewIds = new HashSet<>(16);

        Set<Long> allPropIds = new HashSet<>(16);

        for (Map.Entry<Long, List<RowRecord>> entry : rowRecords.entrySet()) {
            List<RowRecord> permRecordList = entry.getValue();
            for (RowRecord rowRecord : permRecordList) {
                // With a single tree the first member record of each row always belongs to this
                // dimension.
                MemberRecord memberRecord = rowRecord.getMemberRecords().get(0);
                if (memberRecord.isMember()) {
                    allViewIds.add(memberRecord.getViewId());
                }
            }
        }

        // Without view control, all rows are resolved in one view with id 0.
        if (!isViewControl) {
            //去掉视图控制，全部合并为一个0虚拟视图
            allViewIds.clear();
            allViewIds.add(0L);
        }

        // Three maps per view: member id to the view ids it was seen in, each user's
        // member-to-value map, and the value merged across users. All three are created up front
        // for every collected view id.
        Map<Long, Map<Long, Set<Long>>> viewAllMembersMap = new HashMap<>(16);
        Map<Long, List<Pair<Long, Map<Long, Byte>>>> viewAllUserPermValMap = new HashMap<>(16);
        Map<Long, Map<Long, Byte>> viewAllPermValMap = new HashMap<>(16);

        for (Long viewId : allViewIds) {
            viewAllMembersMap.put(viewId, new HashMap<>(16));
            viewAllUserPermValMap.put(viewId, new LinkedList<>());
            viewAllPermValMap.put(viewId, new HashMap<>(16));
        }

        //处理权限
        for (Map.Entry<Long, List<RowRecord>> entry : rowRecords.entrySet()) {

            Long uId = entry.getKey();
            List<RowRecord> permRecordList = entry.getValue();
            userCount--;

            //每次当前用户流水的所有viewRowRecord都是原始流水的copy
            Map<Long, List<RowRecord>> permRecordViewList = new HashMap<>(16);

            //如果不按视图拆分，留当前用户所有行，按视图拆分只要当前视图的所有行
            if (!isViewControl && memberTree.getRefViewIdSet() != null) {
                memberTree.getRefViewIdSet().forEach(viewId ->
                        permRecordViewList.put(viewId, new ArrayList<>(16)));
            }


            for (RowRecord rowRecord : permRecordList) {

                //成员组合第一元素为当前维度
                MemberRecord memberRecord = rowRecord.getMemberRecords().get(0);

                if (memberRecord.isMember()) {
                    //如果是成员，根据成员视图将成员按视图拆分,
                    Long viewId = memberRecord.getViewId();

                    // Each member row goes into the bucket of its own view.
                    permRecordViewList.computeIfAbsent(viewId, key -> new ArrayList<>(16)).add(rowRecord);
                    //如果不启动视图控制，如果流水中存在同名成员，将同名成员的流水也加到其他生成的视图下，如果有重复行也无所谓
                    if(!isViewControl){
                        // The copy takes the other view's id, so the member is looked up in that
                        // view. Duplicate rows do not change the result here.
                        permRecordViewList.forEach((_viewId, recordList) -> {
                            if (!IDUtils.equals(viewId, _viewId)
                                    && memberTree.getMember(memberRecord.getId(), _viewId) != null){
                                RowRecord copyRow = rowRecord.copy();
                                copyRow.getMemberRecords().get(0).setViewId(_viewId);
                                recordList.add(copyRow);
                            }
                        });
                    }

                } else {
                    //如果是属性，将属性数据行copy至各个视图下，因为属性永远是存在于相关视图下，影响所有视图
                    if (permRecordViewList.isEmpty()) { //空的放到虚拟视图下，视图id为0
                        // A property row seen before any bucket exists goes to view 0. Once
                        // buckets exist, each bucket gets its own copy, so the property applies in
                        // every view.
                        permRecordViewList.computeIfAbsent(0L, key -> new ArrayList<>()).add(rowRecord);
                    } else { //不为空时，进行流水copy
                        permRecordViewList.values().forEach(recordList -> {
                            recordList.add(rowRecord.copy());
                        });
                    }
                }
            }

            // With view control each bucket's view is evaluated separately. Without it, everything
            // is evaluated once as view 0, but rows are still read from every bucket.
            List<Long> viewIds = new ArrayList<>(16);
            if (isViewControl) {
                viewIds.addAll(permRecordViewList.keySet());
            } else {
                viewIds.add(0L);
            }

            //数据权限过滤处理
            for (Long _viewId : viewIds) {
                //每个视图存一份，否则合并权限值会有问题
                Map<Long, Set<Long>> allMembers = viewAllMembersMap.computeIfAbsent(_viewId, k -> new HashMap<>(16));
                Map<Long, Byte> memberAllPermVal = viewAllPermValMap.computeIfAbsent(_viewId, k -> new HashMap<>(16));
                List<Pair<Long, Map<Long, Byte>>> memberAllUserPermVal = viewAllUserPermValMap.computeIfAbsent(_viewId, k -> new LinkedList<>());

                //记录成员权限 key为成员id
                Map<Long, Byte> memberPermVal = new HashMap<>(16);

                //上一次生效的流水
                Map<String, Long> memberLast = null;
                if(!isViewControl){
                    //不启动视图控制，同名成员合并，如果一个成员在一条流水中出现多次，后面生效的成员可以覆盖之前的设置，
                    //如：100=N@全局，100=-N#增长1，100=N#增长1，最终100全局视图的成员权限为N
                    memberLast = new HashMap<>(16);
                }

                // Buckets are processed one after another, and each produces its own value map.
                // Rows inside a bucket are applied in order, so later rows overwrite earlier ones
                // under selMemberPermVal's rules.
                for (Map.Entry<Long, List<RowRecord>> permEntry : permRecordViewList.entrySet()) {

                    //记录当前视图下成员权限
                    Map<Long, Byte> viewMemberPermVal = new HashMap<>(16);

                    for (RowRecord rowRecord : permEntry.getValue()) {
                        MemberRecord memberRecord = rowRecord.getMemberRecords().get(0);

                        if (memberRecord.isMember()) {

                            //多个视图，若该条流水的视图id与当前循环的视图id,不同，则跳过
                            if (isViewControl && !IDUtils.equals(_viewId, memberRecord.getViewId())) {
                                continue;
                            }

                            //流水中是成员的情况
                            Member member = memberTree.getMember(memberRecord.getId(), memberRecord.getViewId());

                            // The lookup uses the row's own view id. When it finds no member, the
                            // value is still recorded for the id but reaches no children.
                            selMemberPermVal(rowRecord.getPermVal(), permTypes, memberRecord.getId(), member, viewMemberPermVal,
                                    allMembers, memberLast);
                        } else {

                            // Without a property cache, property rows are ignored entirely.
                            if (memberPropCache != null) {

                                //流水中是属性的情况
                                Set<String> refMemberNums = memberPropCache
                                        .getRefMemberNums(dimNum, memberRecord.getId());
                                if (refMemberNums != null) {
                                    for (String memberNum : refMemberNums) {
                                        // With view control and reference views present, the
                                        // property applies to the same-numbered member in every
                                        // reference view; otherwise the member is looked up by
                                        // number alone.
                                        if (isViewControl && memberTree.getRefViewIdSet() != null
                                                && !memberTree.getRefViewIdSet().isEmpty()) {
                                            for (Long viewId : memberTree.getRefViewIdSet()) {
                                                Member member = memberTree.getMember(memberNum, viewId);
                                                if (member != null) {
                                                    selMemberPermVal(rowRecord.getPermVal(), permTypes, member.getId(), member, viewMemberPermVal,
                                                            allMembers, memberLast);
                                                }
                                            }
                                        } else {
                                            Member member = memberTree.getMember(memberNum);
                                            if (member != null) {
                                                selMemberPermVal(rowRecord.getPermVal(), permTypes, member.getId(), member, viewMemberPermVal,
                                                        allMembers, memberLast);
                                            }
                                        }
                                    }
                                }
                                //如果存在赋权权限，直接取一份属性本身
                                if (hasGivePerm) {
                                    // The property id itself is stored like a member with no
                                    // children and kept in allPropIds, so pushMemberPermRecord can
                                    // report it.
                                    selMemberPermVal(rowRecord.getPermVal(), permTypes, memberRecord.getId(), null,
                                            viewMemberPermVal, allMembers, memberLast);
                                    allPropIds.add(memberRecord.getId());
                                }
                            }
                        }
                    }

                    //合并当前视图下的成员权限
                    viewMemberPermVal.forEach((memberId, permVal) -> {
                        // Adds only the bits of requested types that the bucket grants; nothing is
                        // cleared here. Example: 0b0001 so far and a bucket value of 0b0100 give
                        // 0b0101.
                        byte _permVal = memberPermVal.getOrDefault(memberId, (byte) 0);
                        for (DimMembPermType permType : permTypes) {
                            if (!permType.hasPerm(_permVal) && permType.hasPerm(permVal)) {
                                _permVal = permType.setPermValue(_permVal, true);
                            }
                        }
                        memberPermVal.put(memberId, _permVal);
                    });
                }


                // parseAllGroup keeps each user's map apart, and a user with an empty map is not
                // kept.
                if (parseAllGroup) {
                    if (memberPermVal.size() > 0) {
                        //保留所有用户权限
                        memberAllUserPermVal.add(new Pair<>(uId, memberPermVal));
                    }

                } else {
                    //合并所有用户权限
                    mergePermRecord(memberPermVal, memberAllPermVal, membersFilter, isViewControl);
                }
            }
        }

        // Results are pushed per view, so one member id can be pushed once for each view it was
        // seen in.
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : viewAllMembersMap.entrySet()) {

            Long viewId = entry.getKey();
            Map<Long, Set<Long>> allMembers = entry.getValue();
            List<Pair<Long, Map<Long, Byte>>> memberAllUserPermVal = viewAllUserPermValMap.get(viewId); //目前此数据还是按原用户分组的数据
            Map<Long, Byte> memberAllPermVal = viewAllPermValMap.get(viewId);


            if (parseAllGroup) {
                if (memberAllUserPermVal.size() > 0) {
                    pushMemberPermRecord(allMembers, allPropIds, memberAllUserPermVal, membersFilter, memberTree, dimNum, dimShortNumStr,
                            isViewControl, memberGroupConsumer);
                }
            } else {
                if (memberAllPermVal.size() > 0) {
                    //合并后的权限统一记在第一个用户下
                    List<Pair<Long, Map<Long, Byte>>> resultPermVal = new LinkedList<>();
                    resultPermVal.add(new Pair<>(rowRecords.keySet().iterator().next(), memberAllPermVal));
                    pushMemberPermRecord(allMembers, allPropIds, resultPermVal, membersFilter, memberTree, dimNum, dimShortNumStr,
                            isViewControl, memberGroupConsumer);
                }
            }
        }
    }

    /**
     * 将成员权限按过滤条件合并到memberAllPermVal中
     * @param memberPermVal
     * @param memberAllPermVal
     * @param membersFilter
     */
    private static void mergePermRecord(Map<Long, Byte> memberPermVal, Map<Long, Byte> memberAllPermVal, Map<Long, Set<Long>> membersFilter, boolean isViewControl) {
        // ORs each user's value into the running total for members that pass the filter, where an
        // id found under any view passes. Zero values are skipped, so they create no entry.
        // Example: user A with 0b0100 and user B with 0b0001 on one member give 0b0101.
        for (Map.Entry<Long, Byte> permValEntry : memberPermVal.entrySet()) {
            Long memberId  = permValEntry.getKey();
            byte permVal = permValEntry.getValue();

            boolean isMatch = membersFilter == null;
            if (membersFilter != null) {
                for (Set<Long> memberIds : membersFilter.values()) {
                    if (memberIds.contains(memberId)) {
                        isMatch = true;
                        break;
                    }
                }
            }
            if (isMatch && permVal != 0) {
                byte prePermVal = memberAllPermVal.getOrDefault(memberId, (byte) 0);
                permVal = (byte) (permVal | prePermVal);
                memberAllPermVal.put(memberId, permVal);
            }
        }
    }

    /**
     * 推送成员及属性的权限行
     * @param allMembers
     * @param allPropIds
     * @param memberAllUserPermVal
     * @param membersFilter
     * @param memberTree
     * @param dimNum
     * @param dimShortNumStr
     * @param memberGroupConsumer
     */
    public static void pushMemberPermRecord(Map<Long, Set<Long>> allMembers, Set<Long> allPropIds, List<Pair<Long, Map<Long, Byte>>> memberAllUserPermVal, Map<Long, Set<Long>> membersFilter, MemberTree memberTree,
                                            String dimNum, String dimShortNumStr, boolean isViewControl, Consumer<PermCheckResult> memberGroupConsumer) {

        // One small map is reused for every pushed record; the single-record overload clears and
        // refills it each time.
        Map<String, MemberItem> memberMap = new HashMap<>(1);

        //按过滤条件推送成员权限
        for (Map.Entry<Long, Set<Long>> memberEntry : allMembers.entrySet()) {
            // Each member id is tried in every view it was recorded for. A null view id comes from
            // a member whose tree is not a view.
            for (Long viewId : memberEntry.getValue()) {
                if (!isMatchMember(isViewControl, membersFilter, viewId, memberEntry.getKey())){
                    continue;
                }
                Member member = memberTree.getMember(memberEntry.getKey(), viewId);
                if (member != null) {
                    for (Pair<Long, Map<Long, Byte>> permValMap : memberAllUserPermVal) {
                        Byte permVal = permValMap.getValue().get(member.getId());
                        if (permVal != null) {
                            pushMemberPermRecord(memberMap, memberTree, dimNum, dimShortNumStr, permValMap.getKey(), member.getId(), member, permVal.byteValue(), memberGroupConsumer);
                        }
                    }
                }
            }
        }

        // Property ids are pushed after members. They match a filter entry under any view, and
        // they are passed with a null Member, so the single-record overload looks them up by id.
        for (Long propId : allPropIds) {
            if (!isMatchProp(membersFilter, propId)){
                continue;
            }
            for (Pair<Long, Map<Long, Byte>> permValMap : memberAllUserPermVal) {
                Byte permVal = permValMap.getValue().get(propId);
                if (permVal != null) {
                    pushMemberPermRecord(memberMap, memberTree, dimNum, dimShortNumStr, permValMap.getKey(), propId, null, permVal.byteValue(), memberGroupConsumer);
                }
            }
        }
    }

    /**
     * Without a filter everything matches. With view control the member must appear in the filter
     * set of exactly this view; otherwise any view's set will do.
     */
    private static boolean isMatchMember(boolean isViewControl, Map<Long, Set<Long>> membersFilter, Long viewId, Long memberId) {
        if (membersFilter == null){
            return true;
        }
        if (isViewControl) {
            return membersFilter.containsKey(viewId) && membersFilter.get(viewId).contains(memberId);
        } else {
            for (Map.Entry<Long, Set<Long>> entry : membersFilter.entrySet()) {
                if (entry.getValue().contains(memberId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Properties carry no view, so an id found in any view's filter set matches.
     */
    private static boolean isMatchProp(Map<Long, Set<Long>> membersFilter, Long propId) {
        if (membersFilter == null){
            return true;
        }
        for (Map.Entry<Long, Set<Long>> entry : membersFilter.entrySet()) {
            if (entry.getValue().contains(propId)){
                return true;
            }
        }
        return false;
    }

    /**
     * 推送权限行
     *
     * @param memberMap           当前权限组可复用成员集合
     * @param memberTree          成员树
     * @param dimNum              当前维度
     * @param dimShortNumStr      权限维度短编码字符串
     * @param uId                 用户或用户组id
     * @param memberId            成员或属性id
     * @param member              成员对象，为null时按memberId获取
     * @param permVal             权限值
     * @param memberGroupConsumer 回调行
     */
    public static void pushMemberPermRecord(Map<String, MemberItem> memberMap, MemberTree memberTree, String dimNum,
                                            String dimShortNumStr, Long uId, Long memberId, Member member, byte permVal,
                                            Consumer<PermCheckResult> memberGroupConsumer) {
        // A zero value produces no callback. A resolved member becomes an item with its global
        // sequence, plus its view id when the member sits in a view. An id that does not resolve
        // becomes a property item with sequence 0.
        if (permVal != 0) {
            memberMap.clear();
            if (member == null) {
                member = memberTree.getMember(memberId);
            }
            if (member != null) {
                Long viewId = member.getViewOrDim() instanceof AbstractView ? member.getViewOrDim().getId() : null;
                memberMap.put(dimNum, new MemberItem(true, member.getId(), viewId, member.getGlobalSeq()));
            } else {
                memberMap.put(dimNum, new MemberItem(false, memberId, null, 0));
            }

            memberGroupConsumer.accept(new PermCheckResult(permVal, uId, memberMap, dimShortNumStr));
        }
    }

    /**
     * 填充成员权限值
     *
     * @param permVal          行权限值
     * @param permTypes        需要计算的权限类型
     * @param memberId         当前行成员
     * @param member           当前成员对象，属性时为null
     * @param memberPermValMap 成员权限值记录map,key为成员id
     * @param allMembers       所有成员id
     * @param memberLast       成员各权限类型上一次生效的成员，为null时不记录
     */
    public static void selMemberPermVal(byte permVal,
                                        List<DimMembPermType> permTypes,
                                        Long memberId, Member member,
                                        Map<Long, Byte> memberPermValMap,
                                        Map<Long, Set<Long>> allMembers,
                                        Map<String, Long> memberLast) {
        // Applies one row's value for every requested type to memberId and, when allowed, to all
        // its descendants. A non-data type is only ever granted: a row lacking it is skipped for
        // that type. Data types can grant or deny. They reach descendants only when the row also
        // has DATAPERMEXTENDS, while a granted non-data type always reaches descendants.
        for (DimMembPermType permType : permTypes) {
            boolean hasPerm = permType.hasPerm(permVal);

            //非数据权限如果没权限直接忽略掉后面流程
            if (!permType.isDataPerm()) {
                if (!hasPerm) {
                    continue;
                }
            }

            //处理成员下的所有子成员
            if (member != null) {
                AbstractTree tree = member.getViewOrDim();
                Long viewId = tree instanceof AbstractView ? tree.getId() : null;
                // allMembers records the member's view, null outside views, so
                // pushMemberPermRecord later knows where to look the member up.
                allMembers.computeIfAbsent(memberId, f -> new HashSet<>(3)).add(viewId);
                if (!permType.isDataPerm() || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal)) {
                    member.iterateNoRoot(child -> {
                        byte childPermVal = memberPermValMap.getOrDefault(child.getId(), (byte) 0);

                        // memberLast is keyed by child id, '_' and type index, and holds the
                        // member whose row last wrote that cell. A row from a different member
                        // overrides the cell and becomes the last writer. A repeated row from the
                        // same member can only grant. So if parent P denies and then grants, a
                        // further denial from P leaves the child granted, while a later row from
                        // the child itself would override it.
                        Long lastMemberId = memberLast == null ? null : memberLast.get(child.getId() + "_" + permType.getIndex());
                        boolean needupdate = true;
                        if (IDUtils.equals(memberId, lastMemberId)) {
                            //如果当前成员与上一次生效的相同，则当前成员权限直接生效；否则，需要保留权限否定结果
                            needupdate = hasPerm;
                        } else if(memberLast != null){
                                //直接替换
                                memberLast.put(child.getId() + "_" + permType.getIndex(), memberId);
                        }
                        if (needupdate){
                            childPermVal = permType.setPermValue(childPermVal, hasPerm);
                        }
                        memberPermValMap.put(child.getId(), childPermVal);
                        //将所有成员添加进集合中
                        allMembers.computeIfAbsent(child.getId(), f -> new HashSet<>(3)).add(viewId);
                    });
                }
            }

            // The member's own cell follows the same last-writer rule under the key member id, '_'
            // and type index. After the first row, the last writer of that key is always the
            // member itself.
            byte _permVal = memberPermValMap.getOrDefault(memberId, (byte) 0);
            Long lastMemberId = memberLast == null ? null : memberLast.get(memberId + "_" + permType.getIndex());
            boolean needupdate = true;
            if (IDUtils.equals(memberId, lastMemberId)) {
                //如果当前成员与上一次生效的相同，则当前成员权限直接生效；否则，需要保留权限否定结果，直接替换即可
                needupdate = hasPerm;
            }else if (memberLast != null) {
                memberLast.put(memberId + "_" + permType.getIndex(), memberId);
            }
            if (needupdate){
                _permVal = permType.setPermValue(_permVal, hasPerm);
            }
            memberPermValMap.put(memberId, _permVal);
        }
    }

    /**
     * 获取单维度权限信息
     *
     * @param modelId    模型id
     * @param bizModelId 业务模型id
     * @param dimNum     需要判断权限的维度
     * @param refUserId  要判断的用户
     * @param permTypes  权限类型集合
     * @param refGroup   是否每个用户都判断
     * @return
     */
    public static Map<Long, List<Map<Long, SinglePermInfo>>> parseSingleDimPermBat(
            Long modelId, Long bizModelId, String dimNum, List<Long> refUserId,
            List<DimMembPermType> permTypes, boolean refGroup) {
        // Reads the listed users' permission rows for one dimension, taking the permission group
        // from the first type. Results are collected per user or group through
        // getSingleDimPermConsumer. permTypes must not be empty.
        List<String> dimNums = Collections.singletonList(dimNum);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long, List<RowRecord>>> allPermRecord = MembPermRecordUtil.getUsersPermRowRecords(
                modelCacheHelper, bizModelId, dimNums, refUserId, permTypes.get(0).getPermGroup(), refGroup, true, false);
        Map<Long, List<Map<Long, SinglePermInfo>>> result = new HashMap<>(16);
        DimMembPermHelper.readMemberPerm(modelId, bizModelId, Collections.singleton(dimNum),
                0L, permTypes, true, false, allPermRecord,
                getSingleDimPermConsumer(modelId, dimNum, result, permTypes));
        return result;
    }

    /**
     * 判断当前维度是否是视图控制维度
     */
    public static boolean isViewControl(Long modelId, String dimNum){
        return EpmThreadLocalUtils.getViewControlDimensions(modelId).contains(dimNum);
    }

    /**
     * Returns a consumer that fills result, keyed by the reporting user or group, with one map per
     * requested type in permTypes order; each map goes from view id to a SinglePermInfo. A member
     * grant sets the member's global-sequence bit in that view's BitSet, and a property grant adds
     * the property id. When all requested types are held on the member, from this record or from
     * bits set by earlier records, the record gets a PermCheckCallBackInfo built from dimNum.
     * parseDimMembGroup reads such info to drop members from further combinations.
     */
    public static Consumer<PermCheckResult> getSingleDimPermConsumer(Long modelId, String dimNum,
                                                                     Map<Long, List<Map<Long, SinglePermInfo>>> result,
                                                                     List<DimMembPermType> permTypes){
        return permInfo -> {
            boolean isViewControl = isViewControl(modelId, dimNum);
            MemberItem memberItem = permInfo.getMemberGroup().get(dimNum);
            if (memberItem != null) {
                Long refUserGroup = permInfo.getRefUserGroup();
                List<Map<Long, SinglePermInfo>> singlePermInfo =
                        result.computeIfAbsent(refUserGroup, uid -> initSinglePermList(permTypes));
                int index = 0;
                int permCount = 0;
                for (Map<Long, SinglePermInfo> pInfo : singlePermInfo) {
                    DimMembPermType permType = permTypes.get(index);
                    if (permType.hasPerm(permInfo.getPermVal())) {
                        if (memberItem.isMember()) {
                            // Without view control every member is filed under view 0.
                            Long viewId = getViewId(isViewControl, memberItem);
                            getSinglePermInfo(pInfo, viewId, permType).getMemberPermVal().set(memberItem.getSeq(), true);
                        } else {
                            Long viewId = getViewId(isViewControl, memberItem);
                            getSinglePermInfo(pInfo, viewId, permType).addPermPropId(memberItem.getMemberId());
                        }
                        permCount++;
                    } else if (memberItem.isMember()){
                        Long viewId = getViewId(isViewControl, memberItem);
                        if (getSinglePermInfo(pInfo, viewId, permType).getMemberPermVal().get(memberItem.getSeq())){
                            permCount++;
                        }
                    }
                    index ++;
                }
                if (permCount == permTypes.size()) {
                    permInfo.setCallBackInfo(new PermCheckCallBackInfo(dimNum));
                }
            }
        };
    }

    /**
     * A null item, or a dimension without view control, maps to view 0; the item's view id goes
     * through IDUtils.toLong.
     */
    public static Long getViewId(boolean isViewControl, MemberItem memberItem){
        if (memberItem == null){
            return 0L;
        }
        return getViewId(isViewControl, IDUtils.toLong(memberItem.getViewId()));
    }

    public static Long getViewId(boolean isViewControl, Long viewId){
        return isViewControl ? IDUtils.toLong(viewId) : 0L;
    }

    /**
     * Returns a member's view only for a view-controlled dimension whose member really sits in a
     * view. Properties, dimension-level members and null items give 0.
     */
    public static Long getViewId(Long modelId, String dimNumber, PermMemberItem memberItem){
        if (isViewControl(modelId, dimNumber)  && memberItem != null && memberItem.isMember() &&
                memberItem.getMember().getViewOrDim() instanceof AbstractView){
            return memberItem.getMember().getViewOrDim().getId();
        }
        return 0L;
    }

    /**
     * Creates the view's entry on first use with a type-specific SinglePermInfo; a null map gives
     * null.
     */
    private static SinglePermInfo getSinglePermInfo(Map<Long, SinglePermInfo> pInfo, Long viewId, DimMembPermType permType){
        if (pInfo == null){
            return null;
        }
        SinglePermInfo singlePermInfo = pInfo.get(viewId);
        if (singlePermInfo == null){
            singlePermInfo = initSinglePerm(permType);
            pInfo.put(viewId, singlePermInfo);
        }
        return singlePermInfo;
    }

    /**
     * @param permTypes
     * @return 每个权限类型下各个视图的权限数据
     */
    private static List<Map<Long, SinglePermInfo>> initSinglePermList(List<DimMembPermType> permTypes) {
        // One empty map per type, in permTypes order, so list index i always belongs to
        // permTypes.get(i).
        List<Map<Long, SinglePermInfo>> singlePermInfo = new ArrayList<>(permTypes.size());
        for (DimMembPermType permType : permTypes) {
            Map<Long, SinglePermInfo> permInfos = new HashMap<>(3);
            singlePermInfo.add(permInfos);
        }
        return singlePermInfo;
    }

    /**
     * Only GIVE gets a property id set here; other types start with just the empty member BitSet.
     */
    public static SinglePermInfo initSinglePerm(DimMembPermType permType){
        SinglePermInfo permInfo = new SinglePermInfo();
        BitSet membPermInfo = new BitSet();
        permInfo.setMemberPermVal(membPermInfo);
        if (permType == DimMembPermType.GIVE) {
            permInfo.setPermPropIds(new HashSet<>(16));
        }
        return permInfo;
    }

    /**
     * 解析单维度权限
     *
     * @param modelId    模型id
     * @param bizModelId 业务模型id
     * @param dimNum     维度编码
     * @param refUserId  用户id
     * @param permTypes  权限类型
     * @return
     */
    public static List<Map<Long, SinglePermInfo>> parseSingleDimPerm(Long modelId, Long bizModelId, String dimNum,
                                                                     List<Long> refUserId,
                                                                     List<DimMembPermType> permTypes) {

        // Unlike the batch variant, all listed users are merged into one result. Returns null when
        // the dimension has no rows.
        List<String> dimNums = Collections.singletonList(dimNum);
        boolean isViewControl = isViewControl(modelId, dimNum);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long, List<RowRecord>>> allPermRecord = MembPermRecordUtil.getUsersPermRowRecords(
                modelCacheHelper, bizModelId, dimNums, refUserId, permTypes.get(0).getPermGroup(), false, false, false);
        // Rows are looked up under the dimension's !X! short-number key.
        String dimShortNumStr = getDimShortNumsStr(modelCacheHelper, dimNums, false);
        Map<Long, List<RowRecord>> rowRecords = allPermRecord.get(dimShortNumStr);
        if (rowRecords == null || rowRecords.isEmpty()) {
            return null;
        }
        List<Map<Long, SinglePermInfo>> result = initSinglePermList(permTypes);
        DimMembPermHelper.readMemberPerm(modelId, bizModelId, Sets.newHashSet(dimNum), 0L,
                permTypes, allPermRecord, permCheckResult -> {
                    MemberItem memberItem = permCheckResult.getMemberGroup().get(dimNum);
                    if (memberItem != null) {
                        for (int i = 0; i < result.size(); i++) {
                            if (!permTypes.get(i).hasPerm(permCheckResult.getPermVal())) {
                                continue;
                            }
                            Map<Long, SinglePermInfo> permInfo = result.get(i);
                            if (memberItem.isMember()) {
                                getSinglePermInfo(permInfo, getViewId(isViewControl, memberItem), permTypes.get(i)).
                                        getMemberPermVal().set(memberItem.getSeq(), true);
                            } else {
                                // A property grant goes into every view entry that already exists
                                // for that type.
                                for (SinglePermInfo _permInfo : permInfo.values()) {
                                    _permInfo.addPermPropId(memberItem.getMemberId());
                                }
                            }
                        }
                    }
                });
        return result;
    }

    /**
     * 通过shortNumStr获取所有维度编码
     *
     * @param dimShortNums 要解析的权限字符串
     * @return 权限字符串对应的维度编码集合
     */
    public static List<String> getDimNumsByShortStr(String dimShortNums, IModelCacheHelper modelCacheHelper) {
        // Splits a key such as !A!!B! on '!', skipping the empty pieces, and maps each short
        // number to its dimension number. A single unknown short number makes the whole result
        // empty rather than partial.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimShortNums)) {
            return new ArrayList<>(0);
        }
        String[] shortNums = dimShortNums.split("!");
        List<String> dimNums = new ArrayList<>(shortNums.length);
        Map<String, String> numberMap = modelCacheHelper.getDimensionList().stream()
                .collect(Collectors.toMap(AbstractDimension::getShortNumber, BaseCache::getNumber));
        for (String shortNum : shortNums) {
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(shortNum)) {
                continue;
            }
            String dimNum = numberMap.get(shortNum);
            if (dimNum == null) {
                return new ArrayList<>(0);
            }
            dimNums.add(dimNum);
        }
        return dimNums;
    }

    /**
     * 获取权限字符串
     *
     * @param dimNums 维度集合
     * @param like    是否模糊查询
     * @return
     */
    public static String getDimShortNumsStr(IModelCacheHelper modelCacheHelper, List<String> dimNums, boolean like) {

        // Short numbers are produced in model order, so the key does not depend on the order of
        // dimNums.
        return getDimShortNumsStr(toShortNums(modelCacheHelper,dimNums), like);
    }

    /**
     * Maps dimension numbers to short numbers in the model's dimension-list order, not input
     * order, so [Account, Entity] and [Entity, Account] give the same list. The sizes must match:
     * an unknown or repeated dimension number throws KDBizException with both lists in the
     * message.
     */
    public static List<String> toShortNums(IModelCacheHelper modelCacheHelper, List<String> dimNums) {
        List<String> dimSortNums = new ArrayList<>(dimNums.size());
        Set<String> dimNumSet = new HashSet<>(dimNums);
        modelCacheHelper.getDimensionList().forEach(dim -> {
            if (dimNumSet.contains(dim.getNumber())) {
                dimSortNums.add(dim.getShortNumber());
            }
        });
        if (dimSortNums.size() != dimNums.size()) {
            throw new KDBizException(ResManager.loadResFormat("维度简码字符串转换失败%1-%2。", "MembPermRecordUtil_1", "epm-eb-common",
                    SerializationUtils.toJsonString(dimNums), SerializationUtils.toJsonString(dimSortNums)));
        }
        return dimSortNums;
    }

    /**
     * 获取权限字符串
     *
     * @param dimShortNums 维度短编码集合
     * @param like         是否模糊查询
     * @return
     */
    public static String getDimShortNumsStr(List<String> dimShortNums, boolean like) {
        // Wraps each short number in '!' and joins them: [A, B] gives !A!!B!. With like, a '%'
        // follows each one and the last is cut, giving !A!%!B!. A null list gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (dimShortNums != null) {
            for (String dimShortNum : dimShortNums) {
                sb.append('!').append(dimShortNum).append('!');
                if (like) {
                    sb.append('%');
                }
            }
            if (like) {
                sb.setLength(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * 获取权限字符串
     *
     * @param dimShortNum 维度短编码集合
     * @return !dimShortNum!
     */
    public static String getDimShortNumsStr(String dimShortNum) {
        // Same result as the list form with one element and like false.
        return "!" + dimShortNum + "!";
    }

    /**
     * 通过权限字符串获取所有维度编码
     *
     * @param dimShortNumStr 权限字符串
     * @param needSign       是否保留"!"符号
     * @return 权限字符串对应的维度编码集合
     */
    public static List<String> getDimShortNumsByStr(String dimShortNumStr, boolean needSign) {
        // Returns the text between each pair of '!', keeping the '!' when needSign is set. !A!!B!
        // gives [A, B], or [!A!, !B!] with needSign. Text after an unpaired '!' is dropped.
        List<String> shortNums = new ArrayList<>(16);
        int length = dimShortNumStr.length();
        StringBuilder sb = new StringBuilder();
        boolean matchSign = false;
        for (int seq = 0; seq < length; seq++) {
            char word = dimShortNumStr.charAt(seq);
            if (word == '!') {
                if (needSign) {
                    sb.append(word);
                }
                if (matchSign) {
                    shortNums.add(sb.toString());
                    sb.setLength(0);
                    matchSign = false;
                } else {
                    matchSign = true;
                }
            } else {
                sb.append(word);
            }
        }
        return shortNums;
    }

    /**
     * 当前字符串是否是多维度组合的简码字符串
     * @param dimShortDimStr
     * @return
     */
    public static boolean isMultiDim(String dimShortDimStr){
        // A single-dimension key such as !A! never contains !!, while any key built from two or
        // more short numbers does.
        return dimShortDimStr != null && dimShortDimStr.contains("!!");
    }

    /**
     * 是否包含非数据权限
     * @param permTypes
     * @return
     */
    public static boolean hasNotDataPermType(List<DimMembPermType> permTypes) {
        // True as soon as one type is not a data permission.
        boolean hasNotDataPermType = false;
        for (DimMembPermType permType : permTypes) {
            if (!permType.isDataPerm()) {
                hasNotDataPermType = true;
                break;
            }
        }
        return hasNotDataPermType;
    }

    /**
     * Fills allMember with one candidate list per dimension for one row and multiplies
     * descartesCount by each list's size. Returns false, so the row is not expanded, when a member
     * no longer exists or a property yields no candidates. A filter can still empty a list and
     * make the product 0.
     */
    public static boolean selAllDimMember(List<MemberRecord> memberRecords,
                                          List<MemberTree> dimTrees,
                                          boolean containsChild,
                                          boolean containNotDataPerm,
                                          MemberPropCache memberPropCache,
                                          Count descartesCount,
                                          List<List<PermMemberItem>> allMember,
                                          Map<String, PermMemberItem> repMemberItems,
                                          Map<String, Map<Long, Set<Long>>> memberFilter) {

        Set<Member> existMembers = new HashSet<>(16);
        // The outer list is built once, and its inner lists are reused for every later row.
        if (allMember.isEmpty()) {
            for (int i = 0; i < dimTrees.size(); i++) {
                allMember.add(new ArrayList<>(16));
            }
        }

        for (int i = 0; i < dimTrees.size() && i < allMember.size(); i++) {
            MemberRecord memberRecord = memberRecords.get(i);
            MemberTree dimTree = dimTrees.get(i);
            boolean isViewControl = DimMembPermUtil.isViewControl(dimTree.getModelId(), dimTree.getDimNum());
            List<PermMemberItem> members = allMember.get(i);
            members.clear();

            // A replacement item for this dimension becomes the only candidate and skips the
            // filter.
            PermMemberItem repMemberItem = repMemberItems == null ? null : repMemberItems.get(dimTree.getDimNum());
            if (repMemberItem != null) {
                //判断是不是需要替换流水数据的维度
                members.add(repMemberItem);
            } else {

                Set<Long> fMemberIds = null;
                if (memberFilter != null && memberFilter.get(dimTree.getDimNum()) != null) {
                    Map<Long, Set<Long>> memberIds = memberFilter.get(dimTree.getDimNum());
                    // For a member row of a view-controlled dimension, only its own view's filter
                    // applies, and a missing entry there leaves fMemberIds null, so nothing is
                    // filtered. In other cases the sets of all views are joined.
                    if (isViewControl && memberRecord.isMember()) {
                        fMemberIds = memberIds.get(memberRecord.getViewId());
                    } else {
                        fMemberIds = new HashSet<>(16);
                        for (Set<Long> _memberIds : memberIds.values()) {
                            if (_memberIds != null) {
                                fMemberIds.addAll(_memberIds);
                            }
                        }
                    }
                }

                if (memberRecord.isMember()) {

                    Member member = dimTree.getMember(memberRecord.getId(), memberRecord.getViewId());
                    //如果成员已经不存在，则丢弃该流水
                    if(member == null){
                        return false;
                    }
                    members.add(new PermMemberItem(true, member));
                    // Descendants are added when the row extends data permission or carries
                    // non-data permission. Those reached only through non-data permission are
                    // flagged to ignore data permission.
                    if (containsChild || containNotDataPerm) {
                        member.iterateNoRoot(memb -> {
                            members.add(new PermMemberItem(true, memb, !containsChild));
                        });
                    }
                } else {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(memberRecord.getId());
                    if (propertyValue != null) {
                        Set<String> refMemberNums = memberPropCache
                                .getRefMembers(dimTree.getDimNum(), propertyValue.getProp().getNumber(),
                                        propertyValue.getNumber());
                        if (refMemberNums != null && !refMemberNums.isEmpty()) {
                            List<Long> viewIds = new ArrayList<>(3);
                            // Under view control, each related member is looked up once per
                            // reference view.
                            if (isViewControl && dimTree.getRefViewIdSet() != null && !dimTree.getRefViewIdSet().isEmpty()) {
                                viewIds.addAll(dimTree.getRefViewIdSet());
                            } else {
                                viewIds.add(0L);
                            }
                            for (String membNum : refMemberNums) {
                                for (Long viewId : viewIds) {
                                    Member member;
                                    if(IDUtils.isNull(viewId)){
                                        member = dimTree.getMember(membNum);
                                    }else{
                                        member = dimTree.getMember(membNum, viewId);
                                    }
                                    if (member != null) {
                                        // existMembers keeps a member node reached through
                                        // several referenced numbers from being added twice. The
                                        // same member in another view is another node and is kept.
                                        // It is cleared after each property dimension.
                                        if (!existMembers.contains(member)) {
                                            members.add(new PermMemberItem(true, member));
                                        }
                                        //如果有赋权，需要取包含的下级节点
                                        if (containNotDataPerm) {
                                            existMembers.add(member);
                                            member.iterate(memb -> {
                                                if (existMembers.add(memb)) {
                                                    members.add(new PermMemberItem(true, memb, true));
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            existMembers.clear();
                        }
                        //取属性本身
                        if (containNotDataPerm) {
                            // The property itself becomes a candidate only for rows with non-data
                            // permission, and it is flagged to ignore data permission.
                            members.add(new PermMemberItem(false, propertyValue, true));
                        }
                    }
                    if (members.isEmpty()) {
                        //没有成员则不再展开
                        return false;
                    }
                }

                // Items whose id is not in the filter are removed, properties included.
                if (fMemberIds != null) {
                    Iterator<PermMemberItem> iterator = members.iterator();
                    while (iterator.hasNext()) {
                        if (!fMemberIds.contains(iterator.next().getId())) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Example: lists of 2 and 3 candidates give a product of 6 combinations.
            descartesCount.setCount(descartesCount.getCount() * members.size());
        }
        return true;
    }

    /**
     * 按笛卡尔积展开多维度成员组合，回调要求移除某维度成员时跳过相关组合
     *
     * @param allCount
     * @param dimTrees
     * @param allMember
     * @param memberGroupConsumer
     */
    public static void parseMemberDKRJ(int allCount,
                                       List<MemberTree> dimTrees,
                                       List<List<PermMemberItem>> allMember,
                                       Function<MemberDKRJContext, Boolean> memberGroupConsumer) {
        // Enumerates combinations by mixed-radix counting, with the last dimension varying
        // fastest. With list sizes [2, 3], groupCount 4 decodes to index 4 % 3 = 1 in the second
        // list and (4 / 3) % 2 = 1 in the first. memberMap is cleared and refilled for each
        // combination, and a false return from the callback stops everything.
        Map<String, PermMemberItem> memberMap = Maps.newHashMapWithExpectedSize(dimTrees.size());
        int groupCount = 0;
        while (allCount > groupCount) {
            memberMap.clear();
            int count = 1;
            // A combination ignores data permission when any of its members is flagged.
            boolean ignoreDataPerm = false;
            //反方向遍历维度
            for (int i = dimTrees.size() - 1; i >= 0; i--) {
                int index = groupCount / count;
                List<PermMemberItem> members = allMember.get(i);
                index = index % members.size();
                String dimNum = dimTrees.get(i).getDimNum();
                PermMemberItem memberItem = members.get(index);
                if (memberItem.isIgnoreDataPerm()){
                    ignoreDataPerm = true;
                }
                memberMap.put(dimNum, memberItem);
                count = count * members.size();
            }
            MemberDKRJContext memberPermInfo = new MemberDKRJContext(memberMap, 0L, 0L, ignoreDataPerm);
            memberPermInfo.setIgnoreDataPerm(ignoreDataPerm);
            if (!memberGroupConsumer.apply(memberPermInfo)) {
                return;
            }
            String removeDimNum = memberPermInfo.getRemoveDim();
            // When the callback names a dimension, that dimension's current member is deleted from
            // its list, and groupCount is recomputed to the next combination instead of being
            // incremented. With a single dimension this step is skipped and counting goes on
            // normally.
            if (removeDimNum != null && dimTrees.size() > 1) {
                //移除当前组合中该维度的成员，并重新计算组合下标
                int delAllCount = 1;
                int dimIndex = 0;
                count = 1;
                List<Integer> passedIndex = new ArrayList<>(dimTrees.size());
                boolean addOne = false;
                for (int i = dimTrees.size() - 1; i >= 0; i--) {
                    String dimNum = dimTrees.get(i).getDimNum();
                    List<PermMemberItem> members = allMember.get(i);
                    // The current indexes are decoded again. count is multiplied by each list's
                    // size before any deletion, which keeps the decoding consistent with
                    // groupCount.
                    int index = groupCount / count;
                    index = index % members.size();
                    count = count * members.size();

                    // delAllCount ends as the product of the other dimensions' sizes, which is the
                    // number of combinations that contained the removed member.
                    if (removeDimNum.equals(dimNum)) {
                        members.remove(index);
                        dimIndex = i;
                        if (members.isEmpty()) {
                            return;
                        }
                    } else {
                        //统计删除了多少组合
                        delAllCount = delAllCount * members.size();
                    }

                    //如果前一次循环认为需要加一，针对下标做处理
                    if (addOne) {
                        index += 1;
                    }
                    // After deletion, the removed dimension's index points to the member that slid
                    // into its slot. Past the end, it carries into the next slower dimension; a
                    // carry out of the first dimension ends the enumeration. Example: sizes [2, 3]
                    // at groupCount 5 (indexes 1 and 2), removing from the second list leaves
                    // index 2 out of range. The carry lifts the first index to 2, which is out of
                    // range too, so the method returns.
                    addOne = index >= members.size();

                    if (addOne) {
                        //如果大于等于数量，代表需要前进到前一维度
                        if (i == 0) {
                            //第一个维度前进则认为结束
                            return;
                        }
                        //当前维度下标重置
                        index = 0;
                    }
                    passedIndex.add(index);
                }

                // Example: sizes [2, 3] losing one member of the second list leave 6 - 2 = 4
                // combinations.
                allCount = allCount - delAllCount;

                //改变组合坐标
                int newGroupCount = 0;
                // dimIndex becomes a position in passedIndex, which was filled from the last
                // dimension backwards.
                dimIndex = dimTrees.size() - dimIndex - 1;
                // Rebuilds groupCount from the adjusted indexes, each weighted by the product of
                // the sizes after its dimension. Only dimensions from the first through the
                // removed one are counted, and faster dimensions restart at index 0. Example:
                // sizes [2, 3] at groupCount 1 (indexes 0 and 1); removing the second list's
                // member keeps index 1, which now holds the former third member, so groupCount
                // stays 1.
                for (int i = passedIndex.size() - 1; i >= 0; i--) {
                    int pIndex = passedIndex.get(i);
                    if (pIndex > 0) {
                        for (int j = dimTrees.size() - i; j < dimTrees.size(); j++) {
                            pIndex = pIndex * allMember.get(j).size();
                        }
                        newGroupCount += pIndex;
                    }
                    if (i == dimIndex) {
                        break;
                    }
                }
                groupCount = newGroupCount;
                //重新遍历，直到跳出
            } else {
                groupCount++;
            }
        }
    }

    /**
     * True when a row before the current one covers the member combination and itself grants a
     * requested type. That row may belong to an earlier user or sit earlier in the current user's
     * list. Users are taken in the row map's iteration order, and the walk stops after the current
     * user.
     */
    private static boolean checkPreRowContains(PermDataContext permDataContext,
                                               PermRowParseInfo rowParseInfo,
                                               Map<String, PermMemberItem> memberMap) {
        Map<Long, List<RefRowRecord>> allRefRowRecords = rowParseInfo.getAllRefRowRecords();
        if (allRefRowRecords == null || allRefRowRecords.isEmpty()) {
            return false;
        }
        Map<Long, List<RowRecord>> allPermRowRecords = permDataContext.getRowRecords();
        for (Map.Entry<Long, List<RowRecord>> entry : allPermRowRecords.entrySet()) {
            Long uid = entry.getKey();
            List<RefRowRecord> refRowRecords = allRefRowRecords.get(uid);
            if (refRowRecords != null) {
                List<RowRecord> rowRecords = entry.getValue();
                for (RefRowRecord refRowRecord : refRowRecords) {
                    //只判断本次流水之前的流水是否覆盖该成员组
                    if (uid.equals(rowParseInfo.getCurrentUid())
                            && refRowRecord.getSourceIndex() == rowParseInfo.getCurrRowIndex()) {
                        // For the current user, links where this row is the target come before
                        // links where it is the source, because buildRefPermRecordOnRow walks
                        // source rows in order. The first link with this row as source therefore
                        // marks the end of the earlier rows.
                        break;
                    }
                    RowRecord sourceRow = rowRecords.get(refRowRecord.getSourceIndex());
                    ContainResult containResult = checkRowAndGroupContains(sourceRow, permDataContext.getDimTrees(),
                            memberMap, permDataContext.getMemberPropCache(), permDataContext.isHasNotDataPermType());
                    if ((containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) &&
                            refRowRecord.isSourceHasPerm()) {
                        //只要被之前的流水覆盖，本次流水就不处理
                        return true;
                    }
                }
            }
            if (uid.equals(rowParseInfo.getCurrentUid())) {
                break;
            }
        }
        return false;
    }

    /**
     * 流水成员组处理，并校验是否与流水重复
     *
     * @param permDataContext     权限上下文
     * @param rowParseInfo        流水校验信息
     * @param dkrjContext         流水成员权限上下文
     * @param memberGroupConsumer 结果返回方法
     */
    private static void parseDimMembGroup(PermDataContext permDataContext,
                                          PermRowParseInfo rowParseInfo,
                                          MemberDKRJContext dkrjContext,
                                          Consumer<PermCheckResult> memberGroupConsumer) {

        // Starts from the current row's bits, skipping data types when the combination ignores
        // data permission. It then walks users from the current one onward, and every later
        // related row covering the combination overrides: a granting row sets the type, and a
        // non-granting row clears it only for data types. With parseAllGroup, a callback is
        // emitted for each user with a positive value. Otherwise one callback is emitted, when all
        // types are held or the last user is reached.
        Map<String, PermMemberItem> memberMap = dkrjContext.getGroupMembers();
        boolean ignoreDataPerm = dkrjContext.isIgnoreDataPerm();
        //判断流水重复流程
        byte permVal = 0;
        //如果要忽略数据权限则不处理数据权限
        for (DimMembPermType permType : permDataContext.getPermTypes()) {
            if (ignoreDataPerm && permType.isDataPerm()) {
                continue;
            }
            permVal = permType.setPermValue(permVal, permType.hasPerm(rowParseInfo.getCurrentRowPermVal()));
        }
        // When not parsing all groups, types already held are collected in ignorePermType, so
        // later users can no longer change them.
        byte ignorePermType = 0;
        boolean begin = false;
        int index = 0;
        Map<Long, List<RowRecord>> allRowRecords = permDataContext.getRowRecords();
        Map<Long, List<RefRowRecord>> allRefRowRecords = rowParseInfo.getAllRefRowRecords();
        Long currentUid = rowParseInfo.getCurrentUid();

        PermCheckCallBackInfo permCheckCallBackInfo = null;

        for (Map.Entry<Long, List<RowRecord>> entry : allRowRecords.entrySet()) {
            Long uId = entry.getKey();
            index++;
            if (uId.equals(currentUid)) {
                begin = true;
            }
            if (!begin) {
                continue;
            }
            List<RefRowRecord> refRowRecords;
            if (allRefRowRecords != null && (refRowRecords = allRefRowRecords.get(uId)) != null) {
                List<RowRecord> rowRecords = entry.getValue();
                boolean isSourceGroup = uId.equals(currentUid);
                for (RefRowRecord refRowRecord : refRowRecords) {
                    boolean isSourceRecord = rowParseInfo.getCurrRowIndex() == refRowRecord.getSourceIndex();
                    //当前用户组内只处理以当前流水为源的关联记录
                    if (!isSourceRecord && isSourceGroup) {
                        continue;
                    }
                    RowRecord targetRow = rowRecords.get(refRowRecord.getTargetIndex());
                    ContainResult containResult = checkRowAndGroupContains(targetRow, permDataContext.getDimTrees(),
                            memberMap, permDataContext.getMemberPropCache(), permDataContext.isHasNotDataPermType());
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        for (DimMembPermType permType : permDataContext.getPermTypes()) {
                            if (!permType.hasPerm(ignorePermType)) {
                                //仅匹配赋权时不处理数据权限
                                if (!containResult.isMatchMembPerm() && containResult.isMatchGivePerm() && permType.isDataPerm()) {
                                    continue;
                                }
                                if (permType.hasPerm(targetRow.getPermVal())) {
                                    permVal = permType.setPermValue(permVal, true);
                                } else if (permType.isDataPerm()) {
                                    permVal = permType.setPermValue(permVal, false);
                                }
                            }
                        }
                    }
                }
            }
            // No positive value yet means nothing to report for this user, and the walk moves on
            // to the next one.
            if (permVal <= 0) {
                continue;
            }
            //生成权限流水回调
            boolean hasAllPerm = true;
            for (DimMembPermType permType : permDataContext.getPermTypes()) {
                if (!permType.hasPerm(permVal)) {
                    hasAllPerm = false;
                } else if (!permDataContext.isParseAllGroup()) {
                    ignorePermType = permType.setPermValue(ignorePermType, true);
                }
            }
            PermCheckResult checkResult = new PermCheckResult(permVal, uId, switchMemberItem(memberMap));
            checkResult.setDimShortNumStr(permDataContext.getDimShortNumStr());
            if (permDataContext.isParseAllGroup()) {
                memberGroupConsumer.accept(checkResult);
                //如果执行了回调那么重置权限值以待复用
                permVal = 0;
                if (permCheckCallBackInfo == null){
                    permCheckCallBackInfo = checkResult.getCallBackInfo();
                }
            } else if (hasAllPerm || index == allRowRecords.size()) {
                memberGroupConsumer.accept(checkResult);
                //只回调一次
                if (permCheckCallBackInfo == null){
                    permCheckCallBackInfo = checkResult.getCallBackInfo();
                }
                break;
            }
        }

        //回写需要移除的维度
        if (permCheckCallBackInfo != null) {
            // Only the first emitted result's callback info is read back. Its remove dimension
            // lets parseMemberDKRJ drop that member from further combinations.
            dkrjContext.setRemoveDim(permCheckCallBackInfo.getRemoveDim());
        }
    }


    /**
     * Converts expansion items to MemberItems. The view id is set only for members inside a view.
     * The global sequence is taken for members, and properties get 0.
     */
    private static Map<String, MemberItem> switchMemberItem(Map<String, PermMemberItem> memberMap) {
        Map<String, MemberItem> result = new HashMap<>();
        memberMap.forEach((dimNum, member) -> {
            Long viewId = member.isMember() && member.getMember().getViewOrDim() instanceof AbstractView ?
                    member.getMember().getViewOrDim().getId() : null;
            result.put(dimNum, new MemberItem(member.isMember(), member.getId(),
                    viewId, member.isMember() ? member.getMember().getGlobalSeq() : 0));

        });
        return result;
    }

    /**
     * 校验目标流水中是否能生成成员组
     *
     * @param targetRow          目标流水
     * @param dimTrees           维度成员树
     * @param memberMap          成员组成员
     * @param memberPropCache    成员属性缓存
     * @param hasNotDataPermType 是否包含非数据权限类型
     * @return 校验对象
     */
    public static ContainResult checkRowAndGroupContains(RowRecord targetRow,
                                                         List<MemberTree> dimTrees,
                                                         Map<String, PermMemberItem> memberMap,
                                                         MemberPropCache memberPropCache,
                                                         boolean hasNotDataPermType) {

        //目标流水
        boolean noNotDataPerm = !hasNotDataPermType || !DimMembPermType.hasNotDataPerm(targetRow.getPermVal());
        // Descendants of the row's member count when the row carries non-data permission or
        // extends data permission.
        boolean containsChild = !noNotDataPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(targetRow.getPermVal());

        // The flags start from whether the target row carries non-data permission and from true.
        // The checks below can only turn them off.
        ContainResult result = new ContainResult(!noNotDataPerm, true);
        for (int i = 0; i < dimTrees.size(); i++) {
            MemberTree dimTree = dimTrees.get(i);
            MemberRecord memberRecord = targetRow.getMemberRecords().get(i);
            String dimNum = dimTree.getDimNum();
            PermMemberItem member = memberMap.get(dimNum);

            if (DimMembPermUtil.isViewControl(dimTree.getModelId(), dimNum) && member != null
                    && member.isMember() && memberRecord.isMember()
                    && member.getMember().getViewOrDim() instanceof AbstractView
                    && !IDUtils.equals(memberRecord.getViewId(), member.getMember().getViewOrDim().getId())) {
                //启动视图控制时，视图不同说明不包含
                result.setMatchMembPerm(false);
                result.setMatchGivePerm(false);
                break;
            }

            // Dimensions absent from the combination impose no condition.
            if (member != null) {
                // The row's member covers the group's member only if it is the same member or,
                // when descendants count, an ancestor of it. The group's member is passed with
                // descendants disabled.
                if (memberRecord.isMember()) {
                    //如果目标是成员
                    if(!member.isMember() ||
                            !checkMembersContains(member.getMember(), dimTree.getMember(memberRecord.getId(),
                            memberRecord.getViewId()), false, containsChild)){
                        //不包含直接返回
                        result.setMatchMembPerm(false);
                        result.setMatchGivePerm(false);
                        return result;
                    }
                } else if (member.isMember()) {
                    //如果目标是属性，看属性关联成员中是否有成员组中的成员
                    Set<String> memberNums = memberPropCache
                            .getRefMemberNums(dimNum, memberRecord.getId());

                    //没有属性默认认为不包含
                    if (memberNums == null) {
                        result.setMatchMembPerm(false);
                        result.setMatchGivePerm(false);
                        return result;
                    }

                    // When the group's member is not one of the property's members, a member match
                    // is ruled out. For rows with non-data permission, a give match still holds if
                    // the group's member lies in one of those members' subtrees.
                    if (!memberNums.contains(member.getMember().getNumber())) {
                        result.setMatchMembPerm(false);
                        //如果目标包含赋权权限，校验关联成员及其下级是否包含该成员
                        if (!noNotDataPerm && !checkMembAndRefMembsContains(memberNums, dimTree, member.getMember().getId())) {
                            result.setMatchGivePerm(false);
                            return result;
                        }
                    }
                } else {
                    //成员组中为属性时，只判断属性是否相同
                    result.setMatchMembPerm(false);
                    if (!member.getPropVal().getId().equals(memberRecord.getId())) {
                        result.setMatchGivePerm(false);
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断目标成员是否是关联成员或其下级
     * @param memberNums
     * @param dimTree
     * @param targetMemberId
     * @return
     */
    private static boolean checkMembAndRefMembsContains(Set<String> memberNums, MemberTree dimTree, Long targetMemberId) {
        // Searches each related member's subtree for targetMemberId; numbers that do not resolve
        // are skipped. The first subtree that contains it returns true, and an empty id is never
        // found.
        if (IDUtils.isEmptyLong(targetMemberId)) {
            return false;
        }
        Count count = new Count();
        for (String memberNum : memberNums) {
            Member member = dimTree.getMember(memberNum);
            if (member != null) {
                member.iterateAll(memb -> {
                    if (targetMemberId.equals(memb.getId())) {
                        //相等代表包含
                        count.addOne();
                        return false;
                    }
                    return true;
                });
                if (count.getCount()>0) {
                    return true;
                }
                count.setCount(0);
            }
        }
        return false;
    }

    /**
     * 构建流水关联关系
     *
     * @return
     */
    public static Map<Long, Map<Long, List<RefRowRecord>>> buildRefPermRecordOnRow(PermDataContext permDataContext) {
        // Finds every overlapping pair of rows, each pair once. A row is compared with the later
        // rows of its own user and with all rows of the users after it in the map's iteration
        // order. A null map gives an empty result.
        Map<Long, List<RowRecord>> rowRecords = permDataContext.getRowRecords();
        if (rowRecords == null) {
            return new HashMap<>(1);
        }
        int size = rowRecords.size();
        Map<Long, Map<Long, List<RefRowRecord>>> allRefRowRecords = new HashMap<>(size);
        List<Long> allUserIds = new ArrayList<>(rowRecords.keySet());
        for (int i = 0; i < size; i++) {
            Long uId = allUserIds.get(i);
            List<RowRecord> sourceGroup = rowRecords.get(uId);
            for (int j = 0; j < sourceGroup.size(); j++) {
                RowRecord sourceRow = sourceGroup.get(j);
                //同一用户组内从下一行开始，其他用户组从头开始
                int beginTargetIndex = j;
                // For the row's own user, beginTargetIndex j means start after j; it is then set
                // to -1, meaning from the start, for every following user.
                for (int z = i; z < size; z++) {
                    Long tUid = allUserIds.get(z);
                    List<RowRecord> targetGroup = rowRecords.get(tUid);
                    buildRefPermRecordOnRow(permDataContext, sourceRow, allRefRowRecords, beginTargetIndex,
                            j, uId, tUid, targetGroup);
                    beginTargetIndex = -1;
                }
            }
        }

        return allRefRowRecords;
    }

    /**
     * 构建流水关联关系,行上
     *
     * @param permDataContext
     * @param sourceRow           源流水
     * @param allRefRowRecords    流水关联关系
     * @param beginTargetIndex    从该索引的下一位开始处理，-1表示从头开始
     * @param sourceRowIndex      第一层流水索引
     * @param sourceUserId        第一层用户
     * @param targetUserId        第二层用户
     * @param rowRecords          第二层用户流水
     */
    private static void buildRefPermRecordOnRow(PermDataContext permDataContext, RowRecord sourceRow,
                                                Map<Long, Map<Long, List<RefRowRecord>>> allRefRowRecords,
                                                int beginTargetIndex, int sourceRowIndex,
                                                Long sourceUserId, Long targetUserId,
                                                List<RowRecord> rowRecords) {

        // Each overlapping pair yields one RefRowRecord holding both indexes and whether each row
        // grants a requested type. It is stored twice: under the source row id keyed by the target
        // user, and under the target row id keyed by the source user, so either row finds its
        // partner. Example: rows 0 and 2 of user U overlapping give the same record under both row
        // ids, each keyed by U.
        int size = rowRecords.size();
        for (int i = beginTargetIndex + 1; i < size; i++) {
            RowRecord targetRow = rowRecords.get(i);
            if (checkRowsContains(sourceRow, targetRow, permDataContext.getDimTrees(),
                    permDataContext.getMemberPropCache(), permDataContext.isHasNotDataPermType())) {
                RefRowRecord refRowRecord = new RefRowRecord(sourceRowIndex, i,
                        checkRowHasPerm(sourceRow, permDataContext.getPermTypes()),
                        checkRowHasPerm(targetRow, permDataContext.getPermTypes()));
                allRefRowRecords
                        .computeIfAbsent(sourceRow.getRowId(), key -> new HashMap<>(16))
                        .computeIfAbsent(targetUserId, key -> new LinkedList<>())
                        .add(refRowRecord);
                allRefRowRecords
                        .computeIfAbsent(targetRow.getRowId(), key -> new HashMap<>(16))
                        .computeIfAbsent(sourceUserId, key -> new LinkedList<>())
                        .add(refRowRecord);
            }
        }
    }

    /**
     * 判断流水是否有权限
     *
     * @param sourceRow 流水
     * @return true：该流水中至少包含一个权限类型
     */
    private static boolean checkRowHasPerm(RowRecord sourceRow, List<DimMembPermType> permTypes) {
        // Used to mark both ends of an overlap link; true as soon as one requested type is
        // granted.
        for (DimMembPermType permType : permTypes) {
            if (permType.hasPerm(sourceRow.getPermVal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建流水关联关系,流水中的行
     *
     * @param rowRecords          流水
     * @param dimTrees            流水维度成员树
     * @param memberPropCache     成员属性缓存
     * @param hasNotDataPermType  是否包含非数据权限类型
     */
    public static void buildRefPermRecordInside(List<RowRecord> rowRecords, List<MemberTree> dimTrees,
                                                MemberPropCache memberPropCache,
                                                boolean hasNotDataPermType) {
        // Within one list, records on each row the indexes of later rows that overlap it; the last
        // row is never a source.
        int size = rowRecords.size();
        for (int i = 0; i < size - 1; i++) {
            RowRecord sourceRow = rowRecords.get(i);
            for (int j = i + 1; j < size; j++) {
                RowRecord targetRow = rowRecords.get(j);

                if (checkRowsContains(sourceRow, targetRow, dimTrees, memberPropCache, hasNotDataPermType)) {
                    //记录与源流水有覆盖关系的行
                    sourceRow.addRefRowIndex(j);
                }
            }
        }
    }

    /**
     * 根据维度编码获取成员树视图
     *
     * @param dimNums         维度编码集合
     * @param modelCacheHelper 模型缓存
     * @param bizModelId      业务模型id
     */
    public static List<MemberTree> getDimViews(Collection<String> dimNums, IModelCacheHelper modelCacheHelper,
                                               Long bizModelId) {
        // Trees come back in the order of dimNums.
        List<MemberTree> dimTrees = new ArrayList<>(dimNums.size());
        getDimViews(dimNums, modelCacheHelper, bizModelId, null, (tree, dimNum) -> {
            dimTrees.add(tree);
        });
        return dimTrees;
    }

    /**
     * 根据维度编码获取限定视图范围的成员树
     *
     * @param dimNums             要获取的维度
     * @param refViewIds          key为维度编码，value为该维度限定的视图集合
     * @param modelCacheHelper           模型缓存
     * @param bizModelId          业务模型id
     */
    public static List<MemberTree> getDimViews(Collection<String> dimNums,
                                               Map<String, Set<Long>> refViewIds,
                                               IModelCacheHelper modelCacheHelper, Long bizModelId) {
        List<MemberTree> dimTrees = new ArrayList<>(dimNums.size());
        getDimViews(dimNums, modelCacheHelper, bizModelId, refViewIds, (tree, dimNum) -> {
            dimTrees.add(tree);
        });
        return dimTrees;
    }

    public static Map<String, MemberTree> getDimViewMap(Collection<String> dimNums,
                                                        IModelCacheHelper modelCacheHelper,
                                                        Long bizModelId) {
        Map<String, MemberTree> result = new HashMap<>(dimNums.size());
        getDimViews(dimNums, modelCacheHelper, bizModelId, null, (tree, dimNum) -> {
            result.put(dimNum, tree);
        });
        return result;
    }

    /**
     * Trees are cached per thread under the model number, the business model id, the sorted view
     * set as JSON (0 when there is none) and the dimension number, so equal requests in one thread
     * share one tree. A dimension unknown to the model throws KDBizException. When isModelByBGMD
     * holds, the Account dimension becomes an AccountMemberTree of the business model, whatever
     * view set is given.
     */
    private static void getDimViews(Collection<String> dimNums, IModelCacheHelper modelCacheHelper, Long bizModelId,
                                    Map<String, Set<Long>> refViewIds,
                                    BiConsumer<MemberTree, String> treeConsumer) {
        for (String dimNum : dimNums) {
            Set<Long> refViewIdSet = refViewIds == null ? null : refViewIds.get(dimNum);
            String viewStr = refViewIdSet == null ? "0" : SerializationUtils.toJsonString(
                    refViewIdSet.stream().sorted().collect(Collectors.toList()));
            String cacheKey = "DImView_" + modelCacheHelper.getModelobj().getNumber() + "_"
                    + bizModelId + "_" + viewStr + "_" + dimNum;
            MemberTree memberTree = (MemberTree) ThreadCache.get(cacheKey, () -> {
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (dimension == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取维度%1失败",
                            "DimMembPermUtil_1", "epm-eb-common", dimNum));
                }
                //账户维度
                if (SysDimensionEnum.Account.getNumber().equals(dimNum) && modelCacheHelper.getModelobj().isModelByBGMD()) {
                    return new AccountMemberTree(dimension, bizModelId);
                } else {
                    MemberTree _memberTree;
                    if (refViewIdSet != null) {
                        _memberTree = new MemberTree(dimension, refViewIdSet);
                    } else {
                        _memberTree = new MemberTree(dimension, bizModelId);
                    }
                    return _memberTree;
                }
            });
            treeConsumer.accept(memberTree, dimNum);
        }
    }

    /**
     * 判断流水是否覆盖
     *
     * @param row1                     源流水
     * @param row2                     目标流水
     * @param dimTrees                 流水维度成员树
     * @param memberPropCache          成员属性缓存
     * @param checkMemberChildByProp   判断成员包含性时，是否包含成员及成员的下级
     */
    private static boolean checkRowsContains(RowRecord row1, RowRecord row2, List<MemberTree> dimTrees,
                                             MemberPropCache memberPropCache, boolean checkMemberChildByProp) {

        // Two rows overlap only when they have the same number of member records, at least one per
        // tree, and are different objects; then every dimension must overlap. Descendants count
        // for a row that extends data permission. They also count for a row carrying non-data
        // permission when non-data types are requested, and such a row's property-related member
        // sets are widened by descendants as well.
        List<MemberRecord> memberRecords1 = row1.getMemberRecords();
        List<MemberRecord> memberRecords2 = row2.getMemberRecords();

        if (memberRecords1.size() == memberRecords2.size() && memberRecords1.size() >= dimTrees.size()
                && row1 != row2) {
            boolean checkMemberChildByProp1 = checkMemberChildByProp && DimMembPermType.hasNotDataPerm(row1.getPermVal());
            boolean checkMemberChildByProp2 = checkMemberChildByProp && DimMembPermType.hasNotDataPerm(row2.getPermVal());
            boolean containsChild1 = checkMemberChildByProp1
                    || DimMembPermType.DATAPERMEXTENDS.hasPerm(row1.getPermVal());
            boolean containsChild2 = checkMemberChildByProp2
                    || DimMembPermType.DATAPERMEXTENDS.hasPerm(row2.getPermVal());
            for (int i = 0; i < dimTrees.size(); i++) {
                MemberTree dimTree = dimTrees.get(i);
                MemberRecord memberRecord1 = memberRecords1.get(i);
                MemberRecord memberRecord2 = memberRecords2.get(i);
                // Member against member: one must equal the other or, when its row includes
                // descendants, be an ancestor of it.
                if (memberRecord1.isMember() && memberRecord2.isMember()) {
                    //目标成员是否被源成员覆盖,可能多个同编码的成员，根据不同的视图取出不同的成员，进行判断
                    Member member1 = dimTree.getMember(memberRecord1.getId(), memberRecord1.getViewId());
                    Member member2 = dimTree.getMember(memberRecord2.getId(), memberRecord2.getViewId());
                    if (!checkMembersContains(member1, member2, containsChild1, containsChild2)) {
                        return false;
                    }
                } else if (memberRecord1.isMember() && !memberRecord2.isMember()) {
                    Member member1 = dimTree.getMember(memberRecord1.getId(), memberRecord1.getViewId());
                    Set<String> refMemberNums = memberPropCache
                            .getRefMemberNums(dimTree.getDimNum(), memberRecord2.getId());
                    if (!checkMembAndRefMembsContains(member1, refMemberNums, containsChild1, checkMemberChildByProp2,
                            dimTree)) {
                        return false;
                    }
                } else if (!memberRecord1.isMember() && memberRecord2.isMember()) {
                    Member member2 = dimTree.getMember(memberRecord2.getId(), memberRecord2.getViewId());
                    Set<String> refMemberNums = memberPropCache
                            .getRefMemberNums(dimTree.getDimNum(), memberRecord1.getId());
                    if (!checkMembAndRefMembsContains(member2, refMemberNums, containsChild2, checkMemberChildByProp1,
                            dimTree)) {
                        return false;
                    }
                } else {
                    // Property against property: the related member sets, widened by descendants
                    // where allowed, must share at least one number. A property without related
                    // members never overlaps.
                    Set<String> refMemberNums1 = memberPropCache
                            .getRefMemberNums(dimTree.getDimNum(), memberRecord1.getId());
                    Set<String> refMemberNums2 = memberPropCache
                            .getRefMemberNums(dimTree.getDimNum(), memberRecord2.getId());
                    if (!checkMemberSetContains(refMemberNums1,
                            refMemberNums2,
                            checkMemberChildByProp1,
                            checkMemberChildByProp2,
                            dimTree)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断成员或其下级是否在属性关联的成员集合中
     *
     * @param member1                    源成员
     * @param refMemberNums              目标关联属性的成员集合
     * @param containsChild              是否判断源成员的下级
     */

    public static boolean checkMembAndRefMembsContains(Member member1, Set<String> refMemberNums, boolean containsChild) {
        // With containsChild, true when member1 or one of its descendants has a number in
        // refMemberNums; otherwise only member1's own number counts.
        Count count = new Count();
        if (containsChild) {
            member1.iterateAll(member -> {
                if (refMemberNums.contains(member.getNumber())) {
                    count.addOne();
                    return false;
                }
                return true;
            });
            //有一个就行
            return count.getCount() == 1;
        } else {
            return refMemberNums.contains(member1.getNumber());
        }
    }

    /**
     * 判断两个成员集合是否有重复的
     *  @param refMemberNums1 成员1，
     * @param refMemberNums2 成员2
     * @param checkAllChild1  源成员是否包含其所有子成员
     * @param checkAllChild2 成员2是否包含其所有子成员
     */
    public static boolean checkMemberSetContains(Set<String> refMemberNums1, Set<String> refMemberNums2, boolean checkAllChild1, boolean checkAllChild2, MemberTree memberTree) {
        // Null or empty sets never overlap. Example: {A}, widened to {A, A1} when A's subtree
        // holds A1, and {A1} share A1, so the result is true.
        if (refMemberNums1 == null || refMemberNums2 == null || refMemberNums2.isEmpty() || refMemberNums1.isEmpty()) {
            return false;
        }
        refMemberNums1 = addAllRefChildMember(checkAllChild1, refMemberNums1, memberTree);
        refMemberNums2 = addAllRefChildMember(checkAllChild2, refMemberNums2, memberTree);
        return !Collections.disjoint(refMemberNums1, refMemberNums2);
    }

    /**
     * 获取所有成员子集合
     * @param addAllChild
     * @param refMemberNums
     * @param memberTree
     * @return
     */
    public static Set<String> addAllRefChildMember(boolean addAllChild, Set<String> refMemberNums, MemberTree memberTree) {
        //计算全部成员包括各级子
        if (addAllChild) {
            // Collects the numbers of every node reached from each resolvable member, then adds
            // the originals. If nothing resolves, the input set comes back as is; the input set
            // itself is never changed.
            Set<String> refMemberNums1 = new HashSet<>(16);
            for (String memberNum : refMemberNums) {
                Member member = memberTree.getMember(memberNum);
                if (member != null) {
                    member.iterate(memb -> {
                        refMemberNums1.add(memb.getNumber());
                    });
                }
            }
            if (refMemberNums1.size() > 0) {
                refMemberNums1.addAll(refMemberNums);
                refMemberNums = refMemberNums1;
            }
        }
        return refMemberNums;
    }

    /**
     * 判断一个成员是否包含在一个属性关联成员集合中
     *
     * @param member1                    源成员
     * @param refMemberNums              目标属性关联的成员集合
     * @param containsChild              是否判断源成员的下级
     * @param containNotDataPerm         关联成员集合是否加入其所有子成员
     * @param memberTree
     * @return
     */

    public static boolean checkMembAndRefMembsContains(Member member1, Set<String> refMemberNums, boolean containsChild, boolean containNotDataPerm, MemberTree memberTree) {
        // A null member or an empty set gives false. The set is widened by descendants only when
        // containNotDataPerm is set.
        if (member1 == null || refMemberNums == null || refMemberNums.isEmpty()) {
            return false;
        }
        refMemberNums = addAllRefChildMember(containNotDataPerm, refMemberNums, memberTree);
        return checkMembAndRefMembsContains(member1, refMemberNums, containsChild);
    }

    /**
     * 判断成员包含性
     *
     * @param member1    成员1
     * @param member2    成员2
     * @param containsChild1 成员1是否包含其下级
     * @param containsChild2 成员2是否包含其下级
     */
    public static boolean checkMembersContains(Member member1, Member member2,
                                               boolean containsChild1, boolean containsChild2) {
        // The same id means containment. Otherwise both members are looked up again in member1's
        // tree, or failing that in member2's, so their long numbers come from one tree, and
        // members on the same level are never contained. The shallower long number must be a
        // prefix of the deeper one, followed directly by '!', and the shallower side must allow
        // descendants. Example: a!b and a!b!c match, with index 3 on '!', while a!b and a!bx!c
        // fail because index 3 holds 'x'.
        if (member1 == null || member2 == null) {
            return false;
        }
        if (member1.getId().equals(member2.getId())) {
            return true;
        }
        //都不允许包括子则不需要比较了
        if (!containsChild1 && !containsChild2) {
            return false;
        }
        Member _member = member1.getViewOrDim().getMember(member2.getId());
        if (_member == null) {
            _member = member2.getViewOrDim().getMember(member1.getId());
            if (_member == null) {
                return false;
            } else {
                member1 = _member;
            }
        } else {
            member2 = _member;
        }
        if (member1.getLevel() == member2.getLevel()) {
            return false;
        }
        String longNum1;
        String longNum2;
        //成员1层级更深时，反向判断成员2是否包含成员1
        if (member1.getLevel() > member2.getLevel()) {
            longNum1 = member2.getLongNumber();
            longNum2 = member1.getLongNumber();
            // When member1 is deeper the roles swap, so the descendant flag must follow the
            // shallower member.
            containsChild1 = containsChild2;
        } else {
            longNum1 = member1.getLongNumber();
            longNum2 = member2.getLongNumber();
        }
        int index;
        for (index = 0; index < longNum1.length() && index < longNum2.length(); index++) {
            if (longNum1.charAt(index) != longNum2.charAt(index)) {
                return false;
            }
        }
        //正常不会出现，记录日志
        if (index >= longNum2.length()) {
            String _longNum1 = longNum1;
            String _longNum2 = longNum2;
            EpmLogUtils.logWhenEnable(DIM_MEMB_PERM_UTIL, "checkMembersContains",
                    () -> "longNum1:" + _longNum1 + ",longNum2:" + _longNum2);
        }
        return (index < longNum2.length()) && (longNum2.charAt(index) == '!') && containsChild1;
    }

    /**
     * 判断sourceLongNumber上从beginIndex开始是否包含targetNumber，要保证数据以！作为数据分割
     *
     * @param sourceLongNumber 源数据
     * @param beginIndex 起始下标，起始下标前的数据一定为！
     * @param targetNumber 目标
     * @return sourceLongNumber上从beginIndex开始包含targetNumber时，返回true
     */
    public static boolean checkMemberNumberContains(String sourceLongNumber, int beginIndex, String targetNumber) {
        // Tests whether targetNumber equals a whole '!'-separated segment of sourceLongNumber
        // after beginIndex, which must point at a '!' or be -1. Example: source a!bc!d, start -1,
        // target bc. 'a' fails and the scan skips to the '!' at 1. Then b and c match at 2 and 3,
        // and index 4 is '!', so the result is true. A target that is only the front of a segment,
        // such as b, fails because the next character is not '!'.
        if (sourceLongNumber == null || targetNumber == null) {
            return false;
        }

        int numLength = targetNumber.length();
        int i;
        int longNumLength = sourceLongNumber.length();
        while (true) {
            beginIndex++;
            for (i = 0; i < numLength; i++) {
                if (beginIndex >= longNumLength) {
                    return false;
                }
                if (targetNumber.charAt(i) == sourceLongNumber.charAt(beginIndex)) {
                    beginIndex++;
                } else {
                    //开头不同直接跳到！下一个位置
                    for (;beginIndex < longNumLength && sourceLongNumber.charAt(beginIndex) != '!';beginIndex++);
                    break;
                }
            }
            if (i >= numLength) {
                if (beginIndex == longNumLength || sourceLongNumber.charAt(beginIndex) == '!') {
                    return true;
                }
                //开头不同直接跳到！下一个位置
                for (;beginIndex < longNumLength && sourceLongNumber.charAt(beginIndex) != '!';beginIndex++);
            }
        }
    }

    /**
     * 获取维度下所有视图以及视图对应parent视图组，结果缓存于ThreadCache中
     *
     * @param modelId     模型id
     * @param dimensionId 维度id
     * @return
     */
    public static Map<Long, Set<Long>> getAllViewAndGroupFromCache(Long modelId, Long dimensionId) {
        // Groups view ids under their view group, using the group's parent when it has one, so
        // views of a sub-group are listed under its parent group. The map is cached per thread
        // under the model and dimension ids.
        return (Map) ThreadCache.get("ViewAndGroup_" + modelId + "_" + dimensionId, () -> {
            //视图分组与视图映射，有上级分组时取上级分组
            Map<Long, Set<Long>> viewGroupMapView = new HashMap<>(16);
            QFBuilder qb = new QFBuilder("model", "=", modelId);
            qb.add("dimension", "=", dimensionId);
            DynamicObjectCollection viewObjs = QueryServiceHelper.query("eb_dimensionview",
                    "id," +
                            "viewgroup," +
                            "viewgroup.parent",
                    qb.toArrays());
            for (DynamicObject obj : viewObjs) {
                Long viewId = obj.getLong("id");
                Long viewGroupPId = obj.getLong("viewgroup.parent");
                Long viewGroupId;
                if (IDUtils.isNotEmptyLong(viewGroupPId)) {
                    viewGroupId = viewGroupPId;
                } else {
                    viewGroupId = obj.getLong("viewgroup");
                }
                viewGroupMapView.computeIfAbsent(viewGroupId, key -> new HashSet<>(16)).add(viewId);
            }
            return viewGroupMapView;
        });
    }

    /**
     * 判断用户视图id是否为空，为空时，模型类型为非EB模型获取维度默认视图否则直接返回当前视图
     * @param modelId
     * @param bizCtrlRangeId
     * @param dimensionNumber
     * @param currentViewId
     * @return
     */
    public static Long switchViewId(Long modelId, Long bizCtrlRangeId, String dimensionNumber, Long currentViewId) {
        // Only an empty view id is replaced, and only when isModelByEB is false. Without a
        // business model the dimension's default view is taken; otherwise the view the business
        // model uses for that dimension. Given view ids and models where isModelByEB holds pass
        // through unchanged.
        if(IDUtils.isEmptyLong(currentViewId)){
           IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
           Model modelObj = cacheHelper.getModelobj();
           if(!modelObj.isModelByEB()){
               if(IDUtils.isEmptyLong(bizCtrlRangeId)){
                   return cacheHelper.getDefaultViewIdOnDim(dimensionNumber);
               } else {
                   return cacheHelper.getViewByBusModelAndDimNumber(bizCtrlRangeId, dimensionNumber);
               }
           }
        }
        return currentViewId;
    }
}

/*
 * Computes which members of one target dimension a user may see, merging two sources:
 * multi-dimension group permission records and per-dimension permission bitsets. readPerm parses
 * the group records through a callback that collects target-dimension member items. It then reads
 * the single-dimension bitsets, either directly or through readMultiDimPerm, which drops the whole
 * single-dimension result when any reference dimension grants nothing. The initMatchDimInfo
 * override adds the reference dimensions and the target dimension to the matched single-dimension
 * set that readPerm reads. iterateMember and iteratePermTypeList walk a member tree and test each
 * member against every permission-type entry in index order.
 */
package kd.epm.eb.common.permission.membPerm;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.epm.eb.common.cache.impl.AbstractView;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.PermCheckCallBackInfo;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度成员权限剔除成员服务
 * 计算可见的成员
 */
public class DimMembPermFilterReader extends DimMemberPermHandler {

    /**
     * 参考成员过滤的维度，例如UnitDim参考AccountDim
     */
    private Collection<String> refFilterDimNums;

    /**
     * 目标计算权限的维度，例如AcctDim
     */
    private String targetDimNum;

    /**
     * 视图
     */
    private Long targetViewId;

    /**
     * An empty targetViewId makes getTargetTree return null, so member items from multi-dimension
     * groups are then added without checking that the target tree holds them.
     */
    public DimMembPermFilterReader(Collection<String> refFilterDimNums, String targetDimNum, Long targetViewId) {
        this.refFilterDimNums = refFilterDimNums;
        this.targetDimNum = targetDimNum;
        this.targetViewId = targetViewId;
    }

    /******************************************** 计算处理开始 ********************************************/

    /**
     * 计算可见成员
     * @param memberFilters 额外过滤成员
     * @return 可见成员
     */
    public Set<Long> readPerm(Map<String, Map<Long, Set<Long>>> memberFilters) {

        // The multi-dimension groups come from base-class state; the single-dimension set is the
        // one that initMatchDimInfo fills.
        List<PermDimGroup> matchDimGroup = this.getMatchDimGroup();
        Set<String> matchSingleDim = this.getMatchSingleDim();

        // The multi-dimension callback writes into this set, which is also the returned result;
        // single-dimension ids are merged into it at the end.
        Set<Long> filterMemberIds = new HashSet<>();
        String dimNum = this.getDimNum();

        //单一的权限（通过单一维度匹配到的权限成员ID）
        Set<Long> memberIdsBySingleDim = new HashSet<>();

        //维度和视图是否有关联
        boolean isViewControl = DimMembPermUtil.isViewControl(this.getModelCacheHelper().getModelobj().getId(), dimNum);

        // Null unless a target view id is set; see getTargetTree.
        MemberTree targetTree = this.getTargetTree();
        //1、多维度授权
        if (matchDimGroup != null) {
            for (PermDimGroup dimGroup : matchDimGroup) {

                String dimShortNumStr = dimGroup.getDimShortNumStr();
                // Records are keyed by the group's short-number string; a group with no records,
                // or an empty map, contributes nothing.
                Map<Long, List<RowRecord>> allRowRecords = this.getMultiDimPermRowRecords().get(dimShortNumStr);
                if (allRowRecords != null && !allRowRecords.isEmpty()) {
                    List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dimGroup.getDimNums(), this.getModelCacheHelper(), this.getBizModelId());
                    // 解析权限数据。
                    DimMembPermUtil.parsePermRecord(dimShortNumStr, allRowRecords, dimTrees, this.getMemberPropCache(),
                            this.getPermTypes(), false, memberFilters, permInfo -> {
                                // Called once per parsed permission; only the item for the target
                                // dimension matters, and permissions without one are left
                                // untouched.
                                MemberItem memberItem = permInfo.getMemberGroup().get(dimNum);
                                if (memberItem != null) {
                                    // memberItem.isMember() 成员
                                    // memberItem.isProp() 属性
                                    if (targetTree != null && memberItem.isMember()) {
                                        // With view control and a target view, the item's view
                                        // must equal the target view and the member must exist in
                                        // that view of the tree; otherwise existence in the tree
                                        // is enough.
                                        if (isViewControl && IDUtils.isNotNull(targetViewId)) {
                                            if (IDUtils.equals(memberItem.getViewId(), targetViewId)
                                                    && targetTree.getMember(memberItem.getMemberId(), targetViewId) != null) {
                                                filterMemberIds.add(memberItem.getMemberId());
                                            }
                                        } else {
                                            if (targetTree.getMember(memberItem.getMemberId()) != null) {
                                                filterMemberIds.add(memberItem.getMemberId());
                                            }
                                        }
                                    } else {
                                        // Property items, and any item when there is no target
                                        // tree, are added as they are.
                                        filterMemberIds.add(memberItem.getMemberId());
                                    }
                                    // The callback info records the target dimension as the
                                    // removed dimension on the permission being parsed.
                                    PermCheckCallBackInfo callBackInfo = new PermCheckCallBackInfo();
                                    callBackInfo.setRemoveDim(dimNum);
                                    permInfo.setCallBackInfo(callBackInfo);
                                }
                            });
                }
            }
        }

        //2、单一维度授权
        if (matchSingleDim != null) {
            Map<String, MemberTree> dimTrees = DimMembPermUtil.getDimViewMap(matchSingleDim, this.getModelCacheHelper(), this.getBizModelId());
            Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> singleDimMemberUPermInfo = this.getSingleDimMemberUPermInfo();
            // The single-dimension path runs only when permission info exists for every matched
            // dimension; if any is missing, it adds nothing.
            if (singleDimMemberUPermInfo.keySet().containsAll(matchSingleDim)) {
                // With one matched dimension its members are read directly; with several,
                // readMultiDimPerm reads the target dimension and gates it on the others.
                if (matchSingleDim.size() == 1) {
                    iterateMember(singleDimMemberUPermInfo, dimTrees, matchSingleDim.iterator().next(), (memberId, permVal) -> memberIdsBySingleDim.add(memberId));
                } else {
                    // 参考维度权限验证（成员过滤）
                    this.readMultiDimPerm(matchSingleDim, dimTrees, singleDimMemberUPermInfo, memberFilters, memberIdsBySingleDim, dimNum);
                }
            }
        }

        // The result is the union of the multi-dimension and single-dimension ids.
        if (memberIdsBySingleDim.size() > 0) {
            filterMemberIds.addAll(memberIdsBySingleDim);
        }

        return filterMemberIds;
    }

    /**
     * Looks up the tree only for a non-empty view id and takes the first tree returned; an empty
     * result leaves it null.
     */
    private MemberTree getTargetTree() {
        MemberTree memberTree = null;
        if (IDUtils.isNotEmptyLong(targetViewId)) {
            List<MemberTree> dimViews = DimMembPermUtil.getDimViews(Sets.newHashSet(getDimNum()), this.getModelCacheHelper(), this.getBizModelId());
            if (dimViews.size() > 0)
                memberTree = dimViews.get(0);
        }
        return memberTree;
    }

    private String getDimNum() {
        return targetDimNum;
    }

    /**
     * 初始化受影响的维度
     *
     * @param permGroup 维度权限标识组
     * @param modelId
     * @param permCtrlDimNums 需要管理的维度
     */
    @Override
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
        // The base class sets the matches first; this override then extends its single-dimension
        // set instead of replacing it.
        super.initMatchDimInfo(permGroup, modelId, permCtrlDimNums);

        Set<String> matchSingleDim = this.getMatchSingleDim();
        if (matchSingleDim == null) {
            matchSingleDim = new HashSet<>(16);
        }
        if (refFilterDimNums != null) {
            for (String dimNum : refFilterDimNums) {
                // A reference dimension is used only if it is among the permission-controlled
                // dimensions.
                if (permCtrlDimNums.contains(dimNum)) {
                    matchSingleDim.add(dimNum);
                }
            }
        }
        // The target dimension is added without condition, so the single-dimension path has
        // something to read.
        matchSingleDim.add(targetDimNum);

        this.setMatchSingleDim(matchSingleDim);
    }

    /**
     * 多维度权限验证，成员过滤
     * toCheckDimNums中的维度按照顺序，依次循环过滤，最后剩下的维度可以读出所有成员
     * toCheckDimNums是多个维度涉及到的权限内容，dimTrees是所有维度的成员树
     * 参考维度权限验证，通过参考维度的校验，可以得到可见的成员的范围
     * 例如 参考维度：AccountDim, ProdDim，被控维度: UnitDim
     */
    private void readMultiDimPerm(
            Set<String> toCheckDimNums, Map<String, MemberTree> dimTrees,
            Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> singleDimMemberUPermInfo,
            Map<String, Map<Long, Set<Long>>> filterMemberMap,
            Set<Long> memberIds, String dimNum) {
        // Recomputed per checked dimension, because view control is decided per dimension.
        boolean isViewControl;

        // Each dimension either passes with continue nextCDim or reaches the clear-and-break at
        // the end. Example: with {AccountDim, UnitDim} and target UnitDim, UnitDim fills
        // memberIds; if AccountDim grants none of its filtered members, the result is emptied
        // whatever the iteration order.
        nextCDim:
        for (String cDimNum : toCheckDimNums) {// cDimNum = AccountDim, ProdDim

            isViewControl = DimMembPermUtil.isViewControl(this.getModelCacheHelper().getModelobj().getId(), cDimNum);

            if (cDimNum.equals(dimNum)) {
                iterateMember(singleDimMemberUPermInfo, dimTrees, cDimNum, (memberId, permVal) -> memberIds.add(memberId));
                continue;
            }

            // A null filter map is treated like a dimension with no reference members.
            Map<Long, Set<Long>> refMemberIds = filterMemberMap == null ? null : filterMemberMap.get(cDimNum);
            Map<Long, List<Map<Long, SinglePermInfo>>> dimPermInfo = singleDimMemberUPermInfo.get(cDimNum);
            // With reference members, the dimension passes as soon as one referenced member is
            // granted in any user's entry list.
            if (refMemberIds != null && dimPermInfo != null) {
                MemberTree memberTree = dimTrees.get(cDimNum);
                // One flag for the whole dimension; once any member marks it, the dimension
                // passes.
                BooleanObj hasPerm = new BooleanObj();

                for (Map.Entry<Long, Set<Long>> entry : refMemberIds.entrySet()) {
                    Long viewId = entry.getKey();
                    viewId = DimMembPermUtil.getViewId(isViewControl, viewId);
                    for (Long membId : entry.getValue()) {
                        // Referenced members are looked up in the filter's view (view 0 without
                        // view control). Those not found are ignored; if none are found, the
                        // dimension fails.
                        Member member = memberTree.getMember(membId, viewId);
                        if (member == null) {
                            continue;
                        }
                        for (List<Map<Long, SinglePermInfo>> permInfos : dimPermInfo.values()) {
                            if (permInfos != null) {
                                iteratePermTypeList(permInfos, member, (memberId, permVal) -> hasPerm.mark(true));
                                if (hasPerm.marked()) {
                                    continue nextCDim;
                                }
                            }
                        }
                    }
                }
            } else if (dimPermInfo != null) {//参考集合为空说明没有数据需要过滤
                for (List<Map<Long, SinglePermInfo>> permInfos : dimPermInfo.values()) {
                    if (permInfos != null) {
                        for (Map<Long, SinglePermInfo> permInfoMap : permInfos) {
                            for (SinglePermInfo permInfo : permInfoMap.values()) {
                                if (permInfo != null && ((permInfo.getMemberPermVal() != null && !permInfo.getMemberPermVal().isEmpty()) || (permInfo.getPermPropIds() != null && permInfo.getPermPropIds().size() > 0))) {
                                    continue nextCDim;//这里有数据就继续下一个。
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when the dimension failed: target members gathered so far are dropped
            // and the remaining dimensions are not checked.
            memberIds.clear();
            break;
        }
    }

    private void iterateMember(Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> singleDimMemberUPermInfo, Map<String, MemberTree> memberTrees, String dimNum, BiConsumer<Long, Byte> memberConsumer) {
        // The outer lookup assumes the dimension key is present, which readPerm ensures with its
        // containsAll check; a user without entries yields nothing.
        List<Map<Long, SinglePermInfo>> permInfos = singleDimMemberUPermInfo.get(dimNum).get(this.getTargetUserId());
        if (permInfos == null) {
            return;
        }

        MemberTree memberTree = memberTrees.get(dimNum);

        // The walk starts at the root of the target view, so only members reachable from it are
        // tested.
        Member rootTree = memberTree.getRootMember(targetViewId);
        if (rootTree != null) {
            rootTree.iterate(member -> iteratePermTypeList(permInfos, member, memberConsumer));
        }

        // Property ids are emitted only when the GIVE type is among the requested permission
        // types.
        if (needPropIds()) {
            Set<Long> propValIds = new HashSet<>(16);

            // A property id is kept only if every entry lists it. An entry without properties, or
            // an empty intersection, empties the set and ends the scan.
            scanProps:
            for (Map<Long, SinglePermInfo> permInfoMap : permInfos) {
                for (SinglePermInfo permInfo : permInfoMap.values()) {
                    if (null == permInfo || permInfo.getPermPropIds() == null || permInfo.getPermPropIds().size() <= 0) {
                        propValIds.clear();
                    } else {
                        if (propValIds.isEmpty()) {
                            propValIds.addAll(permInfo.getPermPropIds());
                        } else {
                            propValIds.retainAll(permInfo.getPermPropIds());
                        }
                    }
                    if (propValIds.isEmpty()) {
                        break scanProps;
                    }
                }
            }

            // Each surviving property id gets a value with the bits of all requested permission
            // types set, since the intersection proved all entries list it.
            byte permVal = 0;
            for (DimMembPermType permType : this.getPermTypes()) {
                permVal = permType.setPermValue(permVal, true);
            }

            // An empty intersection emits nothing.
            for (Long propValId : propValIds) {
                memberConsumer.accept(propValId, permVal);
            }
        }
    }

    /**
     * True when any requested permission type is GIVE.
     */
    private boolean needPropIds() {
        for (DimMembPermType permType : this.getPermTypes()) {
            if (permType == DimMembPermType.GIVE) {
                return true;
            }
        }
        return false;
    }

    /**
     * 如果成员是被授权的，那么交给成员处理方法
     *
     * @param permInfos 成员权限
     * @param member 成员
     * @param memberConsumer 成员处理方法
     */
    private void iteratePermTypeList(List<Map<Long, SinglePermInfo>> permInfos, Member member, BiConsumer<Long, Byte> memberConsumer) {
        // Entry index i corresponds to permission type i of getPermTypes. A member is passed on
        // only if every non-empty entry grants it; the first entry that lacks the view key or has
        // the member's bit unset resets the value to 0 and stops. Example: with two entries, if
        // the first grants the bit and the second has no info for the view, nothing is emitted.
        byte permVal = 0;
        // Falls back to the target dimension when the member carries no dimension.
        String dimnumber = this.targetDimNum;
        if (null != member.getDimension()) {
            dimnumber = member.getDimension().getNumber();
        }
        boolean isViewControl = DimMembPermUtil.isViewControl(this.getModelCacheHelper().getModelobj().getId(), dimnumber);

        // Members whose owner is not a view are looked up under view 0.
        Long viewId = 0L;
        if (member.getViewOrDim() instanceof AbstractView) {
            viewId = member.getViewOrDim().getId();
            viewId = DimMembPermUtil.getViewId(isViewControl, viewId);
        }
        for (int index = 0; index < permInfos.size(); index++) {
            Map<Long, SinglePermInfo> permInfoMap = permInfos.get(index);
            // Null or empty entries are skipped instead of failing the member; if every entry is
            // empty, the value stays 0 and nothing is emitted.
            if (null == permInfoMap || permInfoMap.isEmpty()) {
                continue;
            }
            SinglePermInfo permInfo = permInfoMap.get(viewId);

            // The member bitset is indexed by the member's global sequence number.
            if (permInfo == null || !permInfo.getMemberPermVal().get(member.getGlobalSeq())) {
                permVal = 0;
                break;
            } else {
                DimMembPermType permType = this.getPermTypes().get(index);
                permVal = permType.setPermValue(permVal, true);
            }
        }
        // A positive value means at least one entry granted the member and none refused it.
        if (permVal > 0) {
            memberConsumer.accept(member.getId(), permVal);
        }
    }

    /******************************************** 计算处理结束 ********************************************/

    @Override
    protected Map<String, Object> getBaseInfoMap() {
        // Adds the reference and target dimension numbers to the base info; the target view id is
        // not added.
        Map<String, Object> baseInfoMap = super.getBaseInfoMap();
        baseInfoMap.put("refFilterDimNums", refFilterDimNums);
        baseInfoMap.put("targetDimNum", targetDimNum);
        return baseInfoMap;
    }
}

/*
 * Resolves members of one dimension through the set of views it references, where that set is
 * either passed in or worked out lazily from the model cache using the business model id and the
 * dimension number. Lookups by id or number without a view try each referenced view in turn, and
 * fall back to a view-less lookup when no views are referenced. The view-specific lookups refuse
 * any view outside a non-empty referenced set. The view id array and the view id set are each
 * computed once and then reused.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;

import org.jetbrains.annotations.NotNull;

public class MemberTree {
    private final Dimension dimMemberTree;
    private Long[] refViewIds;
    private Set<Long> refViewIdSet;

    private Long bizModelId;

    /**
     * With this constructor bizModelId stays null, so if refViewIdSet is passed as null it is
     * later filled using a null business model id.
     */
    public MemberTree(@NotNull Dimension dimMemberTree, Set<Long> refViewIdSet) {
        this.dimMemberTree = dimMemberTree;
        this.refViewIdSet = refViewIdSet;
    }

    /**
     * Leaves refViewIdSet null, so the first call to getRefViewIdSet computes it from this
     * business model.
     */
    public MemberTree(@NotNull Dimension dimMemberTree, Long bizModelId) {
        this.dimMemberTree = dimMemberTree;
        this.bizModelId = bizModelId;
    }

    public String getDimNum() {
        return dimMemberTree.getDimNum();
    }

    public Member getMember(Long memberId) {
        return getMemberByDefView(memberId, null);
    }

    public Member getMember(String memberNumber) {
        return getMemberByDefView(null, memberNumber);
    }

    /**
     * 使用默认视图查找成员<br>
     *     1、如果引用视图为空，则使用默认视图查找<br>
     *     2、引用视图不空，则依次使用每个引用视图查找，直到查找成功为止<br>
     * @param memberId 成员id
     * @param memNum 成员编码
     * @return 找到的单个成员，若null则未找到。
     */
    private Member getMemberByDefView(Long memberId, String memNum) {
        // The referenced views are always tried in the same order, so a lookup does not depend on
        // earlier lookups.
        Long[] refViewIds = getRefViewIds();
        boolean useId = Objects.nonNull(memberId);

        // With no referenced views the view argument is null, so the dimension answers without
        // view filtering.
        if (refViewIds.length == 0) {
            return useId ? dimMemberTree.getMember(null, memberId) :
                    dimMemberTree.getMember(null, memNum);
        }

        Member member = null;
        // Returns the first view's hit: with views [v1, v2], a member absent from v1 but present
        // in v2 comes from v2, and null is returned only when every view misses.
        for (int index = 0; index < refViewIds.length; index++) {
            Long viewId = refViewIds[index];
            member = useId ? dimMemberTree.getMember(viewId, memberId) :
                    dimMemberTree.getMember(viewId, memNum);
            if (Objects.isNull(member)) {
                continue;
            }
            break;
        }
        return member;
    }

    /**
     * 先用视图是否被引用，从而判断是否要查找，再去查找成员
     */
    public Member getMember(String memNum, Long viewId) {
        // A null or 0 view, or an empty referenced set, disables the filter; otherwise a view not
        // in the set yields null without asking the dimension.
        if (viewId != null && !viewId.equals(0L) && getRefViewIdSet().size() > 0 && !getRefViewIdSet().contains(viewId)) {
            return null;
        }
        return dimMemberTree.getMember(viewId, memNum);
    }

    /**
     * 先用视图是否被引用，从而判断是否要查找，再去查找成员
     */
    public Member getMember(Long memberId, Long viewId) {
        if (viewId != null && !viewId.equals(0L) && getRefViewIdSet().size() > 0 && !getRefViewIdSet().contains(viewId)) {
            return null;
        }
        return dimMemberTree.getMember(viewId, memberId);
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getModelId() {
        if (Objects.nonNull(dimMemberTree) && Objects.nonNull(dimMemberTree.getModel())) {
            return dimMemberTree.getModel().getId();
        }
        // 0 is returned when the dimension has no model.
        return 0L;
    }

    public Long[] getRefViewIds() {
        // Built from the set on the first call and reused afterwards, so later changes to the set
        // do not reach this array.
        if (Objects.isNull(refViewIds)) {
            Set<Long> refViewIdSet = getRefViewIdSet();
            refViewIds = refViewIdSet.toArray(new Long[0]);
        }
        return refViewIds;
    }

    public Set<Long> getRefViewIdSet() {
        if (Objects.isNull(refViewIdSet)) {
            // Only dimensions that carry views look up referenced views, keyed by model, business
            // model and dimension number; other dimensions, or a null list, end with an empty set,
            // which the lookups treat as no view restriction.
            if (SysDimensionEnum.dimHasView(dimMemberTree.getDimNum())) {
                Long modelId = dimMemberTree.getModel().getId();
                List<Long> viewIds = ModelCacheContext.getOrCreate(modelId)
                        .getViewGroupViewsByBusModelAndDimNumber(
                                bizModelId, dimMemberTree.getNumber());
                if (viewIds != null) {
                    refViewIdSet = new HashSet<>(viewIds);
                }
            }
            if (Objects.isNull(refViewIdSet)) {
                refViewIdSet = new HashSet<>(1);
            }
        }
        return refViewIdSet;
    }

    public Member getRootMember(Long viewId) {
        View view = dimMemberTree.getView(viewId);
        if (view != null) {
            Member member = view.getMember(getDimNum());
            // The root is first looked up by the dimension number, then by the dimension number
            // joined to the view number with an underscore; for example, dimension D in view V
            // tries D, then D_V.
            if (member == null) {
                member = view.getMember(getDimNum() + '_' + view.getNumber());
            }
            return member;
        }
        // For an unknown view, the root is looked up by dimension number with no view.
        return dimMemberTree.getMember(null, getDimNum());
    }
}

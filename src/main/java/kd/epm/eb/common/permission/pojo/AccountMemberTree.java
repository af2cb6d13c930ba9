/*
 * Wraps every getMember overload of MemberTree so that each result passes through one filter. When
 * a business model id is given, the constructor loads that model's data set ids once. A member is
 * then returned only if it has no parent or belongs to one of those data sets. Without a business
 * model, lookups behave as in MemberTree.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 科目维度成员树：给了业务模型时，只能取到该业务模型数据集下的科目（顶层成员不限）
 */
public class AccountMemberTree extends MemberTree {

    private final Set<Long> dataSetIds;

    public AccountMemberTree(Dimension dimMemberTree, Long bizModelId) {
        super(dimMemberTree, bizModelId);
        // A null set turns the filter off; the set is fixed at construction, so later data set
        // changes are not seen by this instance.
        dataSetIds = IDUtils.isEmptyLong(bizModelId) ? null
                : new HashSet<>(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId));
    }

    @Override
    public Member getMember(Long memberId) {
        return inBizModel(super.getMember(memberId));
    }

    @Override
    public Member getMember(String memberNumber) {
        return inBizModel(super.getMember(memberNumber));
    }

    @Override
    public Member getMember(String memNum, Long viewId) {
        return inBizModel(super.getMember(memNum, viewId));
    }

    @Override
    public Member getMember(Long memberId, Long viewId) {
        return inBizModel(super.getMember(memberId, viewId));
    }

    private Member inBizModel(Member member) {
        // Null members pass through unchanged, and members with an empty parent id are kept
        // whatever their data set.
        if (member == null || dataSetIds == null || IDUtils.isEmptyLong(member.getParentId())
                || dataSetIds.contains(member.getDatasetId())) {
            return member;
        }
        return null;
    }
}

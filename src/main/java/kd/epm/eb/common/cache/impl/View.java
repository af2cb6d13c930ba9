/*
 * Loads a view's member tree from its view member rows, reusing each member's attributes from the
 * dimension's own tree where the id exists there. Row ids and parent ids are base member ids, so
 * the view tree is linked by the same ids as the dimension's tree. setDimension must be called,
 * and the dimension must be able to load its members, before the first member access.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 维度视图，成员来自 eb_viewmember
 */
public class View extends AbstractView {

    private static final long serialVersionUID = 1L;

    /**
     * 不能建视图的维度
     */
    public static final Collection<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Metric.getNumber())));

    private Long viewGroupId;
    private String source;

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }

    /**
     * 为 1 时是基础视图
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    protected List<Member> loadMembers() {
        Dimension dimension = getDimension();
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_viewmember",
                "memberid, parent.memberid, number, name, membersource, refviewid",
                new QFilter[]{new QFilter("view", "=", getId())}, "dseq, number");
        List<Member> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Long memberId = row.getLong("memberid");
            // On the first row this triggers the dimension's own tree load if it has not run yet;
            // that load uses the dimension's lock, not this view's.
            Member base = dimension.getMember(memberId);
            // An id missing from the dimension gets a fresh member with default attributes.
            Member member = base == null ? new Member() : dimension.copyOf(base);
            member.setId(memberId);
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            // parent.memberid is the parent row's member id, so parents are resolved among this
            // view's ids; a value of 0, or a parent outside the view, puts the member at the top.
            member.setParentId(row.getLong("parent.memberid"));
            member.setSource(row.getString("membersource"));
            member.setRefViewId(row.getLong("refviewid"));
            member.setDimension(dimension);
            // Uses the dimension's shared sequence, so the copy gets the same number as its base
            // member.
            member.setGlobalSeq(dimension.globalSeqOf(memberId));
            members.add(member);
        }
        return members;
    }
}

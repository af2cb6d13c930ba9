/*
 * Loads a dimension's members from its member entity and, separately and lazily, its views; each
 * is cached after its first query. Lookups that take a view id go to the dimension's own tree when
 * the id is null or 0, and to that view's tree otherwise. Views call back into copyOf and
 * globalSeqOf while loading, so a member shared by the dimension and a view carries the same
 * attributes and sequence number. model must be set before the first member or view access, and
 * memberModel before the first member access.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度：成员来自维度指定的成员实体，视图来自 eb_dimensionview
 */
public class Dimension extends AbstractDimension {

    private static final long serialVersionUID = 1L;

    private transient Model model;
    private String memberModel;
    /**
     * Not transient, unlike the tree and the views, so sequence numbers already assigned survive
     * serialization.
     */
    private final Map<Long, Integer> globalSeqs = new HashMap<>(64);
    /**
     * Keyed by view id in view number order, and filled once by views().
     */
    private transient volatile Map<Long, View> views;

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * 存放成员的实体编码
     */
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    /**
     * 视图 id 为空或 0 时取维度自身的成员，否则只在该视图中取
     */
    public Member getMember(Long viewId, Long id) {
        if (viewId == null || viewId == 0L) {
            return getMember(id);
        }
        View view = getView(viewId);
        // An unknown view id gives null; it does not fall back to the dimension's own tree.
        return view == null ? null : view.getMember(id);
    }

    public Member getMember(Long viewId, String number) {
        if (viewId == null || viewId == 0L) {
            return getMember(number);
        }
        View view = getView(viewId);
        return view == null ? null : view.getMember(number);
    }

    /**
     * 维度自身树上的成员
     */
    public Member getStructOfMember(String number) {
        return getMember(number);
    }

    public Member getStructOfMember(Long id) {
        return getMember(id);
    }

    public List<Member> getAllMemberSort() {
        return getAllMembers();
    }

    public List<Member> getAllMembers(Long viewId) {
        if (viewId == null || viewId == 0L) {
            return getAllMembers();
        }
        View view = getView(viewId);
        // An unknown view gives an empty list instead of null.
        return view == null ? new ArrayList<>(0) : view.getAllMembers();
    }

    /**
     * 各视图的全部成员
     */
    public List<Member> getViewMember() {
        List<Member> result = new ArrayList<>(64);
        // A member id held by several views appears once per view.
        for (View view : views().values()) {
            result.addAll(view.getAllMembers());
        }
        return result;
    }

    /**
     * 按编码取成员，找不到的编码跳过
     */
    public List<Member> getMemberByNumbers(Long viewId, Collection<String> numbers) {
        // The result follows the input order; viewId is applied as in getMember(Long, String).
        List<Member> result = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            Member member = getMember(viewId, number);
            if (member != null) {
                result.add(member);
            }
        }
        return result;
    }

    /**
     * 未知或空的视图 id 返回 null
     */
    public View getView(Long viewId) {
        return viewId == null ? null : views().get(viewId);
    }

    public List<Long> getViewList() {
        return new ArrayList<>(views().keySet());
    }

    /**
     * 成员 id 在本维度内的序号，首次出现时分配
     */
    synchronized int globalSeqOf(Long memberId) {
        // The lambda reads the size before the new entry is added, so ids get 0, 1, 2 in
        // first-seen order, and a repeated id returns its existing number. Synchronized on the
        // dimension, the same lock the lazy loaders use, because the HashMap is not safe for
        // concurrent writes.
        return globalSeqs.computeIfAbsent(memberId, k -> globalSeqs.size());
    }

    /**
     * 成员属性的副本，不带树结构
     */
    Member copyOf(Member base) {
        // Leaves id, number, name, parent, children, source and refViewId unset; View.loadMembers
        // fills these from its own row.
        Member member = new Member();
        member.setShowNumber(base.getShowNumber());
        member.setDatasetId(base.getDatasetId());
        member.setAggType(base.getAggType());
        member.setAgg(base.hasAgg());
        member.setStorageType(base.getStorageType());
        member.setDatatype(base.getDatatype());
        member.setDecimalnum(base.getDecimalnum());
        member.setDisable(base.isDisable());
        return member;
    }

    @Override
    protected List<Member> loadMembers() {
        // Rows are filtered to this model and dimension and sorted by dseq then number; that list
        // order becomes the sibling order in the tree.
        DynamicObjectCollection rows = QueryServiceHelper.query(memberModel,
                "id, number, name, shownumber, parent, dataset, datatype, decimalnum, aggoprt, storagetype, isagg, membersource, disable",
                new QFilter[]{new QFilter("model", "=", model.getId()), new QFilter("dimension", "=", getId())}, "dseq, number");
        List<Member> members = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Member member = new Member();
            member.setId(row.getLong("id"));
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            member.setShowNumber(row.getString("shownumber"));
            member.setParentId(row.getLong("parent"));
            long datasetId = row.getLong("dataset");
            // A dataset id of 0 is stored as null.
            member.setDatasetId(datasetId == 0L ? null : datasetId);
            member.setDatatype(row.getString("datatype"));
            member.setDecimalnum(row.getInt("decimalnum"));
            member.setAggType(row.getString("aggoprt"));
            // A missing isagg counts as aggregating, matching the field default.
            member.setAgg(row.get("isagg") == null || row.getBoolean("isagg"));
            member.setStorageType(row.getString("storagetype"));
            member.setSource(row.getString("membersource"));
            member.setDisable(row.getBoolean("disable"));
            member.setDimension(this);
            // A view looks up the dimension's tree on its first row, so the dimension's own
            // members are numbered before any member that exists only in a view.
            member.setGlobalSeq(globalSeqOf(member.getId()));
            members.add(member);
        }
        return members;
    }

    private Map<Long, View> views() {
        Map<Long, View> v = views;
        if (v == null) {
            synchronized (this) {
                if (views == null) {
                    // Built into a local map and published only when complete, so readers on the
                    // fast path never see a partly filled map.
                    Map<Long, View> loaded = new LinkedHashMap<>(8);
                    for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id, number, name, viewgroup, source",
                            new QFilter[]{new QFilter("model", "=", model.getId()), new QFilter("dimension", "=", getId())}, "number")) {
                        View view = new View();
                        view.setId(row.getLong("id"));
                        view.setNumber(row.getString("number"));
                        view.setName(row.getString("name"));
                        view.setViewGroupId(row.getLong("viewgroup"));
                        view.setSource(row.getString("source"));
                        view.setDimension(this);
                        loaded.put(view.getId(), view);
                    }
                    views = loaded;
                }
                v = views;
            }
        }
        return v;
    }
}

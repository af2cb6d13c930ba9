/*
 * Builds member selections for the member picker. It turns a map of member ID to range-type
 * indexes into one query filter over dimension members or view members. It also expands such a map
 * into concrete member IDs or numbers through the model cache, reads view member IDs straight from
 * the database, and opens the multi-dimension picker form as a modal dialog. getMemberRangeFilter
 * reads the picked members' tree fields in one query and ORs one sub-filter per range, while the
 * two expansion methods hand every range other than ONLY to the cache's getMember. All methods are
 * static and share no state.
 */
package kd.epm.eb.common.member.f7;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

public class MemberF7Utils {

    /*
     成员范围过滤
     保存成员和范围对应关系Map<memberid, Set<rangeEnum.getIndex()>>
     遍历所有对应关系，循环生成成员范围过滤值
    */
    public static QFilter getMemberRangeFilter(String entityNumber, Long modelId, Long dimensionId, Long viewId, Map<Long, Set<Integer>> members) {
        // Returns null, meaning no filter, when the model, the dimension or the member map is
        // missing or the map is empty.
        if (Objects.isNull(modelId) || Objects.isNull(dimensionId) || Objects.isNull(members) || members.isEmpty()) {
            return null;
        }
        // _onlyIds first holds members whose whole selection is the member itself; after the query
        // it is cleared and reused to collect every ONLY range found per row.
        Set<Long> _onlyIds = Sets.newHashSetWithExpectedSize(members.size());
        /*
            所有成员的范围都是RangeEnum.ONLY（或为空）时，
            直接返回 idField in onlyIds 的过滤条件
         */
        boolean isAllOnly = true;
        // A member with an empty set, or a set holding just ONLY, needs no tree lookup; any other
        // set makes isAllOnly false and forces the query below.
        for (Map.Entry<Long, Set<Integer>> member : members.entrySet()) {
            Set<Integer> _value = member.getValue();
            if (CollectionUtils.isEmpty(_value)
                    || (_value.size() == 1 && _value.contains(RangeEnum.ONLY.getIndex()))) {
                _onlyIds.add(member.getKey());
                continue;
            }
            isAllOnly = false;
        }

        // 视图使用
        DynamicObject view = null;
        // The query switches to view members only when a view ID is given and the loaded view is
        // not null; otherwise the entity passed in is used.
        if (IDUtils.isNotEmptyLong(viewId)) {
            view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview", "id,number,name,source,usage,version,viewgroup.id");
        }
        String idField = "id";
        String parentIdField = "parent.id";
        QFBuilder _builder = new QFBuilder();
        _builder.add("model", "=", modelId);
        _builder.add("dimension", "=", dimensionId);
        // 查询数据的字段
        String fields;
        // 需要查视图成员表
        if (view != null) {
            // View rows alias memberid as id and parent.memberid as parent.id, so getLong("id")
            // below reads the dimension member ID in both branches, while the returned conditions
            // name the real columns through idField and parentIdField.
            entityNumber = "eb_viewmember";
            _builder.add("view", "=", viewId);
            _builder.add("memberid", "in", members.keySet());
            // parent.id为视图成员的上级ID，单独查出作为viewparentid
            fields = "memberid as id,parent.memberid as parent.id,parent.id viewparentid,longnumber,isleaf";
            idField = "memberid";
            parentIdField = "parent.memberid";
        } else {
            _builder.add("id", "in", members.keySet());
            // PEERS reads the parent as viewparentid in both branches.
            fields = "id,parent.id,parent.id viewparentid,longnumber,isleaf";
        }
        // The shortcut runs after the view branch so idField is already memberid for view queries.
        // Example: {10:[], 11:{ONLY}} gives memberid in (10,11) with a view, id in (10,11)
        // without, and runs no query.
        if (_onlyIds.size() == members.size() && isAllOnly) {
            return new QFilter(idField, "in", _onlyIds);
        }

        QFilter filter = null, _filter = null;
        // One query loads isleaf, longnumber and the parent of the picked members, which the range
        // branches below need.
        DynamicObjectCollection memberObjs = QueryServiceHelper.query(entityNumber, fields, _builder.toArray());
        if (memberObjs != null) {
            _onlyIds.clear();
            for (DynamicObject _member : memberObjs) {
                // Rows are matched back to their range set by the aliased id, so a picked ID that
                // has no row adds nothing, not even its ONLY range.
                Set<Integer> scopeSet = members.get(_member.getLong("id"));
                // An empty or null range set counts as ONLY here too.
                if (CollectionUtils.isEmpty(scopeSet)) {
                    scopeSet = Collections.singleton(RangeEnum.ONLY.getIndex());
                }
                _filter = null;
                // ONLY ranges collect into one IN list. The other ranges of this member are ORed
                // into _filter, as getExcludeMemberId unions them.
                for (int rangeValue : scopeSet) {
                    // _rangeFilter keeps this member's filter from earlier ranges; each branch
                    // below replaces _filter, and the step at the end of the loop ORs the earlier
                    // one back in.
                    QFilter _rangeFilter = _filter;
                    RangeEnum _r = RangeEnum.getRangeByVal(rangeValue);
                    Long memberId = _member.getLong("id");
                    // ONLY skips the OR step, so _filter still equals _rangeFilter and nothing
                    // built so far is lost.
                    if (_r == RangeEnum.ONLY) {
                        _onlyIds.add(memberId);
                        continue;
                    }
                    // 包含下级直属层级的选择范围
                    if (_r == RangeEnum.DIRECTSUB_EXCLUDE
                            || _r == RangeEnum.DIRECTSUB
                            || _r == RangeEnum.DIRECTSUB_DETAIL_EXCLUDE
                            || _r == RangeEnum.DIRECTSUB_NODETAIL_EXCLUDE
                            || _r == RangeEnum.DIRECTSUB_NODETAIL) {
                        // Direct children are rows whose parent is this member; DIRECTSUB adds the
                        // member itself, DIRECTSUB_NODETAIL adds it only when it is not a leaf.
                        _filter = new QFilter(parentIdField, "=", memberId);
                        if (_r == RangeEnum.DIRECTSUB
                                || (_r == RangeEnum.DIRECTSUB_NODETAIL
                                && !_member.getBoolean("isleaf"))) {
                            _filter.or(idField, "=", memberId);
                        }
                        // DIRECTSUB_DETAIL_EXCLUDE keeps leaf children and adds the member only if
                        // it is a leaf itself.
                        if (_r == RangeEnum.DIRECTSUB_DETAIL_EXCLUDE) {
                            _filter.and("isleaf", "=", "1");
                            if (_member.getBoolean("isleaf")) {
                                _filter.or(idField, "=", memberId);
                            }
                        }
                        if (_r == RangeEnum.DIRECTSUB_NODETAIL_EXCLUDE || _r == RangeEnum.DIRECTSUB_NODETAIL) {
                            _filter.and("isleaf", "=", "0");
                        }
                    }
                    // 包含全部下级范围(排除)、(明细)
                    else if (_r == RangeEnum.ALL_EXCLUDE
                            || _r == RangeEnum.ALL) {
                        // 可能存在性能问题
                        _filter = new QFilter("longnumber", "like", _member.getString("longnumber") + "!%");
                        // Descendants match on the longnumber plus the separator: longnumber A!B
                        // gives like 'A!B!%', which takes A!B!C but neither A!BC nor A!B itself,
                        // so ALL ORs the member back in.
                        if (_r == RangeEnum.ALL) {
                            _filter.or(idField, "=", memberId);
                        }
                    }
                    // 包含对等成员范围
                    else if (_r == RangeEnum.PEERS_EXCLUDE
                            || _r == RangeEnum.PEERS) {
                        // Peers are rows under the picked member's viewparentid, which in the view
                        // branch is the row ID of the parent view member; PEERS_EXCLUDE then drops
                        // the member itself.
                        _filter = new QFilter("parent", "=", _member.getLong("viewparentid"));
                        if (_r == RangeEnum.PEERS_EXCLUDE) {
                            _filter.and(idField, "!=", memberId);
                        }
                    }
                    // 包含全部明细成员、全部非明细成员范围
                    else if (_r == RangeEnum.ALL_DETAIL
                            || _r == RangeEnum.ALL_DETAIL_INCLUDE) {
                        // 可能存在性能问题
                        _filter = new QFilter("longnumber", "like", _member.getString("longnumber") + "!%");
                        // ALL_DETAIL keeps leaf descendants and adds the member only if it is a
                        // leaf; ALL_DETAIL_INCLUDE always adds it.
                        _filter.and("isleaf", "=", "1");
                        if (_r == RangeEnum.ALL_DETAIL_INCLUDE
                                || (_r == RangeEnum.ALL_DETAIL && _member.getBoolean("isleaf"))) {
                            _filter.or(idField, "=", memberId);
                        }
                    }
                    // 可能存在性能问题
                    else if (_r == RangeEnum.ALL_NOTDETAIL
                            || _r == RangeEnum.ALL_NOTDETAIL_INCLUDE) {
                        _filter = new QFilter("longnumber", "like", _member.getString("longnumber") + "!%");
                        // ALL_NOTDETAIL keeps non-leaf descendants; only ALL_NOTDETAIL_INCLUDE
                        // adds the member, and just when it is not a leaf.
                        _filter.and("isleaf", "=", "0");
                        if (_r == RangeEnum.ALL_NOTDETAIL_INCLUDE && !_member.getBoolean("isleaf")) {
                            _filter.or(idField, "=", memberId);
                        }
                    }
                    // The identity check stops a filter being ORed with itself when no branch
                    // replaced it, as with ONLY or a range index none of the branches handles.
                    if (_rangeFilter != null && _filter != _rangeFilter) {
                        _filter = _rangeFilter.or(_filter);
                    }
                }
                // Each member's combined filter is ORed into the overall result; a member whose
                // ranges are all ONLY leaves _filter null and adds nothing here.
                if (_filter != null) {
                    if (filter == null) {
                        filter = _filter;
                    } else {
                        filter.or(_filter);
                    }
                }
            }
            // The ONLY members are ORed in as one IN condition after the range filters; when the
            // query returned null, the result stays null.
            if (!_onlyIds.isEmpty()) {
                if (filter == null) {
                    filter = new QFilter(idField, "in", _onlyIds);
                } else {
                    filter.or(idField, "in", _onlyIds);
                }
            }
        }
        return filter;
    }

    /**
     * @param dimNumber  维度编码
     * @param modelId    模型范围ID
     * @param viewId     维度视图ID
     * @param members    key:成员ID/层级ID，value:范围类型
     * @return id set
     */
    public static Set<Long> getExcludeMemberId(String dimNumber, Long modelId, Long viewId,
                                               Map<Long, Set<Integer>> members) {
        // A null model or an empty map gives the immutable empty set, so callers must not add to
        // the result.
        if (null == modelId || null == members || members.isEmpty()) {
            return Collections.emptySet();
        }

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);

        // The result is a set, so a member reached by several keys or ranges appears once.
        Set<Long> result = new HashSet<>(16);
        for (Map.Entry<Long, Set<Integer>> entry : members.entrySet()) {
            for (Integer index : entry.getValue()) {
                // ONLY adds the key itself without a cache lookup; every other index goes to the
                // model cache for this dimension and view, so key 10 with ALL adds the IDs the
                // cache returns for 10 under ALL.
                if (RangeEnum.ONLY.getIndex() == index) {
                    result.add(entry.getKey());
                    continue;
                }

                List<Member> memberList = cacheHelper.getMember(dimNumber, viewId, entry.getKey(), index);
                if (CollectionUtils.isNotEmpty(memberList)) {
                    result.addAll(memberList.stream().map(Member::getId).collect(Collectors.toSet()));
                }
            }
        }
        return result;
    }

    /**
     * @param modelId        模型范围ID
     * @param dimNumber      维度编码
     * @param viewId         维度视图ID
     * @param excludeIdRanges key:成员编码/层级编码，value:范围类型index
     * @return number set
     */
    public static Set<String> getExcludeMemberNum(Long modelId, String dimNumber, Long viewId,
                                                  Map<String, Set<Integer>> excludeIdRanges) {
        // Unlike getExcludeMemberId, keys here are member numbers and the result holds numbers; a
        // null dimension number also returns the immutable empty set.
        if (null == modelId || null == dimNumber || excludeIdRanges.isEmpty()) {
            return Collections.emptySet();
        }

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<String> result = new HashSet<>(16);

        for (Map.Entry<String, Set<Integer>> entry : excludeIdRanges.entrySet()) {
            for (Integer factRangeIndex : entry.getValue()) {
                // ONLY keeps the given number as it is; other ranges are expanded by the cache and
                // contribute the numbers of the members returned.
                if (RangeEnum.ONLY.getIndex() == factRangeIndex) {
                    result.add(entry.getKey());
                    continue;
                }
                List<Member> memberList = cacheHelper.getMember(dimNumber, viewId, entry.getKey(), factRangeIndex);
                if (CollectionUtils.isNotEmpty(memberList)) {
                    result.addAll(memberList.stream().map(Member::getNumber).collect(Collectors.toSet()));
                }
            }
        }

        return result;
    }

    public static Set<Long> queryViewMemberId(@NotNull Long modelId, Long viewId) {
        // Returns null, not an empty set, when IDUtils treats viewId as empty, so callers can tell
        // no view from a view without members.
        if (IDUtils.isNull(viewId)) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        // Collects view member row IDs (fid, not fmemberid) of this view and of any view whose
        // parent is this view, limited to rows whose member source is '1'.
        sql.append("select fid from t_eb_viewmember where fmodelid = ? and fviewid in (select fid from t_eb_dimensionview where fparentid = ? or fid = ?) and fmembersource = '1'", modelId,viewId,viewId);
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(1024);
        try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row r : ds) {
                    viewMemberIds.add(r.getLong("fid"));
                }
            }
        }
        return viewMemberIds;
    }

    public static Set<Long> queryBaseViewMemberId(@NotNull Long modelId, @NotNull Long dimensionId) {
        SqlBuilder sql = new SqlBuilder();
        // First step: find the views whose base view is a source '1' view of this model and
        // dimension.
        sql.append("select fid from t_eb_dimensionview where fbaseviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fsource = '1')",
                modelId, dimensionId);
        // 视图ID
        Set<Long> viewIds = Sets.newLinkedHashSet();
        Set<Long> viewMemberIds = Sets.newLinkedHashSetWithExpectedSize(128);
        try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row r : ds) {
                    viewIds.add(r.getLong("fid"));
                }
            }
        }
        // The second query runs only when such views exist, otherwise an empty set is returned;
        // unlike queryViewMemberId it collects fmemberid, the dimension member IDs, in query
        // order.
        if (!viewIds.isEmpty()) {
            sql = new SqlBuilder();
            sql.append("select fid, fmemberid from t_eb_viewmember where fmodelid = ? and ", modelId)
                    .appendIn("fviewid", viewIds.toArray())
                    .append(" and fmembersource = '1'");
            try (DataSet ds = DB.queryDataSet("queryViewMemberId", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row r : ds) {
                        viewMemberIds.add(r.getLong("fmemberid"));
                    }
                }
            }
        }
        return viewMemberIds;
    }

    public static void openMultiDimMemberF7(List<String> dimNums, Long modelId, Long bizModelId, boolean showVrMember, IFormView formView, Map<String, Object> formParam, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batseldimgroupmemb");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            formShowParameter.setCustomParam("KEY_BUSMODEL_ID", bizModelId);
        }
        formShowParameter.setCustomParam("mutildimf7_dimNums", dimNums);
        formShowParameter.setCustomParam("mutildimf7_showVr", showVrMember);
        if (null != formParam) {
            // formParam is copied after the fixed keys, so an entry with the same key, such as
            // KEY_MODEL_ID, replaces the value set above.
            formShowParameter.getCustomParams().putAll(formParam);
        }
        if (null != closeCallBack) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        formView.showForm(formShowParameter);
    }
}

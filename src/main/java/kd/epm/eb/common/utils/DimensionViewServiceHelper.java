/*
 * Looks up eb_dimensionview records: the set of views that share a view group, a view id found by
 * model, dimension and number, and basic view fields keyed by id. The static group lookup and the
 * instance methods share only the entity name.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度视图服务（eb_dimensionview）
 */
public class DimensionViewServiceHelper {

    private static final String VIEW_ENTITY = "eb_dimensionview";

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 视图及与它同一视图分组的视图，视图 id 为空时为空集合
     */
    public static Set<Long> getViewsByViewId(Long viewId) {
        Set<Long> viewIds = new HashSet<>(4);
        // A null or zero id gives an empty, mutable set.
        if (IDUtils.isNull(viewId)) {
            return viewIds;
        }
        // The given id is included even if no such view exists.
        viewIds.add(viewId);
        DynamicObject view = QueryServiceHelper.queryOne(VIEW_ENTITY, "viewgroup", new QFilter("id", "=", viewId).toArray());
        // Only a non-zero group pulls in other views; every view in that group, this one included,
        // is added.
        if (view != null && IDUtils.isNotNull(view.getLong("viewgroup"))) {
            QueryServiceHelper.query(VIEW_ENTITY, "id", new QFilter("viewgroup", "=", view.getLong("viewgroup")).toArray())
                    .forEach(row -> viewIds.add(row.getLong("id")));
        }
        return viewIds;
    }

    /**
     * 维度下该编码的视图 id，没有时为 0
     */
    public Long queryViewIdByViewNumber(Long modelId, Long dimensionId, String viewNumber) {
        DynamicObject view = QueryServiceHelper.queryOne(VIEW_ENTITY, "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId), new QFilter("number", "=", viewNumber)});
        // Returns 0 rather than null for no match, in line with IDUtils treating 0 as an empty id.
        return view == null ? 0L : view.getLong("id");
    }

    /**
     * 视图 id 到视图（id、编码、名称），空 id 和找不到的视图不在结果中
     */
    public Map<Long, DynamicObject> getViewInfoById(Collection<Long> viewIds) {
        Map<Long, DynamicObject> views = new HashMap<>(8);
        // Null and zero ids are dropped before the query; a null collection throws
        // NullPointerException.
        Set<Long> ids = viewIds.stream().filter(IDUtils::isNotNull).collect(Collectors.toSet());
        QueryServiceHelper.query(VIEW_ENTITY, "id, number, name", new QFilter("id", "in", ids).toArray())
                .forEach(row -> views.put(row.getLong("id"), row));
        return views;
    }
}

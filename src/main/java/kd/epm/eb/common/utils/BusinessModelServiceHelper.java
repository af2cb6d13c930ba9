/*
 * Read-only queries on eb_businessmodel that link business models, their dimension entries and the
 * views those entries use.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务模型服务（eb_businessmodel）
 */
public class BusinessModelServiceHelper {

    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 体系下维度分录引用了该视图的业务模型
     */
    public List<Long> getRefBizModelIdsByViewId(Long viewId, Long modelId) {
        // The LinkedHashSet drops ids repeated when one model has several entry rows using the
        // view, and keeps the query's order by number.
        Set<Long> ids = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("entryentity.view", "=", viewId)}, "number")) {
            ids.add(row.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 业务模型各维度使用的视图（维度编码 -> 视图 id），按视图组引用的维度不在其中
     */
    public static Map<String, Long> getViewIds(Long busModelId) {
        // Keyed by dimension number; if two entry rows share a number, the later row's view
        // replaces the earlier one.
        Map<String, Long> viewIds = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "entryentity.dimension.number, entryentity.view",
                new QFilter("id", "=", busModelId).toArray())) {
            long viewId = row.getLong("entryentity.view");
            // An entry row without a view reads as 0 and is skipped.
            if (viewId != 0L) {
                viewIds.put(row.getString("entryentity.dimension.number"), viewId);
            }
        }
        return viewIds;
    }
}

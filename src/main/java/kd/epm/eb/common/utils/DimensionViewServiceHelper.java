package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度视图服务（eb_dimensionview）
 */
public class DimensionViewServiceHelper {

    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 维度下该编码的视图 id，没有时为 0
     */
    public Long queryViewIdByViewNumber(Long modelId, Long dimensionId, String viewNumber) {
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId), new QFilter("number", "=", viewNumber)});
        return view == null ? 0L : view.getLong("id");
    }
}

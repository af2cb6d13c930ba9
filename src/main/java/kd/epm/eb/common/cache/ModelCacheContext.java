/*
 * Keeps one lazily built model cache per model id for the whole process, loading the model's basic
 * row from epm_model on the first request. ConcurrentHashMap.computeIfAbsent makes concurrent
 * first calls for one id build only one cache. If loading throws, nothing is stored and the next
 * call tries again.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 模型缓存上下文：每个体系一份缓存
 */
public class ModelCacheContext {

    /**
     * No method here removes entries, so a cached model stays for the life of the class.
     */
    private static final Map<Long, IModelCacheHelper> CACHE = new ConcurrentHashMap<>(8);

    /**
     * 当前数据中心（账套）标识
     */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    /**
     * 体系不存在时抛出异常
     */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        // A null modelId fails here, because ConcurrentHashMap rejects null keys.
        return CACHE.computeIfAbsent(modelId, id -> new ModelCacheHelper(loadModel(id)));
    }

    private static Model loadModel(Long modelId) {
        // Only the basic columns are read; a missing row raises a business exception, so no cache
        // is created for an unknown id.
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id, number, name, shownumber, reporttype, datasource",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (row == null) {
            throw new KDBizException(ResManager.loadResFormat("体系不存在：%1。", "ModelCacheContext_0", "epm-eb-common", modelId));
        }
        Model model = new Model();
        model.setId(row.getLong("id"));
        model.setNumber(row.getString("number"));
        model.setName(row.getString("name"));
        model.setShowNumber(row.getString("shownumber"));
        model.setReportType(row.getString("reporttype"));
        model.setDataSourceId(row.getLong("datasource"));
        return model;
    }
}

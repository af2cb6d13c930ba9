/*
 * Answers admin questions about epm_model: whether a user administers a given model, and which
 * models a user administers, optionally limited to one application type.
 */
package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 体系服务（epm_model）：体系管理员记在体系的分录 modeladmin 中
 */
public class ModelServiceHelper {

    private static final String MODEL_ENTITY = "epm_model";

    /**
     * 用户是否是体系管理员（有体系根节点权限）
     */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        // Null or zero ids return false at once, without a query.
        if (IDUtils.isNull(userId) || IDUtils.isNull(modelId)) {
            return false;
        }
        return QueryServiceHelper.exists(MODEL_ENTITY, new QFilter[]{new QFilter("id", "=", modelId),
                new QFilter("modeladmin.user", "=", userId)});
    }

    /**
     * 用户在应用下可用的体系（用户是管理员的体系），应用为空时不限应用；按线程缓存见 EpmThreadLocalUtils.getLimitedModelListByUser
     */
    public static Set<Long> $getLimitedModelListByUser(ApplicationTypeEnum application, Long userId) {
        // The filter goes through the admin entry, so a model can match on more than one entry
        // row; the set keeps each id only once.
        QFilter filter = new QFilter("modeladmin.user", "=", userId);
        if (application != null) {
            // The application type is compared against the model's reporttype field.
            filter.and("reporttype", "=", application.getIndex());
        }
        Set<Long> modelIds = new HashSet<>(8);
        for (DynamicObject model : QueryServiceHelper.query(MODEL_ENTITY, "id", filter.toArray())) {
            modelIds.add(model.getLong("id"));
        }
        return modelIds;
    }
}

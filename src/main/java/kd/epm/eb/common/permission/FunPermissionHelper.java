/*
 * Answers function permission questions from the platform's perm_funcgrant grants, always matching
 * the user together with every user group the user belongs to. checkItemPermission tests for one
 * grant, optionally scoped to a model. $getEffectiveByPermModel combines the models the user may
 * use in an application with the models where the user holds any grant on an entity.
 */
package kd.epm.eb.common.permission;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 功能权限：授权记在平台的 perm_funcgrant 中（用户或用户组、体系、应用、实体、权限项）
 */
public class FunPermissionHelper {

    private static final String FUNC_GRANT_ENTITY = "perm_funcgrant";

    private static final String DATASOURCE_ENTITY = "epbs_datasource";

    /**
     * 数据源不按体系授权
     */
    public static boolean isDatasource(String entity) {
        return DATASOURCE_ENTITY.equals(entity);
    }

    /**
     * 用户（本人或所在用户组）是否被授予应用下实体的权限项：0 表示无权限，1 表示有权限
     *
     * @param checkModel 是否只认此体系下的授权（数据源不按体系）
     */
    public static int checkItemPermission(long userId, long modelId, String appId, String entity, String permItemId,
                                          IFormView view, boolean checkModel) {
        // Group ids come from UserUtils.getAllRefUserGroupIds, so a grant made to any of the
        // user's groups counts as the user's.
        QFilter filter = new QFilter("userid", "in", UserUtils.getAllRefUserGroupIds(userId));
        filter.and("appid", "=", appId).and("entity", "=", entity).and("permitemid", "=", permItemId);
        // Datasource grants match across all models even when checkModel is true.
        if (checkModel && !isDatasource(entity)) {
            filter.and("dimobjid", "=", modelId);
        }
        // An existence check, so duplicate grants still give 1.
        return QueryServiceHelper.exists(FUNC_GRANT_ENTITY, filter.toArray()) ? 1 : 0;
    }

    /**
     * 按体系控制权限的实体，其功能权限在哪些体系下生效：用户在应用下可用的体系（按线程缓存见
     * EpmThreadLocalUtils.getEffectiveByPermModel），以及用户在应用下被授予此实体权限的体系
     */
    public static Set<Long> $getEffectiveByPermModel(Long userId, String entity, ApplicationTypeEnum application) {
        Set<Long> modelIds = EpmThreadLocalUtils.getLimitedModelListByUser(application, userId);
        QFilter filter = new QFilter("userid", "in", UserUtils.getAllRefUserGroupIds(userId)).and("entity", "=", entity);
        // With a null application no app filter is added, so grants from every app are counted.
        if (application != null) {
            AppInfo app = AppMetadataCache.getAppInfo(application.getAppnum());
            // When the application metadata is not found, only the limited model set is returned
            // and no grants are queried.
            if (app == null) {
                return modelIds;
            }
            filter.and("appid", "=", app.getId());
        }
        // Grant models are added into the set obtained from getLimitedModelListByUser, and that
        // same set object is returned.
        for (DynamicObject grant : QueryServiceHelper.query(FUNC_GRANT_ENTITY, "dimobjid", filter.toArray())) {
            modelIds.add(grant.getLong("dimobjid"));
        }
        return modelIds;
    }
}

package kd.epm.eb.common.permission;

import java.util.Set;

import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ModelServiceHelper;

/**
 * 功能权限
 */
public class FunPermissionHelper {

    /**
     * 按体系控制权限的实体，其功能权限在哪些体系下生效：用户在应用下可用的体系（按线程缓存见
     * EpmThreadLocalUtils.getEffectiveByPermModel）
     */
    public static Set<Long> $getEffectiveByPermModel(Long userId, String entity, ApplicationTypeEnum application) {
        return ModelServiceHelper.$getLimitedModelListByUser(application, userId);
    }
}

package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * 用户（bos_user）
 */
public class UserUtils {

    private static final String USER_ENTITY = "bos_user";

    /**
     * 当前用户 id
     */
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * 当前用户名称，用户不存在时为 null
     */
    public static String getUserName() {
        DynamicObject user = QueryServiceHelper.queryOne(USER_ENTITY, "name", new QFilter("id", "=", getUserId()).toArray());
        return user == null ? null : user.getString("name");
    }

    /**
     * @param includeDisabled 是否包含已禁用的用户
     */
    public static List<UserInfo> getUserInfo(Set<Long> userIds, boolean includeDisabled) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", "in", userIds);
        if (!includeDisabled) {
            filter.and("enable", "=", "1");
        }
        List<UserInfo> users = new ArrayList<>(userIds.size());
        for (DynamicObject user : QueryServiceHelper.query(USER_ENTITY, "id, name", filter.toArray())) {
            users.add(new UserInfo(user.getLong("id"), user.getString("name")));
        }
        return users;
    }
}

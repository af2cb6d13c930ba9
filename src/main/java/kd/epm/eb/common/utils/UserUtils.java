/*
 * Reads users and user groups: the current user's id and name, user ids and names with or without
 * disabled users, and every group a user or group belongs to, up to the root. Group membership
 * comes from bos_usergroupstaff, and the hierarchy from each group's parent in bos_usergroup, with
 * one query per level.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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
    private static final String USER_GROUP_ENTITY = "bos_usergroup";
    private static final String USER_GROUP_STAFF_ENTITY = "bos_usergroupstaff";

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
            // Empty input returns an immutable empty list, while all other results are mutable.
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", "in", userIds);
        if (!includeDisabled) {
            // Without includeDisabled, only rows whose enable flag is "1" are kept.
            filter.and("enable", "=", "1");
        }
        List<UserInfo> users = new ArrayList<>(userIds.size());
        for (DynamicObject user : QueryServiceHelper.query(USER_ENTITY, "id, name", filter.toArray())) {
            users.add(new UserInfo(user.getLong("id"), user.getString("name")));
        }
        return users;
    }

    /**
     * 用户所在的用户组（含各级上级组）及用户本身：上级组在前，用户在最后
     */
    public static List<Long> getAllRefUserGroupIds(Long userId) {
        Set<Long> ids = getRefGroupIds(userId);
        // Appending to the insertion-ordered set puts the id after its groups; an id already
        // present keeps its place.
        ids.add(userId);
        return new ArrayList<>(ids);
    }

    /**
     * 每个用户（或用户组）所在的用户组（含各级上级组）
     *
     * @param includeSelf 是否包含其本身
     */
    public static Map<Long, Set<Long>> getAllRefUserInfo(List<Long> userIds, boolean includeSelf) {
        Map<Long, Set<Long>> result = new HashMap<>(userIds.size());
        for (Long userId : userIds) {
            Set<Long> ids = getRefGroupIds(userId);
            if (includeSelf) {
                ids.add(userId);
            }
            result.put(userId, ids);
        }
        return result;
    }

    /**
     * 用户的直属用户组，或用户组的上级组，再逐级向上；每条链上级在前
     */
    private static Set<Long> getRefGroupIds(Long userOrGroupId) {
        List<Long> groupIds = new ArrayList<>(4);
        for (DynamicObject staff : QueryServiceHelper.query(USER_GROUP_STAFF_ENTITY, "group",
                new QFilter("user", "=", userOrGroupId).toArray())) {
            groupIds.add(staff.getLong("group"));
        }
        // The id is also treated as a group, so a group id yields its parent. A plain user has no
        // group row, and the 0 returned for it is skipped below.
        groupIds.add(getParentGroupId(userOrGroupId));
        Set<Long> result = new LinkedHashSet<>(8);
        for (Long groupId : groupIds) {
            LinkedList<Long> chain = new LinkedList<>();
            // Climbing stops at an empty parent, at an id already collected from an earlier chain,
            // or at an id repeated in this chain, so cycles end. Example: a user in G3 and G4,
            // with G3 under G2 under G1 and G4 under G2, gives G1, G2, G3, then G4.
            for (Long id = groupId; IDUtils.isNotNull(id) && !result.contains(id) && !chain.contains(id); id = getParentGroupId(id)) {
                chain.addFirst(id);
            }
            result.addAll(chain);
        }
        return result;
    }

    private static Long getParentGroupId(Long groupId) {
        DynamicObject group = QueryServiceHelper.queryOne(USER_GROUP_ENTITY, "parent", new QFilter("id", "=", groupId).toArray());
        // A missing group counts as having no parent.
        return group == null ? 0L : group.getLong("parent");
    }
}

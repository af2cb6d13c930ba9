/*
 * Computes a permission version per user for one dimension combination by summing the version
 * column of eb_dimmembperm rows. Owners are expanded first, to users plus their groups unless
 * isGroup is set, and all owners are queried together. Each user's total is then assembled from
 * the sums of its owners.
 */
package kd.epm.eb.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限版本：eb_dimmembperm 每条记录的权限行每次保存都换一个版本
 */
public class DimMembPermVerHelper {

    /**
     * 每个用户在一组维度上的权限版本，没有权限行时为 0
     *
     * @param isGroup true 时按权限所有者本身取版本；false 时按用户取，合计其所在各级用户组的版本（用户的权限含其用户组的权限）
     */
    public static Map<Long, Long> batGetMemberPermVersion(String dimShortNumsStr, Long modelId, Long bizModelId,
                                                          List<Long> userIds, boolean isGroup) {
        // With isGroup each id is its own only owner; otherwise each user maps to the set of
        // owners whose rows it inherits.
        Map<Long, Set<Long>> refOwners = isGroup ? null : UserUtils.getAllRefUserInfo(userIds, true);
        Set<Long> owners = new HashSet<>(userIds);
        if (refOwners != null) {
            refOwners.values().forEach(owners::addAll);
        }
        Map<Long, Long> ownerVersions = new HashMap<>(owners.size());
        for (DynamicObject row : QueryServiceHelper.query(MembPermRecordUtil.PERM_ENTITY, "userid, version", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimshortnums", "=", dimShortNumsStr),
                new QFilter("userid", "in", owners)})) {
            // Several rows for one owner add up; for example, rows with versions 3 and 4 give 7.
            ownerVersions.merge(row.getLong("userid"), row.getLong("version"), Long::sum);
        }
        Map<Long, Long> result = new HashMap<>(userIds.size());
        for (Long userId : userIds) {
            long version = 0L;
            // Example: a user whose owners are 1, 10 and 20, with sums 3 for owner 1, 5 for owner
            // 10 and no rows for owner 20, gets 8. A user whose owners have no rows gets 0.
            for (Long owner : refOwners == null ? Collections.singleton(userId) : refOwners.get(userId)) {
                version += ownerVersions.getOrDefault(owner, 0L);
            }
            result.put(userId, version);
        }
        return result;
    }
}

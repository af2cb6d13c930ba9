/*
 * Keeps a process-wide cache of member permission items, keyed by model, business model, user,
 * dimension short-number string and group flag, for single-dimension read/write bit sets and
 * multi-dimension row records. Each public lookup first fetches current permission versions and
 * related user groups. getCacheItem then returns the entries whose version and group set still
 * match, dropping stale ones and reporting misses. Misses are loaded through the permission
 * utilities, merged or wrapped in MemberPermCacheItem, and stored with putCacheItem. The shared
 * map and its running size total are changed under the class lock, and the oldest-loaded entries
 * are evicted once the total passes its ceiling.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class DimMembPermCacheContext {

    /**
     * Shared by all threads; each value is one user's item for one key built by buildCacheStr, and
     * its estimated size is counted in allCapacity.
     */
    private static final Map<String, MemberPermCacheItem> allPermItem = new ConcurrentHashMap<>();

    /**
     * Sum of getCapacity over stored items; every change to it happens inside a block synchronized
     * on this class, together with the matching map change.
     */
    private static volatile int allCapacity = 0;

    /**
     * Passed to parseSingleDimPermBat; buildSinglePerm reads each user's returned list as index 0
     * for read and index 1 for write.
     */
    private final static List<DimMembPermType> dataPermTypes = Arrays.asList(DimMembPermType.READ, DimMembPermType.WRITE);

    /**
     * Estimated-size ceiling of 4,000,000 units; passing it in putCacheItem triggers eviction.
     */
    private final static int maxCapacity = 2 * 2000 * 1000;

    /**
     * Eviction stops once the total is at or below 3,000,000, which is 75% of the ceiling.
     */
    private final static int normalCapacity = (int) (maxCapacity * 0.75);

    /**
     * An item whose own estimate exceeds 1,000,000 is never stored.
     */
    private final static int normalItemCapacity = maxCapacity / 4;

    /**
     * Looks up only the target user's item first; the permissions of allRefUserIds are loaded and
     * merged only when that item is missing or stale.
     */
    public static MemberPermCacheItem getOrCreateSingleDimPerm(Long modelId, Long bizModelId, String dimNum, Long targetUser
            , List<Long> allRefUserIds, boolean isGroup) {

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, Collections.singletonList(dimNum), false);

        List<Long> userIds = Collections.singletonList(targetUser);
        // Versions are fetched fresh on each call; getCacheItem treats a cached item as stale when
        // its version differs from this map's value.
        Map<Long, Long> userVersionMap = DimMembPermVerHelper.batGetMemberPermVersion(dimShortNumsStr, modelId, bizModelId, userIds, isGroup);
        Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(userIds, false);
        // No consumer is passed, so a miss simply leaves the target out of the returned map and
        // get yields null.
        MemberPermCacheItem memberPermCacheItem = getCacheItem(modelId, bizModelId, dimShortNumsStr, isGroup, userIds, null, userVersionMap, allRefUserInfo, null)
                .get(targetUser);

        if (memberPermCacheItem == null) {
            // 缓存未命中，加载当前用户及关联用户的权限
            memberPermCacheItem = loadSingleDimPermInfo(modelId, bizModelId, dimNum, dimShortNumsStr, targetUser, allRefUserIds, isGroup);
        }
        return memberPermCacheItem;
    }

    /**
     * Builds the target user's item as the union of the read and write bit sets of its related
     * users. Cached related users contribute their stored items, and the rest are parsed in one
     * batch and each stored under its own key. The target is always reparsed and merged, and its
     * merged item is stored last under the target's key.
     */
    private static MemberPermCacheItem loadSingleDimPermInfo(Long modelId, Long bizModelId, String dimNum, String dimShortNumsStr
            , Long targetUser, List<Long> allRefUserIds, boolean isGroup) {

        List<Long> notExistUserGroupIds = new ArrayList<>(allRefUserIds.size());

        // 用户所有成员版本
        Map<Long, Long> userVersionMap = DimMembPermVerHelper.batGetMemberPermVersion(dimShortNumsStr, modelId, bizModelId, allRefUserIds, isGroup);

        Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(allRefUserIds, false);

        // targetUser is passed as ignoreUser so it never comes back as a hit; every other miss is
        // appended to notExistUserGroupIds.
        Map<Long, MemberPermCacheItem> userPermMap = getCacheItem(modelId, bizModelId, dimShortNumsStr, isGroup, allRefUserIds, targetUser, userVersionMap, allRefUserInfo, notExistUserGroupIds::add);

        // Added after the lookup so the target is parsed even when absent from allRefUserIds; if
        // it is present, the ignore above keeps it from being listed twice.
        notExistUserGroupIds.add(targetUser);

        MemberPermCacheItem cacheItem = new MemberPermCacheItem();
        // 获取所有未缓存用户的权限并合并到当前用户
        Map<Long, List<Map<Long, SinglePermInfo>>> singleDimPermBat = DimMembPermUtil
                .parseSingleDimPermBat(modelId, bizModelId, dimNum, notExistUserGroupIds,
                        dataPermTypes, isGroup);
        // A related user with no parsed permissions is still cached, as an empty item, so the next
        // call hits instead of reparsing; the target user is only merged here, never stored.
        for (Long userId : notExistUserGroupIds) {
            List<Map<Long, SinglePermInfo>> permInfos = singleDimPermBat.get(userId);

            if (permInfos != null) {
                // 将权限转换为查询结果
                Map<Long, BitSet> readPermInfos = new HashMap<>(permInfos.size());
                Map<Long, BitSet> writePermInfos = new HashMap<>(permInfos.size());
                buildSinglePerm(permInfos, readPermInfos, writePermInfos);
                // Capacity 0 is a placeholder; putCacheItem computes and sets the real estimate.
                MemberPermCacheItem memberPermCacheItem = new MemberPermCacheItem(userVersionMap.get(userId)
                        , 0, System.currentTimeMillis(), readPermInfos, writePermInfos);
                // 合并到当前用户
                mergeSinglePerm(memberPermCacheItem, cacheItem);
                if (!userId.equals(targetUser)) {
                    memberPermCacheItem.setRefUserGroups(allRefUserInfo.get(userId));
                    putCacheItem(buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, isGroup), memberPermCacheItem);
                }
            } else if (!userId.equals(targetUser)) { // 无权限信息，目标用户的条目在最后写入
                MemberPermCacheItem memberPermCacheItem = MemberPermCacheItem.getEmptyItem(userVersionMap.get(userId));
                memberPermCacheItem.setRefUserGroups(allRefUserInfo.get(userId));
                memberPermCacheItem.setLoadTime(System.currentTimeMillis());
                putCacheItem(buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, isGroup), memberPermCacheItem);
            }
        }
        // 合并已存在缓存的权限
        userPermMap.values().forEach(permInfo -> mergeSinglePerm(permInfo, cacheItem));
        // 把最终权限信息写入缓存
        cacheItem.setVersion(userVersionMap.get(targetUser));
        cacheItem.setLoadTime(System.currentTimeMillis());
        // The merged item counts as empty unless some view holds a non-null read or write bit set.
        // Example: {5: [null, null]} stays empty, while {5: [null, bits]} does not.
        boolean isEmpty = cacheItem.getSingleDimPermInfos() == null || cacheItem.getSingleDimPermInfos().isEmpty();
        if (!isEmpty) {
            isEmpty = true;
            for (BitSet[] infos : cacheItem.getSingleDimPermInfos().values()) {
                // Stops scanning further views once an earlier view has shown a non-null bit set.
                if (!isEmpty) {
                    break;
                }
                if (infos != null) {
                    for (BitSet info : infos) {
                        if (info != null) {
                            isEmpty = false;
                            break;
                        }
                    }
                }
            }
        }
        cacheItem.setEmpty(isEmpty);
        // These groups are what getCacheItem later compares with a fresh group lookup to detect
        // membership changes.
        cacheItem.setRefUserGroups(allRefUserInfo.get(targetUser));
        putCacheItem(buildCacheStr(dimShortNumsStr, modelId, bizModelId, targetUser, isGroup), cacheItem);
        return cacheItem;
    }

    /**
     * Entry 0 of the list fills readPermInfos and entry 1 fills writePermInfos. A one-entry list
     * leaves write untouched, and null or empty input or a null target map changes nothing.
     */
    public static void buildSinglePerm(List<Map<Long, SinglePermInfo>> permInfos,
                                       @NotNull Map<Long, BitSet> readPermInfos, @NotNull Map<Long, BitSet> writePermInfos) {
        if (permInfos == null || permInfos.size() == 0 || readPermInfos == null || writePermInfos == null) {
            return;
        }
        buildSinglePerm(permInfos == null || permInfos.size() == 0 ? null : permInfos.get(0), readPermInfos);
        buildSinglePerm(permInfos == null || permInfos.size() <= 1 ? null : permInfos.get(1), writePermInfos);
    }

    /**
     * A view whose SinglePermInfo is null is kept with a null bit set rather than dropped, so its
     * key still appears in permInfos.
     */
    public static void buildSinglePerm(Map<Long, SinglePermInfo> singlePermInfoMap, @NotNull Map<Long, BitSet> permInfos) {
        if (singlePermInfoMap == null || singlePermInfoMap.size() == 0 || permInfos == null) {
            return;
        }
        for (Map.Entry<Long, SinglePermInfo> entry : singlePermInfoMap.entrySet()) {
            if (entry.getValue() == null) {
                permInfos.put(entry.getKey(), null);
            } else {
                permInfos.put(entry.getKey(), entry.getValue().getMemberPermVal());
            }
        }
    }

    /**
     * ORs the source's read and write bit sets into the target view by view, giving the union of
     * both users' permissions. Both reads go through getSingleDimPermInfo, so a key-0 entry in
     * either item is what is read for every viewId.
     */
    private static void mergeSinglePerm(MemberPermCacheItem sourceItem, MemberPermCacheItem targetItem) {
        if (sourceItem == null || targetItem == null || sourceItem.getSingleDimPermInfos() == null ||
                sourceItem.getSingleDimPermInfos().isEmpty()) {
            return;
        }
        for (Long viewId : sourceItem.getSingleDimPermInfos().keySet()) {
            BitSet singleDimReadPermInfo = sourceItem.getSingleDimReadPermInfo(viewId);
            if (singleDimReadPermInfo != null) {
                BitSet targetReadPermInfo = targetItem.getSingleDimReadPermInfo(viewId);
                if (targetReadPermInfo == null) {
                    // A fresh BitSet is created instead of storing the source's, so later or calls
                    // change only the target and never a bit set held by another cached item.
                    targetReadPermInfo = new BitSet();
                    targetItem.setSingleDimReadPermInfo(viewId, targetReadPermInfo);
                }
                targetReadPermInfo.or(singleDimReadPermInfo);
            }
            BitSet singleDimWritePermInfo = sourceItem.getSingleDimWritePermInfo(viewId);
            if (singleDimWritePermInfo != null) {
                BitSet targetWritePermInfo = targetItem.getSingleDimWritePermInfo(viewId);
                if (targetWritePermInfo == null) {
                    targetWritePermInfo = new BitSet();
                    targetItem.setSingleDimWritePermInfo(viewId, targetWritePermInfo);
                }
                targetWritePermInfo.or(singleDimWritePermInfo);
            }
        }
    }

    /**
     * 获取用户的小单元权限(多维)
     */
    public static Map<Long, MemberPermCacheItem> batGetOrCreateMultiPerm(Long modelId, Long bizModelId, List<String> dimNums, List<Long> userIds) {

        // Version lookups and cache keys in this method always use the group flag true.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);

        // 需要重新加载的用户
        List<Long> notExistUser = new ArrayList<>(16);

        // 用户所有成员版本
        Map<Long, Long> versionMap = DimMembPermVerHelper.batGetMemberPermVersion(dimShortNumsStr, modelId, bizModelId
                , userIds, true);
        // 批量获取
        Map<Long, Set<Long>> allRefUserInfo = UserUtils.getAllRefUserInfo(userIds, false);
        // Hits go straight into result; each miss is appended to notExistUser for the batch load
        // below.
        Map<Long, MemberPermCacheItem> result = getCacheItem(modelId, bizModelId, dimShortNumsStr, true, userIds, null, versionMap, allRefUserInfo, notExistUser::add);

        // All missing users are loaded with one getUserPermRowRecords call rather than one query
        // per user.
        if (notExistUser.size() > 0) {
            // 获取有权限的用户
            Map<Long, List<RowRecord>> rowRecords = MembPermRecordUtil.getUserPermRowRecords(modelId, bizModelId, dimNums,
                    notExistUser, PermGroupEnum.DATA, false, true, false);

            for (Long userId : notExistUser) {
                MemberPermCacheItem memberPermCacheItem = new MemberPermCacheItem(versionMap.get(userId), 0, System.currentTimeMillis(), rowRecords == null ? null : rowRecords.get(userId));
                // A user with no row records is marked empty but still cached, so it is not
                // reloaded until its version or groups change.
                if (memberPermCacheItem.getMultiDimPermInfo() == null) {
                    memberPermCacheItem.setEmpty(true);
                }
                memberPermCacheItem.setRefUserGroups(allRefUserInfo.get(userId));
                String cacheStr = buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, true);
                // Put into result even when putCacheItem declines to store the item because of its
                // size.
                result.put(userId, memberPermCacheItem);
                putCacheItem(cacheStr, memberPermCacheItem);
            }
        }
        return result;
    }

    /**
     * Example: model 1, business model 2, user 3, dimension string "A" and group true give
     * "1-2-3-A-1".
     */
    public static String buildCacheStr(String dimShortNumStr, Long modelId, Long bizModelId, Long userId, boolean isGroup) {
        return String.valueOf(modelId) + '-'
                + bizModelId + '-'
                + userId + '-'
                + dimShortNumStr + '-'
                + (isGroup ? '1' : '0');
    }

    /**
     * An item is stale when its version differs from versionMap, or when both group sets exist and
     * differ in size or content. A user missing from versionMap compares against null, so its item
     * is always stale. Stale items are removed and reported to notExistConsumer like misses; with
     * a null consumer they are just left out.
     */
    private static Map<Long, MemberPermCacheItem> getCacheItem(Long modelId, Long bizModelId, String dimShortNumsStr, boolean refGroup,
                                                               List<Long> userIds, Long ignoreUser, Map<Long, Long> versionMap, Map<Long, Set<Long>> allRefUserInfo
            , Consumer<Long> notExistConsumer) {
        Map<Long, MemberPermCacheItem> result = new HashMap<>(userIds.size());
        for (Long userId : userIds) {
            // 忽略的用户（自己）
            if (userId.equals(ignoreUser)) {
                continue;
            }
            String cacheKey = buildCacheStr(dimShortNumsStr, modelId, bizModelId, userId, refGroup);
            MemberPermCacheItem memberPermCacheItem = allPermItem.get(cacheKey);
            // 版本
            Long version = versionMap.get(userId);
            // 检查缓存有效性
            if (memberPermCacheItem != null) {
                Set<Long> newRefUserGroup = allRefUserInfo.get(userId);
                Set<Long> nowRefUserGroup = memberPermCacheItem.getRefUserGroups();
                if (!memberPermCacheItem.getVersion().equals(version) ||
                        newRefUserGroup != null && nowRefUserGroup != null &&
                                (newRefUserGroup.size() != nowRefUserGroup.size() ||
                                        !newRefUserGroup.containsAll(nowRefUserGroup))
                ) {
                    // Holding the class lock keeps the removal and the allCapacity change in step
                    // with putCacheItem.
                    synchronized (DimMembPermCacheContext.class) {
                        // Only this stale item, if still stored, is removed and subtracted.
                        if (allPermItem.remove(cacheKey, memberPermCacheItem)) {
                            allCapacity -= memberPermCacheItem.getCapacity();
                        }
                        memberPermCacheItem = null;
                    }
                }
            }
            if (memberPermCacheItem != null) {
                // Refreshing the load time on each hit makes eviction in putCacheItem drop the
                // least recently used entries first.
                memberPermCacheItem.setLoadTime(System.currentTimeMillis());
                result.put(userId, memberPermCacheItem);
            } else if (notExistConsumer != null) {
                notExistConsumer.accept(userId);
            }
        }
        return result;
    }

    /**
     * Estimates the item's size in rough 8-byte units, records it on the item, and stores the item
     * unless that estimate alone exceeds normalItemCapacity.
     */
    private static void putCacheItem(String cacheKey, MemberPermCacheItem cacheItem) {
        int capacity = 0;
        // 多维权限缓存大小计算
        List<RowRecord> multiDimPermInfo = cacheItem.getMultiDimPermInfo();
        if (multiDimPermInfo != null) {
            // Each row counts its referenced row indexes, two units per member record and one for
            // its id. Example: 3 indexes and 4 member records give 3 + 8 + 1 = 12.
            for (RowRecord rowRecord : multiDimPermInfo) {
                if (rowRecord.getRefRowsIndex() != null) {
                    capacity += rowRecord.getRefRowsIndex().size();
                }
                if (rowRecord.getMemberRecords() != null) {
                    capacity += rowRecord.getMemberRecords().size() * 2;
                }
                capacity += 1;      // id
            }
        }

        // 单维权限缓存大小计算
        if (cacheItem.getSingleDimPermInfos() != null) {
            for (Long viewId : cacheItem.getSingleDimPermInfos().keySet()) {
                BitSet singleDimReadPermInfo = cacheItem.getSingleDimReadPermInfo(viewId);
                if (singleDimReadPermInfo != null) {
                    // BitSet.size() is the allocated bit count, so dividing by 64 gives the number
                    // of long words; for example, 192 bits count 3.
                    capacity += singleDimReadPermInfo.size() / 64;
                }
                BitSet singleDimWritePermInfo = cacheItem.getSingleDimWritePermInfo(viewId);
                if (singleDimWritePermInfo != null) {
                    capacity += singleDimWritePermInfo.size() / 64;
                }
            }
        }

        // 关联组织缓存信息计算
        Set<Long> refUserGroups = cacheItem.getRefUserGroups();
        if (refUserGroups != null) {
            capacity += refUserGroups.size();
        }

        // 计算key大小
        capacity += cacheKey.length() * 2 / 8;

        // Set before the size check so that a later replacement or eviction subtracts exactly what
        // was added.
        cacheItem.setCapacity(capacity);
        if (capacity > normalItemCapacity) {
            // 超过阈值不进入缓存
            return;
        }

        synchronized (DimMembPermCacheContext.class) {
            // A replaced item's size is subtracted so repeated puts under one key do not inflate
            // the total.
            MemberPermCacheItem replaced = allPermItem.put(cacheKey, cacheItem);
            if (replaced != null) {
                allCapacity -= replaced.getCapacity();
            }
            allCapacity += capacity;
            // Every stored entry is sorted by load time, and the earliest are removed until the
            // total is at or below normalCapacity. The item just stored is also a candidate if its
            // load time is among the earliest.
            if (allCapacity > maxCapacity) {
                // 按加载时间排序，先淘汰最早加载的
                List<Pair<Long, String>> sortKeys = new ArrayList<>(allPermItem.size());
                allPermItem.forEach(
                        (key, item) -> sortKeys.add(
                                new Pair<>(item.getLoadTime(), key)));
                sortKeys.sort(Comparator.comparing(p -> p.p1));
                for (Pair<Long, String> timeKey : sortKeys) {
                    MemberPermCacheItem item = allPermItem.remove(timeKey.p2);
                    if (item != null) {
                        allCapacity -= item.getCapacity();
                        if (allCapacity <= normalCapacity) {
                            break;
                        }
                    }
                }
            }
        }
    }
}

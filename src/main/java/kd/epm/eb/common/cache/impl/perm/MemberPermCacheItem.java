/*
 * Holds one cached permission result for a user and key: either per-view read/write bit sets or
 * multi-dimension row records. It also carries the version and related groups used to validate it,
 * and the load time and size estimate used for eviction.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberPermCacheItem {

    // 用户本身及关联的组
    private Set<Long> refUserGroups;

    // 版本
    private Long version;

    // 缓存容量(大致的)
    private int capacity;

    // 缓存加载时间
    private long loadTime;

    // 单维度权限(key: viewId，值: [读, 写])
    private Map<Long, BitSet[]> singleDimPermInfos;

    // 多维权限
    private List<RowRecord> multiDimPermInfo;

    /**
     * Set explicitly by callers and by getEmptyItem rather than derived from the stored data.
     */
    private boolean isEmpty;

    public MemberPermCacheItem() { }

    /**
     * Always creates the per-view map, even when both inputs are null or empty, so such an item
     * reports an empty map rather than null.
     */
    public MemberPermCacheItem(Long version, int capacity, long loadTime, Map<Long, BitSet> singleDimReadPermInfos, Map<Long, BitSet> singleDimWritePermInfos) {
        this.version = version;
        this.capacity = capacity;
        this.loadTime = loadTime;
        buildSigleDimPermInfo(singleDimReadPermInfos, singleDimWritePermInfos);
    }

    private void buildSigleDimPermInfo(Map<Long, BitSet> singleDimReadPermInfos, Map<Long, BitSet> singleDimWritePermInfos) {
        this.singleDimPermInfos = new HashMap<>(2);
        // Slot 0 of each view's array holds read and slot 1 holds write; a view present in only
        // one input keeps null in the other slot.
        buildSingleDimPermInfo(singleDimReadPermInfos, 0);
        buildSingleDimPermInfo(singleDimWritePermInfos, 1);
    }

    private void buildSingleDimPermInfo(Map<Long, BitSet> singleDimPermInfo, int index) {
        if (singleDimPermInfos == null || singleDimPermInfo == null || singleDimPermInfo.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, BitSet> entry : singleDimPermInfo.entrySet()) {
            singleDimPermInfos.computeIfAbsent(entry.getKey(), k -> new BitSet[2])[index] = entry.getValue();
        }
    }

    /**
     * Leaves the per-view map null, so single-dimension reads on this item return null.
     */
    public MemberPermCacheItem(Long version, int capacity, long loadTime, List<RowRecord> multiDimPermInfo) {
        this.version = version;
        this.capacity = capacity;
        this.loadTime = loadTime;
        this.multiDimPermInfo = multiDimPermInfo;
    }


    public Long getVersion() {
        // A null version is stored as 0 on first read, so getCacheItem's equals check never
        // receives null from this side.
        if (version == null) {
            version = 0L;
        }
        return version;
    }

    public int getCapacity() {
        return capacity;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public Map<Long, BitSet[]> getSingleDimPermInfos() {
        return singleDimPermInfos;
    }

    public BitSet getSingleDimReadPermInfo(Long viewId) {
        BitSet[] singleDimPermInfo = getSingleDimPermInfo(viewId);
        return singleDimPermInfo == null ? null : singleDimPermInfo[0];
    }

    public BitSet getSingleDimWritePermInfo(Long viewId) {
        BitSet[] singleDimPermInfo = getSingleDimPermInfo(viewId);
        return singleDimPermInfo == null ? null : singleDimPermInfo[1];
    }

    /**
     * An entry keyed 0 applies to all views and overrides a view's own entry. Example: with keys 0
     * and 7 present, asking for 7 returns the key-0 array.
     */
    public BitSet[] getSingleDimPermInfo(Long viewId) {
        if (singleDimPermInfos == null || singleDimPermInfos.isEmpty()) {
            return null;
        }
        // key 为 0 的权限优先于按 viewId 区分的权限
        BitSet[] singleDimPermInfo = singleDimPermInfos.get(0L);
        if (singleDimPermInfo != null) {
            return singleDimPermInfo;
        }
        return singleDimPermInfos.get(viewId);
    }

    public void setSingleDimReadPermInfo(Long viewId, BitSet permInfo) {
        if (singleDimPermInfos == null) {
            singleDimPermInfos = new HashMap<>(2);
        }
        // Creates the two-slot array on first use and sets only slot 0, so any write entry already
        // there is kept.
        singleDimPermInfos.computeIfAbsent(viewId, k -> new BitSet[2])[0] = permInfo;
    }

    public void setSingleDimWritePermInfo(Long viewId, BitSet permInfo) {
        if (singleDimPermInfos == null) {
            singleDimPermInfos = new HashMap<>(2);
        }
        singleDimPermInfos.computeIfAbsent(viewId, k -> new BitSet[2])[1] = permInfo;
    }

    public List<RowRecord> getMultiDimPermInfo() {
        return multiDimPermInfo;
    }

    /**
     * Has no per-view map and no row records, so both kinds of permission read return null.
     */
    public static MemberPermCacheItem getEmptyItem(Long versionId) {

        MemberPermCacheItem item = new MemberPermCacheItem();
        item.isEmpty = true;
        item.version = versionId;

        return item;
    }


    public boolean isEmpty() {
        return isEmpty;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public void setMultiDimPermInfo(List<RowRecord> multiDimPermInfo) {
        this.multiDimPermInfo = multiDimPermInfo;
    }

    public void setEmpty(boolean empty) {
        isEmpty = empty;
    }

    public Set<Long> getRefUserGroups() {
        return refUserGroups;
    }

    public void setRefUserGroups(Set<Long> refUserGroups) {
        this.refUserGroups = refUserGroups;
    }
}

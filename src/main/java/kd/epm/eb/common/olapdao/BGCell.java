/*
 * Holds one cube cell: a map from dimension number to member number, the cell value, a prior
 * value, an update time and a flag. Keys are built by joining member numbers with '!' in a given
 * dimension order, either fresh on each call (getKey) or cached through a weak reference
 * (getKey2). getMemberKey caches a positional array instead. getMeta and toSimpleCell read members
 * out in a caller-chosen dimension order, and toSimpleCell packages them into the array-based
 * SimpleBgCell.
 */
package kd.epm.eb.common.olapdao;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;

public class BGCell implements ICellValue, Serializable {

    private static final long serialVersionUID = -7015733594649375323L;
    private Map<String, String> memberMap;
    private Object value;
    private Object oldValue;
    private long updateTime;
    private boolean isMi;

    public BGCell() {
    }

    public BGCell(final Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }

    public BGCell(final Map<String, String> memberMap, final Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    /**
     * Joins the members in dimNumbers order, so dims [A,B] with map {A=x,B=y} give "x!y". A
     * dimension absent from the map contributes the text "null". With no list, the map's own
     * iteration order is used, and a null map yields an empty string.
     */
    public String getKey(List<String> dimNumbers) {
        StringBuilder sb = new StringBuilder();
        if (memberMap != null) {
            if (dimNumbers != null) {
                for (String dimNumber : dimNumbers) {
                    sb.append(memberMap.get(dimNumber)).append('!');
                }
            } else {
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    sb.append(entry.getValue()).append('!');
                }
            }
        }
        // Drops the trailing '!' left by the loop; this is skipped when nothing was appended.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    // 下标0留空，维度成员从下标1开始存放
    private Object[] memberKey;

    /**
     * Built on the first call only and returned unchanged afterwards, so a later call with a
     * different dimension list still gets the first layout. For example, three dimensions give a
     * four-slot array with members in slots 1 to 3.
     */
    public Object[] getMemberKey(List<Dimension> dimensionList) {
        if (memberKey == null) {
            memberKey = new Object[dimensionList.size() + 1];
            for (int i = 0; i < dimensionList.size(); i++) {
                Dimension dimension = dimensionList.get(i);
                memberKey[i + 1] = memberMap.get(dimension.getNumber());
            }
        }
        return memberKey;
    }

    /**
     * Cache for getKey2, kept out of Java, Jackson and fastjson serialization. Because the
     * reference is weak, the garbage collector may clear it, after which getKey2 rebuilds the key.
     */
    @JsonIgnore
    @JSONField(serialize = false, deserialize = false)
    private transient WeakReference<String> cellKey = null;

    public void setCellKey(String cellKey) {
        this.cellKey = new WeakReference<>(cellKey);
    }

    /**
     * Returns the cached key while it is still reachable, whatever dimensionList is passed.
     * Otherwise it joins members the same way as getKey, using each Dimension's number, and caches
     * the result.
     */
    public String getKey2(List<Dimension> dimensionList) {
        String _key = cellKey != null ? cellKey.get() : null;
        if (_key != null) {
            return _key;
        }
        StringBuilder sb = new StringBuilder();
        if (memberMap != null) {
            if (dimensionList != null) {
                for (Dimension dimension : dimensionList) {
                    sb.append(memberMap.get(dimension.getNumber())).append('!');
                }
            } else {
                for (Map.Entry<String, String> entry : memberMap.entrySet()) {
                    sb.append(entry.getValue()).append('!');
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        _key = sb.toString();
        setCellKey(_key);
        return _key;
    }

    /**
     * 每个维度下的成员
     */
    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(final Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }
    /**
     * 单元格值
     */
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(final Object value) {
        this.value = value;
    }

    /**
     * 旧值
     */
    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(final Object oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * 更新时间
     */
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Returns members in the order of the given dimension numbers, with null for any dimension
     * missing from the map.
     */
    public String[] getMeta(String... dimensions) {
        int index = 0;
        String[] metas = new String[dimensions.length];
        for (String _dimension : dimensions) {
            metas[index++] = memberMap.get(_dimension);
        }
        return metas;
    }

    public boolean isMi() {
        return isMi;
    }

    public void setMi(final boolean mi) {
        isMi = mi;
    }

    @Override
    public String toString() {
        return "BGCell{" +
                "value=" + value +
                ", memberMap=" + memberMap +
                '}';
    }

    /**
     * Same ordered lookup as getMeta, packaged together with the dimension array and the value.
     */
    public SimpleBgCell toSimpleCell(String[] dimensions) {
        String[] memberNumbers = new String[dimensions.length];
        for (int i = 0; i < dimensions.length; i++) {
            memberNumbers[i] = getMemberMap().get(dimensions[i]);
        }
        return new SimpleBgCell(dimensions, memberNumbers, value);
    }
}

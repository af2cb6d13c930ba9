/*
 * Immutable key of one leaf. VersionConstrastRange.indexOf builds it as rangeKey|member#member, in
 * the range's dimension order.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;

/**
 * 叶节点索引：范围标识加上各维度成员
 */
public class VersionConstrastIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String indexKey;

    public VersionConstrastIndex(String indexKey) {
        this.indexKey = indexKey;
    }

    public String getIndexKey() {
        return indexKey;
    }
}

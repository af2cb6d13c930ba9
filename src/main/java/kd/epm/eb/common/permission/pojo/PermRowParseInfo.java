/*
 * Immutable snapshot of the row being parsed: references to rows of other owners keyed by owner
 * id, the current owner, the row's position and its permission byte. currRowIndex is a position in
 * that owner's row list, so it is only meaningful against the same list order. The reference map
 * is held by reference, not copied.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.RefRowRecord;

/**
 * 当前解析的权限行：它的覆盖关系（按对方用户）、所属用户、在该用户流水中的下标和权限值
 */
public class PermRowParseInfo {

    private final Map<Long, List<RefRowRecord>> allRefRowRecords;
    private final Long currentUid;
    private final int currRowIndex;
    private final byte currentRowPermVal;

    public PermRowParseInfo(Map<Long, List<RefRowRecord>> allRefRowRecords, Long currentUid, int currRowIndex,
                            byte currentRowPermVal) {
        this.allRefRowRecords = allRefRowRecords;
        this.currentUid = currentUid;
        this.currRowIndex = currRowIndex;
        this.currentRowPermVal = currentRowPermVal;
    }

    public Map<Long, List<RefRowRecord>> getAllRefRowRecords() {
        return allRefRowRecords;
    }

    public Long getCurrentUid() {
        return currentUid;
    }

    public int getCurrRowIndex() {
        return currRowIndex;
    }

    public byte getCurrentRowPermVal() {
        return currentRowPermVal;
    }
}

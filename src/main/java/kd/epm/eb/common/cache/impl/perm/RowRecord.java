/*
 * Holds one permission row: an id, a permission byte and a per-dimension member list, all fixed at
 * construction. It also keeps a lazily created list of indexes of later rows it overlaps, and
 * copy() returns a copy with fresh lists.
 */
package kd.epm.eb.common.cache.impl.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限行：行 id、权限值、按维度顺序的成员记录，以及与它有覆盖关系的后续行下标（同一用户内）
 */
public class RowRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long rowId;
    private final byte permVal;
    private final List<MemberRecord> memberRecords;
    /**
     * Stays null until addRefRowIndex is first called, so callers must null-check before
     * iterating.
     */
    private List<Integer> refRowsIndex;

    public RowRecord(Long rowId, byte permVal, List<MemberRecord> memberRecords) {
        this.rowId = rowId;
        this.permVal = permVal;
        this.memberRecords = memberRecords;
    }

    public Long getRowId() {
        return rowId;
    }

    public byte getPermVal() {
        return permVal;
    }

    public List<MemberRecord> getMemberRecords() {
        return memberRecords;
    }

    /**
     * 没有覆盖关系时为 null
     */
    public List<Integer> getRefRowsIndex() {
        return refRowsIndex;
    }

    /**
     * Creates the list with room for four on first use; indexes are appended in call order and
     * duplicates are kept.
     */
    public void addRefRowIndex(int index) {
        if (refRowsIndex == null) {
            refRowsIndex = new ArrayList<>(4);
        }
        refRowsIndex.add(index);
    }

    /**
     * Builds a new member list from each record's own copy() and a new index list, so adding to
     * the copy's lists never changes this row's lists; a null index list stays null.
     */
    public RowRecord copy() {
        List<MemberRecord> records = new ArrayList<>(memberRecords.size());
        for (MemberRecord record : memberRecords) {
            records.add(record.copy());
        }
        RowRecord row = new RowRecord(rowId, permVal, records);
        if (refRowsIndex != null) {
            row.refRowsIndex = new ArrayList<>(refRowsIndex);
        }
        return row;
    }
}

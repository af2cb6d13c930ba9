/*
 * Holds two int indexes and two flags, all fixed at construction. Each index points into its own
 * row's user list, so it only has meaning against the list it was taken from. Nothing here checks
 * the indexes' range.
 */
package kd.epm.eb.common.cache.impl.perm;

/**
 * 两行权限的覆盖关系：源行与目标行在各自用户流水中的下标，以及两行是否含有要计算的权限
 */
public class RefRowRecord {

    private final int sourceIndex;
    private final int targetIndex;
    private final boolean sourceHasPerm;
    private final boolean targetHasPerm;

    public RefRowRecord(int sourceIndex, int targetIndex, boolean sourceHasPerm, boolean targetHasPerm) {
        this.sourceIndex = sourceIndex;
        this.targetIndex = targetIndex;
        this.sourceHasPerm = sourceHasPerm;
        this.targetHasPerm = targetHasPerm;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public boolean isSourceHasPerm() {
        return sourceHasPerm;
    }

    public boolean isTargetHasPerm() {
        return targetHasPerm;
    }
}

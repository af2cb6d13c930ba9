package kd.epm.eb.common.permission.membPerm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * Returns false from canLoadFromCache, and its overrides stop both matching and loading. Its row
 * records sit apart in allRowRecords.
 */
public class DimMemberPermQChecker extends DimMemberPermChecker {
    private Map<String, Map<Long, List<RowRecord>>> allRowRecords;

    public void checkGroupAll(Map<String, MemberItem> memberGroup, Consumer<PermCheckResult> checkResultConsumer) {
    }

    /**
     * Doing nothing here leaves the matched groups and single dimensions null, so no records are
     * loaded for them.
     */
    @Override
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
    }

    @Override
    protected Map<Long, List<RowRecord>> loadMultiDimRecord(PermDimGroup dimGroup, Long modelId, List<String> dimGroupNums) {
        return null;
    }

    @Override
    protected Map<Long, List<Map<Long, SinglePermInfo>>> loadSingleDimRecord(Long modelId, String dimNum) {
        return null;
    }

    @Override
    public boolean canLoadFromCache() {
        return false;
    }

    public Map<String, Map<Long, List<RowRecord>>> getAllRowRecords() {
        return allRowRecords;
    }

    public void setAllRowRecords(Map<String, Map<Long, List<RowRecord>>> allRowRecords) {
        this.allRowRecords = allRowRecords;
    }
}

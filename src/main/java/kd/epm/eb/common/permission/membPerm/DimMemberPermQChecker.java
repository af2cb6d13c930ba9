/*
 * Checks a combination of members against permission rows the caller supplies through
 * setAllRowRecords, rather than rows init loads. allRowRecords maps group short-number string to
 * user id to rows. checkGroupAll converts the member group once, then, for every group whose
 * dimensions are all present and every user with at least one covering row, computes a permission
 * value and passes it to the consumer. The overridden hooks make matching and both loaders do
 * nothing, and turn off the cache.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

public class DimMemberPermQChecker extends DimMemberPermChecker {
    private Map<String, Map<Long, List<RowRecord>>> allRowRecords;

    /**
     * 按 allRowRecords 中每组维度、每个用户的权限行检查成员组合（须含该组的全部维度），覆盖该组合的行按顺序生效，
     * 有行覆盖时回调该用户的结果
     */
    public void checkGroupAll(Map<String, MemberItem> memberGroup, Consumer<PermCheckResult> checkResultConsumer) {
        // With no rows the conversion is skipped; if conversion fails, returning here means no
        // callbacks at all.
        Map<String, PermMemberItem> memberGroupItem = allRowRecords == null ? null : toMemberItem(memberGroup);
        if (memberGroupItem == null) {
            return;
        }
        for (Map.Entry<String, Map<Long, List<RowRecord>>> entry : allRowRecords.entrySet()) {
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(entry.getKey(), getModelCacheHelper());
            // Example: a key resolving to [Entity, Account] applies only when the member group
            // holds both; extra dimensions in the group are allowed.
            if (dimNums.isEmpty() || !memberGroupItem.keySet().containsAll(dimNums)) {
                continue;
            }
            // Trees follow the dimNums order; groupMembers keeps the caller's original items for
            // only this group's dimensions.
            List<MemberTree> memberTrees = new ArrayList<>(dimNums.size());
            Map<String, MemberItem> groupMembers = new HashMap<>(dimNums.size());
            for (String dimNum : dimNums) {
                memberTrees.add(getOrLoadDimTree(dimNum));
                groupMembers.put(dimNum, memberGroup.get(dimNum));
            }
            for (Map.Entry<Long, List<RowRecord>> userRows : entry.getValue().entrySet()) {
                List<RowRecord> rowRecords = userRows.getValue();
                // Indexes of rows that grant member or give permission for this combination, kept
                // in row order.
                List<Integer> coverRowIndex = new ArrayList<>(rowRecords.size());
                for (int index = 0; index < rowRecords.size(); index++) {
                    ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(rowRecords.get(index), memberTrees,
                            memberGroupItem, getMemberPropCache(), isHasNotDataPermType());
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                        coverRowIndex.add(index);
                    }
                }
                // Users with no covering row get no callback.
                if (!coverRowIndex.isEmpty()) {
                    byte permVal = checkValOnRefRows(rowRecords, memberTrees, getMemberPropCache(), 0, coverRowIndex,
                            memberGroupItem, (byte) 0, isHasNotDataPermType());
                    checkResultConsumer.accept(new PermCheckResult(permVal, userRows.getKey(), groupMembers, entry.getKey()));
                }
            }
        }
    }

    /**
     * Does nothing, so no group or single dimension is matched from the model configuration.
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

    /**
     * Forces the direct loading path wherever the base methods are used.
     */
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

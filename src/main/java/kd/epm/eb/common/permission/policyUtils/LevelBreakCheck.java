/*
 * Rejects a permission scheme in which a row lacking the checked permission sits at or below a row
 * that has it, across every dimension. Rows are split by whether their first cell carries the
 * permission, and each row without it is paired with each row that has it. A pair is compared only
 * when the two rows' per-cell view ids line up and every cell holds a member related to its
 * counterpart by containment. The first conflicting pair adds a localized error to the save
 * arguments and ends the check with false.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 层次断开检查
 *
 */
public class LevelBreakCheck implements IMembPermSaveCheck {
    /**
     * Permission type whose presence or absence splits the rows into the two groups.
     */
    private final DimMembPermType checkPermType;

    /**
     * 初始化检查器
     * @param checkPermType 被检查的权限。
     */
    public LevelBreakCheck(DimMembPermType checkPermType) {
        this.checkPermType = checkPermType;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel) {
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        if (Objects.isNull(toSavePermRecrod)) {
            // 没有需要保存的数据，一定校验通过。
            return true;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(args.getModelId());
        List<String> dimNums = args.getDimNums();

        Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = toSavePermRecrod.getAllDetailRecords();
        List<DimMembPermDetailRecord[]> hasPermRecords = new LinkedList<>();
        List<DimMembPermDetailRecord[]> noPermRecords = new LinkedList<>();

        for (DimMembPermDetailRecord[] rowRecord : allDetailRecords.values()) {
            // A row's permission value is read from its first cell, so every row is expected to
            // hold at least one cell.
            byte permVal = rowRecord[0].getPermVal();
            if (!checkPermType.hasPerm(permVal)) {
                noPermRecords.add(rowRecord);
                continue;
            }
            hasPermRecords.add(rowRecord);
        }

        if (hasPermRecords.isEmpty() || noPermRecords.isEmpty()) {
            // 都被设置了权限 或者 都没有被设置权限 都不可能出现断开。
            return true;
        }

        // Each row's view ids are joined as id# strings; two rows are comparable only if these
        // strings match, which also requires the same number of cells in the same view order.
        StringBuilder viewIdStr1 = new StringBuilder();
        StringBuilder viewIdStr2 = new StringBuilder();
        for (DimMembPermDetailRecord[] rowRecord1 : noPermRecords) {
            viewIdStr1.setLength(0);
            for (DimMembPermDetailRecord record : rowRecord1) {
                viewIdStr1.append(record.getViewId()).append('#');
            }

            nextHasPermRow:
            for (DimMembPermDetailRecord[] rowRecord2 : hasPermRecords) {
                viewIdStr2.setLength(0);
                for (DimMembPermDetailRecord record : rowRecord2) {
                    viewIdStr2.append(record.getViewId()).append('#');
                }
                if (!viewIdStr1.toString().equals(viewIdStr2.toString())) {
                    // 视图不同，无法比较，则认为没有断开，比较看看下一个权限成员。
                    continue;
                }
                // levelSub keeps the first non-zero long-number length difference across
                // dimensions: the member without permission minus the member with it.
                int levelSub = 0;
                for (int i = 0; i < dimNums.size(); i++) {
                    String dimNum = dimNums.get(i);
                    DimMembPermDetailRecord record1 = rowRecord1[i];
                    DimMembPermDetailRecord record2 = rowRecord2[i];

                    if (!record1.isMember() || !record2.isMember()) {
                        // 有一个维度不是成员，不作比较，认为没有断开。
                        continue nextHasPermRow;
                    }

                    Member member1 = modelCacheHelper.getMember(dimNum, record1.getViewId(), record1.getMemberId());
                    Member member2 = modelCacheHelper.getMember(dimNum, record2.getViewId(), record2.getMemberId());

                    if (!DimMembPermUtil.checkMembersContains(member1, member2, true, true)) {
                        // 两个成员既不是上下级关系，也不是同一个成员，也没断开。
                        continue nextHasPermRow;
                    }

                    // Once non-zero it is not overwritten, so later dimensions cannot change the
                    // verdict; for example, long numbers of length 7 and 5 in the first dimension
                    // give 2 even if the next dimension would give -2.
                    if (levelSub == 0) {
                        levelSub = member1.getLongNumber().length()
                                - member2.getLongNumber().length();
                    }
                }
                // A positive or zero difference means the row without permission sits below, or
                // equal to, the row with it, and this is reported; zero covers rows naming the
                // same members in every dimension.
                if (levelSub < 0) {
                    // 无权限行是上级、有权限行是下级，则认为没有断开。
                    continue;
                }
                // Member names of each row are joined with commas for the message, and the last
                // comma is then cut off.
                StringBuilder sb1 = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                for (int i = 0; i < dimNums.size(); i++) {
                    String dimNum = dimNums.get(i);
                    Member member1 = modelCacheHelper.getMember(dimNum,
                            rowRecord1[i].getViewId(), rowRecord1[i].getMemberId());
                    Member member2 = modelCacheHelper.getMember(dimNum,
                            rowRecord2[i].getViewId(), rowRecord2[i].getMemberId());
                    sb1.append(member1.getName()).append(',');
                    sb2.append(member2.getName()).append(',');
                }
                sb1.setLength(sb1.length() - 1);
                sb2.setLength(sb2.length() - 1);
                args.getCheckErrorMsg().add(ResManager.loadResFormat(
                        "%1不允许断层，成员%2与%3的设置有冲突。", "LevelBreakCheck_1", "epm-eb-common",
                        checkPermType.getName(), sb1.toString(), sb2.toString()));
                // Only the first conflict is reported, because the method returns here.
                return false;
            }
        }

        return true;
    }
}

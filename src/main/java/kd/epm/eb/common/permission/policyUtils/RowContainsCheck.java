/*
 * Rejects a permission scheme in which two rows with the same permission, ignoring the
 * include-children flag, cover each other in every dimension. Each unordered pair of rows is
 * checked once. Member cells must share a view and be related through containment that honours
 * each row's include-children setting, while non-member cells must hold the same id. Every
 * offending pair adds a localized error naming both rows, and the check returns false if any pair
 * was found, otherwise true.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 权限方案保存校验：同权限的行之间不可存在包含关系
 */
public class RowContainsCheck implements IMembPermSaveCheck{

    @Override
    public boolean check(PermSaveArgs args, IFormView formView, IDataModel model) {
        boolean noError = true;
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        List<String> dimNums = args.getDimNums();
        // With one dimension or none, the check is skipped.
        if (Objects.isNull(toSavePermRecrod) || Objects.isNull(dimNums) || dimNums.size() <= 1) {
            // 没有需要保存的数据，或维度不多于一个，不作校验。
            return true;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(args.getModelId());
        // The property cache supplies names for cells that hold property values rather than
        // members.
        MemberPropCache memberPropCache = MemberPropCacheService
                .getOrCreate(args.getModelId());
        Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = toSavePermRecrod.getAllDetailRecords();
        List<DimMembPermDetailRecord[]> detailRecordList = new ArrayList<>(allDetailRecords.values());
        if (detailRecordList.isEmpty()) {
            // 没有需要保存的数据，一定校验通过。
            return true;
        }

        PermGroupEnum permGrop = toSavePermRecrod.getPermGrop();
        boolean managerPerm = permGrop == PermGroupEnum.MANAGER;

        // Rows are fetched by integer key from 0 to size-1, so the map is expected to be keyed by
        // consecutive row indexes starting at 0; j starts after i, so each pair is visited once.
        for (int i = 0; i < allDetailRecords.size(); i++) {
            DimMembPermDetailRecord[] rowRecord1 = allDetailRecords.get(i);
            byte permVal1 = rowRecord1[0].getPermVal();
            // 管理权限 总是包含子级
            // 数据权限 按是否设置了包含子级
            boolean containChild1 = managerPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal1);
            // The include-children bit is cleared before comparing: for example, a read value with
            // the bit set and the same read value without it compare equal, with containChild true
            // only for the first row.
            permVal1 = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal1, false);
            nextRow:
            for (int j = i + 1; j < allDetailRecords.size(); j++) {
                DimMembPermDetailRecord[] rowRecord2 = allDetailRecords.get(j);
                byte permVal2 = rowRecord2[0].getPermVal();
                boolean containChild2 = managerPerm || DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal2);
                permVal2 = DimMembPermType.DATAPERMEXTENDS.setPermValue(permVal2, false);
                if (permVal1 != permVal2) {
                    // 权限不同，不作比较。
                    continue;
                }
                for (int z = 0; z < dimNums.size(); z++) {
                    String dimNum = dimNums.get(z);
                    DimMembPermDetailRecord record1 = rowRecord1[z];
                    DimMembPermDetailRecord record2 = rowRecord2[z];

                    // Two member cells must sit in the same view and contain one another, judged
                    // with each row's include-children flag; otherwise the pair is not treated as
                    // a containment.
                    if (record1.isMember() && record2.isMember()) {
                        Member member1 = modelCacheHelper.getMember(dimNum, record1.getViewId(), record1.getMemberId());
                        Member member2 = modelCacheHelper.getMember(dimNum, record2.getViewId(), record2.getMemberId());

                        if (!IDUtils.equals(record1.getViewId(), record2.getViewId())
                                || !DimMembPermUtil.checkMembersContains(member1, member2, containChild1, containChild2)) {
                            continue nextRow;
                        }
                    } else if (record1.isMember() || record2.isMember()
                            || !record1.getMemberId().equals(record2.getMemberId())) {
                        // 都不是成员时，须为同一个值才视为包含。
                        continue nextRow;
                    }
                }
                // Reaching here means every dimension matched, so the pair is reported, and the
                // loops go on to report further pairs.
                StringBuilder sb1 = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                for (int z = 0; z < dimNums.size(); z++) {
                    String dimNum = dimNums.get(z);
                    sb1.append(selMemberName(rowRecord1[z], dimNum, modelCacheHelper, memberPropCache)).append(',');
                    sb2.append(selMemberName(rowRecord2[z], dimNum, modelCacheHelper, memberPropCache)).append(',');
                }
                // Drops the trailing comma; a cell whose name could not be found shows as null in
                // the text.
                sb1.setLength(sb1.length() - 1);
                sb2.setLength(sb2.length() - 1);
                args.getCheckErrorMsg().add(ResManager.loadResFormat(
                        "成员/组合“%1”与“%2”存在包含关系，不可配置相同权限。", "LevelBreakCheck_2", "epm-eb-common",
                        sb1.toString(), sb2.toString()));
                noError = false;
            }
        }

        return noError;
    }

    /**
     * Member cells take their name from the model cache for the cell's view. Other cells are
     * treated as custom property values, whose name comes from the property cache by the stored
     * id. Null is returned when either lookup finds nothing.
     */
    private String selMemberName(DimMembPermDetailRecord record, String dimNum,
                                 IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache) {
        String name = null;
        if (record.isMember()) {
            Member member = modelCacheHelper.getMember(dimNum, record.getViewId(), record.getMemberId());
            if (member != null) {
                name = member.getName();
            }
        } else {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(record.getMemberId());
            if (Objects.nonNull(propertyValue)) {
                name = propertyValue.getName();
            }
        }
        return name;
    }

}

/*
 * Loads the stored permission rows of eb_dimmembperm for a set of owners and one dimension
 * combination, and turns each entry and its memberentity items into RowRecord and MemberRecord
 * objects. getUsersPermRowRecords resolves the short-number string and, when asked, replaces the
 * owners with their group ids. It loads all matching records in one query and groups the rows by
 * owner. It then reorders the owners as the caller gave them and drops any owner without rows.
 * Optionally it hands each owner's rows, with the dimension trees, to
 * DimMembPermUtil.buildRefPermRecordInside. getUserPermRowRecords resolves the model cache and
 * unwraps the single map entry.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限行（eb_dimmembperm）：每个体系、维度组合（维度简码字符串）、权限分组和用户（或用户组）一条，
 * 分录 entryentity 是按顺序的权限行，行的子分录 memberentity 是按体系维度顺序的成员或属性值
 */
public class MembPermRecordUtil {

    /**
     * Loads below filter this entity on model, dimshortnums, permgroup and userid.
     */
    public static final String PERM_ENTITY = "eb_dimmembperm";

    /**
     * 读取用户的权限行
     *
     * @param userIds            用户或用户组，结果中用户的顺序同此顺序，没有权限行的用户不在结果中
     * @param refGroup           是否同时读取每个用户所在用户组（含各级上级组）的权限行
     * @param buildRef           是否计算行与同一用户后续行的覆盖关系（RowRecord.getRefRowsIndex）
     * @param hasNotDataPermType 计算覆盖关系时是否按含非数据权限计算
     * @return 维度简码字符串 -> 用户 -> 权限行
     */
    public static Map<String, Map<Long, List<RowRecord>>> getUsersPermRowRecords(IModelCacheHelper modelCacheHelper, Long bizModelId,
                                                                              List<String> dimNums, List<Long> userIds,
                                                                              PermGroupEnum permGroup, boolean refGroup,
                                                                              boolean buildRef, boolean hasNotDataPermType) {
        // Holds at most one key, the short-number string, so an empty map means no owner had any
        // row.
        Map<String, Map<Long, List<RowRecord>>> result = new HashMap<>(2);
        // The string is both the query filter and the result key; getUserPermRowRecords recomputes
        // it with the same arguments so its lookup hits this key.
        String dimShortNumStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
        // The LinkedHashSet drops duplicate ids but keeps the caller's order, which later decides
        // the order of the result map.
        Set<Long> owners = new LinkedHashSet<>(userIds);
        // With refGroup the input ids are cleared and only the ids returned by
        // getAllRefUserGroupIds remain. An id returned for several users keeps its first position.
        if (refGroup) {
            owners.clear();
            userIds.forEach(userId -> owners.addAll(UserUtils.getAllRefUserGroupIds(userId)));
        }
        // The filter uses the cache helper's model id; bizModelId is used only to build the
        // dimension views.
        Long modelId = modelCacheHelper.getModelobj().getId();
        Map<Long, List<RowRecord>> ownerRows = new HashMap<>(owners.size());
        DynamicObject[] permObjs = BusinessDataServiceHelper.load(PERM_ENTITY, "userid,entryentity", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimshortnums", "=", dimShortNumStr),
                new QFilter("permgroup", "=", permGroup.name()), new QFilter("userid", "in", owners)});
        for (DynamicObject permObj : permObjs) {
            // If several records carry the same userid, their rows append to one list in load
            // order. Within a record, rows keep their entry order.
            List<RowRecord> rows = ownerRows.computeIfAbsent(permObj.getLong("userid"), k -> new ArrayList<>(16));
            for (DynamicObject row : permObj.getDynamicObjectCollection("entryentity")) {
                // Sized by dimension count because memberentity holds one item per dimension.
                List<MemberRecord> memberRecords = new ArrayList<>(dimNums.size());
                for (DynamicObject member : row.getDynamicObjectCollection("memberentity")) {
                    memberRecords.add(new MemberRecord(member.getBoolean("ismember"), member.getLong("memberid"), member.getLong("view")));
                }
                // permval is narrowed to a byte; the DimMembPermType bits use positions 0 to 4, so
                // they fit.
                rows.add(new RowRecord(row.getLong("id"), (byte) row.getInt("permval"), memberRecords));
            }
        }
        // Rebuilt by walking owners so iteration follows the caller's or the group order rather
        // than HashMap order.
        Map<Long, List<RowRecord>> rowRecords = new LinkedHashMap<>(ownerRows.size());
        for (Long owner : owners) {
            List<RowRecord> rows = ownerRows.get(owner);
            if (rows != null && !rows.isEmpty()) {
                rowRecords.put(owner, rows);
            }
        }
        // Returning here skips building the dimension trees when nothing was loaded.
        if (rowRecords.isEmpty()) {
            return result;
        }
        if (buildRef) {
            // Dimension numbers are rebuilt from the short-number string, the same key the rows
            // were loaded by, not from the dimNums argument.
            List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(
                    DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, modelCacheHelper), modelCacheHelper, bizModelId);
            // Each owner's list is processed on its own, so references are computed only among one
            // owner's rows.
            rowRecords.values().forEach(rows -> DimMembPermUtil.buildRefPermRecordInside(rows, dimTrees,
                    MemberPropCacheService.getOrCreate(modelId), hasNotDataPermType));
        }
        result.put(dimShortNumStr, rowRecords);
        return result;
    }

    /**
     * 同 getUsersPermRowRecords，只取这组维度的结果：用户 -> 权限行，没有时为 null
     */
    public static Map<Long, List<RowRecord>> getUserPermRowRecords(Long modelId, Long bizModelId, List<String> dimNums,
                                                                   List<Long> userIds, PermGroupEnum permGroup, boolean refGroup,
                                                                   boolean buildRef, boolean hasNotDataPermType) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Yields null when no owner had rows, because the result map is then empty.
        return getUsersPermRowRecords(modelCacheHelper, bizModelId, dimNums, userIds, permGroup, refGroup, buildRef, hasNotDataPermType)
                .get(DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false));
    }
}

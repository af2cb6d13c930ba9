/*
 * Bundles what parsing one dimension combination's rows needs: the short-number key, rows per
 * owner, per-dimension member trees, the member property cache and the permission types to
 * compute. hasNotDataPermType is derived once in the constructor through
 * DimMembPermUtil.hasNotDataPermType. All fields are final, but the collections are held by
 * reference.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 解析一组维度权限行时的上下文
 */
public class PermDataContext {

    private final String dimShortNumStr;
    /**
     * Same shape as the inner map of MembPermRecordUtil.getUsersPermRowRecords: owner id to that
     * owner's ordered rows.
     */
    private final Map<Long, List<RowRecord>> rowRecords;
    private final List<MemberTree> dimTrees;
    private final MemberPropCache memberPropCache;
    private final List<DimMembPermType> permTypes;
    private final boolean parseAllGroup;
    private final boolean hasNotDataPermType;

    public PermDataContext(String dimShortNumStr, Map<Long, List<RowRecord>> rowRecords, List<MemberTree> dimTrees,
                           MemberPropCache memberPropCache, List<DimMembPermType> permTypes, boolean parseAllGroup) {
        this.dimShortNumStr = dimShortNumStr;
        this.rowRecords = rowRecords;
        this.dimTrees = dimTrees;
        this.memberPropCache = memberPropCache;
        this.permTypes = permTypes;
        this.parseAllGroup = parseAllGroup;
        // Computed from the list at construction, so later changes to permTypes leave this flag
        // unchanged.
        this.hasNotDataPermType = DimMembPermUtil.hasNotDataPermType(permTypes);
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public Map<Long, List<RowRecord>> getRowRecords() {
        return rowRecords;
    }

    public List<MemberTree> getDimTrees() {
        return dimTrees;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public boolean isParseAllGroup() {
        return parseAllGroup;
    }

    public boolean isHasNotDataPermType() {
        return hasNotDataPermType;
    }
}

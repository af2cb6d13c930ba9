/*
 * Loads the member IDs that referencing sources point to for one model and member type, grouped by
 * source ID and then dimension ID, and flattens such a grouping into one set of member IDs.
 * getSourceDimMemberIdMap builds a parameterized join query and fills the nested map. Its result
 * is the input getMemberIdLongSet expects, so the usual order is to query first and then flatten.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * MemberQuote辅助工具类
 */
public class MemberQuoteHelper {

    /**
     * 查询引用来源对应的维度成员
     * @return Map<SourceId, Map<DimensionId, SetMemberId>>
     */
    public static Map<Long, Map<Long, Set<Long>>> getSourceDimMemberIdMap(Long modelId,
                                                                           MemberQuoteResourceEnum memberQuoteResourceEnum,
                                                                           Set<Long> sourceIdLongSet,
                                                                           MemberTypeEnum memberTypeEnum){
        // Result map, returned empty when the query yields no data set or no rows.
        Map<Long, Map<Long, Set<Long>>> sourceDimMemberIdMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Because the where clause filters on columns of n, quote rows without a matching entry
        // are dropped even though this is a left join.
        sqlBuilder.append("select n.fsourceid as fsourceid,m.fdimensionid as fdimensionid,m.fmemberid as fmemberid from t_eb_memberquote m" +
                " left join t_eb_memberquoteentry n on m.fid = n.fquoteid where ");
        sqlBuilder.append(" m.fmodelid = ? ", new Object[]{modelId});
        sqlBuilder.append(" and ");
        sqlBuilder.append(" m.ftype = ? ",new Object[]{memberTypeEnum.getType()});
        sqlBuilder.append(" and ");
        // The source set is converted to an array for the IN list, so a null set throws a
        // NullPointerException here.
        sqlBuilder.appendIn(" n.fsourceid ",sourceIdLongSet.toArray(new Long[]{}));
        sqlBuilder.append(" and ");
        sqlBuilder.append(" n.fsourcetype = ? ",new Object[]{memberQuoteResourceEnum.getType()});

        // Try-with-resources closes the data set even if reading a row fails.
        try(DataSet ds = DB.queryDataSet("queryTemplateVarQuote", BgBaseConstant.epm, sqlBuilder);){
            if(ds == null){
                return sourceDimMemberIdMap;
            }
            while(ds.hasNext()){
                Row next = ds.next();
                Long memberIdLong = next.getLong("fmemberid");
                // Rows (source 1, dim 10, member 100), (1, 10, 101) and (1, 20, 200) produce {1:
                // {10: {100, 101}, 20: {200}}}, and a repeated row adds nothing because members
                // are kept in a set.
                sourceDimMemberIdMap.computeIfAbsent(next.getLong("fsourceid"),item -> new HashMap<>(16))
                        .computeIfAbsent(next.getLong("fdimensionid"), item -> new HashSet<>(16))
                        .add(memberIdLong);
            }
        }
        return sourceDimMemberIdMap;
    }

    /**
     * <p>
     *  引用成员集合中摘要出对应的成员ID
     * </p>
     * @param sourceDimMemberIdMap Map<SourceId, Map<DimensionId, SetMemberId>>
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getMemberIdLongSet(Map<Long, Map<Long, Set<Long>>> sourceDimMemberIdMap){
        if(MapUtils.isEmpty(sourceDimMemberIdMap)){
            // A null or empty input gives an immutable empty set, so callers must not add to the
            // result.
            return Collections.emptySet();
        }

        Set<Long> memberIdLongSet = new HashSet<>(16);
        for(Map<Long, Set<Long>> dimMemberIdMap : sourceDimMemberIdMap.values()){
            if(MapUtils.isEmpty(dimMemberIdMap)){
                continue;
            }
            for (Set<Long> itemMemberIdLongSet : dimMemberIdMap.values()) {
                // Skipping null inner sets keeps addAll from throwing, and the union merges IDs
                // shared across sources or dimensions.
                if (CollectionUtils.isEmpty(itemMemberIdLongSet)) {
                    continue;
                }
                memberIdLongSet.addAll(itemMemberIdLongSet);
            }
        }
        return  memberIdLongSet;
    }
}

/*
 * Writes roll-up relationships, meaning child factors with their aggregation operators, onto
 * members that already exist in a cube. The collection method fetches the existing member names
 * once, builds one alter command for all members found, and fills each item through the per-member
 * overload. That overload can also be used on its own for an item built elsewhere, given the same
 * set of existing names.
 */
package kd.epm.eb.common.shrek.service.impl;

import java.util.Collection;
import java.util.Set;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;

/**
 * 立方体中成员的汇总关系（动态计算）
 */
public class ShrekDynamicCalc {

    /**
     * 把各成员的汇总关系（其下级及运算符）写入立方体；立方体中没有的成员跳过
     */
    public void syncDynamicCalc(Model model, OlapConnection conn, String cubeNumber, String dimNumber, Collection<Member> members) {
        // Membership is tested below with lowercased codes, so this set is expected to hold
        // lowercased member names.
        Set<String> existMembers = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimNumber, true);
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.alter);
        meta.setMetadataType(MetadataTypes.Member);
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimNumber.trim());
        for (Member member : members) {
            // The code is lowercased before the lookup, so a member "Rev" matches the stored name
            // "rev". Members not in the cube get no item.
            if (existMembers.contains(member.getNumber().toLowerCase())) {
                MemberMetadataItem item = new MemberMetadataItem(member.getNumber().trim());
                // includeSkip is false here, so children aggregated with SKIP never become factors
                // on this path.
                syncDynamicCalc(dimNumber, member, item, existMembers, false);
                meta.getItems().add(item);
            }
        }
        // When none of the members exist in the cube, the command is never sent.
        if (!meta.getItems().isEmpty()) {
            ShrekIdCodeUtils.setTraceInfo(meta, null);
            new OlapCommand(conn, meta).executeNonQuery();
        }
    }

    /**
     * 在成员元数据上加入汇总关系：立方体中已有（existMembers 为小写编码）的下级及其运算符；
     * 分析视图成员不汇总，跳过汇总的下级只在 includeSkip 时写入
     */
    public void syncDynamicCalc(String dimNumber, Member member, MemberMetadataItem item, Set<String> existMembers, boolean includeSkip) {
        for (Member child : member.getChildren()) {
            // The child's aggregation sign is mapped to an enum value. An unknown sign gives null,
            // and the condition below skips that child.
            AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumBySign(child.getAggType());
            // A child is left out for any one of four reasons: an unknown operator, SKIP without
            // includeSkip, an analysis-view source, or absence from the cube. For example, a SKIP
            // child "C1" that exists in the cube is skipped when includeSkip is false and added
            // with SKIP's name when it is true.
            if (oprt == null || (oprt == AggOprtEnum.SKIP && !includeSkip)
                    || MemberSourceEnum.ANALYZE_VIEW == MemberSourceEnum.getByIndex(child.getSource())
                    || !existMembers.contains(child.getNumber().toLowerCase())) {
                continue;
            }
            // The factor uses the child's code as given, not lowercased, and names the operator by
            // the enum's name.
            item.addFactor(child.getNumber(), oprt.getName());
        }
    }
}

/*
 * Builds a permission tree that mirrors a dimension or view member hierarchy from the model cache,
 * optionally pruned to the accounts of one business model.
 */
package kd.epm.eb.common.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;

/**
 * 维度成员权限树
 */
public class DimMembPermTreeUtil {

    /**
     * 以维度（或视图）根成员为根的权限树，节点权限值为 0；科目维度只保留业务模型数据集下的科目
     *
     * @param permCount 每个节点的权限值槽位数
     * @param permGroup 权限分组（节点结构与分组无关）
     * @return 维度或视图没有根成员时为 null
     */
    public static DimMembPermTreeNode buildPermTree(int permCount, Long modelId, Long bizModelId, String dimNum, Long viewId,
                                                    PermGroupEnum permGroup) {
        Member root = ModelCacheContext.getOrCreate(modelId).getRootMember(dimNum, viewId);
        if (root == null) {
            return null;
        }
        // 科目按业务模型过滤一次（数据集只查一次）；未过滤时为 null，保留全部下级
        List<Member> members = root.getAllMembers();
        List<Member> kept = DimMembPermUtil.delAccountMembByBusModel(members, dimNum, bizModelId);
        Set<Long> keptIds = null;
        // Reference comparison: when the filter returns the same list object, it counts as not
        // applied, and keptIds stays null so every child is kept.
        if (kept != members) {
            keptIds = new HashSet<>(kept.size());
            for (Member member : kept) {
                keptIds.add(member.getId());
            }
        }
        return buildNode(root, permCount, keptIds);
    }

    private static DimMembPermTreeNode buildNode(Member member, int permCount, Set<Long> keptIds) {
        DimMembPermTreeNode node = new DimMembPermTreeNode(member.getId(), member.getNumber(), member.getName(), permCount);
        for (Member child : member.getChildren()) {
            // A child outside keptIds is skipped together with its whole subtree. Example: root A
            // with child B and grandchild C, kept {C}, yields just A, because C goes with B.
            // Recursion depth equals hierarchy depth.
            if (keptIds == null || keptIds.contains(child.getId())) {
                node.addChild(buildNode(child, permCount, keptIds));
            }
        }
        return node;
    }
}

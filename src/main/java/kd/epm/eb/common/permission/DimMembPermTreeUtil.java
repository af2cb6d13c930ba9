package kd.epm.eb.common.permission;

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
        return root == null ? null : buildNode(root, permCount, dimNum, bizModelId);
    }

    private static DimMembPermTreeNode buildNode(Member member, int permCount, String dimNum, Long bizModelId) {
        DimMembPermTreeNode node = new DimMembPermTreeNode(member.getId(), member.getNumber(), member.getName(), permCount);
        for (Member child : DimMembPermUtil.delAccountMembByBusModel(member.getChildren(), dimNum, bizModelId)) {
            node.addChild(buildNode(child, permCount, dimNum, bizModelId));
        }
        return node;
    }
}

/*
 * Works on cube members in two ways. One adds members to the cube of a connection the caller
 * already has, in a single metadata create command, and leaves that connection open. The other
 * lists a dimension's members in a dataset cube, opening and closing its own connection and
 * delegating to ShrekMetadata.getProperties with the root member included.
 */
package kd.epm.eb.common.shrek.service;

import java.util.List;
import java.util.Set;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 多维库成员服务
 */
public class ShrekMemberServiceHelper {

    /**
     * 在连接的立方体（通常为临时沙盘）中加入函数引用的实时成员：存储成员，不汇总到上级；已有的成员不变
     */
    public static void addFunctionVirtualMembers(OlapConnection conn, String cubeNumber, Model model, Dataset dataset,
                                                 String dimNumber, List<Member> members, ShrekConfig config) {
        // A null or empty list returns before any command is built, so no server round trip
        // happens.
        if (members == null || members.isEmpty()) {
            return;
        }
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        // The owner path is cube and dimension joined by a dot. For example, cube CUBEDS7 and
        // dimension Account give "CUBEDS7.Account".
        meta.setOwnerUniqueName(cubeNumber + '.' + dimNumber);
        for (Member member : members) {
            MemberMetadataItem item = new MemberMetadataItem(member.getNumber());
            // Each member is created as Stored and no factor is added to any item, so nothing
            // rolls up into a parent.
            item.setStorageType(MemberStorageTypes.Stored);
            meta.getItems().add(item);
        }
        ShrekIdCodeUtils.setTraceInfo(meta, null);
        // The command text is logged before it runs, so the log shows the attempt even when
        // execution throws.
        if (config != null && config.getStats() != null) {
            config.getStats().addInfo(meta.toString());
        }
        new OlapCommand(conn, meta).executeNonQuery();
    }

    /**
     * 数据集立方体中该维度的全部成员编码
     */
    public static Set<String> getAllMembers(Model model, Dataset dataset, String dimNumber) {
        OlapConnection conn = null;
        try {
            conn = ShrekOlapServiceHelper.getConnection(model, dataset);
            // withRoot is true, so the root member named after the dimension is part of the
            // result.
            return ShrekServiceFactory.SHREK_METADATA.getProperties(conn, ShrekOlapUtils.getCubeNumber(dataset), dimNumber, true);
        } finally {
            ShrekOlapUtils.close(conn);
        }
    }
}

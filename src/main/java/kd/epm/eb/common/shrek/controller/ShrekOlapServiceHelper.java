/*
 * Opens dataset-cube connections through ConnectionManager and runs single-row select queries.
 * queryOne owns the connection and reader it opens and always closes both in finally, so its
 * callers pass only the model, the dataset and the command.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * 数据集立方体的连接与查询
 */
public class ShrekOlapServiceHelper {

    /**
     * 已打开的连接，调用方关闭
     */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return ConnectionManager.getInstance().getConnection(model, dataset);
    }

    /**
     * 查询的第一行的成员（按查询维度顺序），无数据时为 null
     */
    public static MembersKey queryOne(Model model, Dataset dataset, SelectCommandInfo commandInfo) {
        OlapConnection conn = null;
        OlapDataReader reader = null;
        try {
            conn = getConnection(model, dataset);
            reader = new OlapCommand(conn, commandInfo).executeReader(StringMetadataBuilder.INSTANCE);
            // When there are no rows, the method returns null, and the finally block still closes
            // both resources.
            if (!reader.next()) {
                return null;
            }
            // 行为 [值, 成员...]
            Object[] row = new Object[reader.getFieldCount()];
            reader.getValues(row);
            // Column 0 holds the value, so it is dropped. For example, the row [12.5, "A1", "E1"]
            // gives the members ["A1", "E1"]. String.valueOf turns a null member into the text
            // "null".
            String[] members = new String[row.length - 1];
            for (int i = 1; i < row.length; i++) {
                members[i - 1] = String.valueOf(row[i]);
            }
            return new MembersKey(members);
        } finally {
            // The reader is closed before the connection. Either one may still be null if
            // getConnection or executeReader threw, and close skips null entries.
            ShrekOlapUtils.close(reader, conn);
        }
    }
}

/*
 * Opens a connection to the model-level cube. The data source is resolved from the model by
 * ConnectionManager, and the cube name comes from ShrekOlapUtils.getCubeNumber(model), which is
 * the model's own cube number.
 */
package kd.epm.eb.common.shrek.controller;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;

/**
 * EB 体系（体系级立方体）的连接
 */
public class EbShrekOlapServiceHelper {

    /**
     * 已打开的连接，调用方关闭
     */
    public static OlapConnection getConnection(Model model) {
        ConnectionManager manager = ConnectionManager.getInstance();
        return manager.openConnection(manager.getDataSource(model), ShrekOlapUtils.getCubeNumber(model));
    }
}

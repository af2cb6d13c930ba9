/*
 * Pairs a switch with a connection source: when isUseSandbox is true, reads use the connection
 * returned for the given model and dataset.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/**
 * 沙盘连接提供者：启用时读取改走它给出的连接
 */
public interface IOlapSandboxManager {

    boolean isUseSandbox();

    /**
     * 已打开的沙盘连接
     */
    OlapConnection getOlapConnection(Model model, Dataset dataset);
}

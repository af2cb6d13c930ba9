/*
 * Single-method hook that receives the open OLAP connection, so its calculation runs on the same
 * connection as the later read.
 */
package kd.epm.eb.common.olapdao;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * 读取前在同一连接上执行的计算（如函数成员的规则计算）
 */
public interface ICalcRuleInvoke {

    void invoke(OlapConnection conn);
}

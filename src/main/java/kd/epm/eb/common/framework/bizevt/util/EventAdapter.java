package kd.epm.eb.common.framework.bizevt.util;

/**
 * 将某种原始事件 RAW 转换为命令希望的请求 REQ。
 *
 * @param <RAW> 原始事件类型
 * @param <REQ> 目标请求类型
 */
public interface EventAdapter<RAW,REQ> {

    // @param raw 原始事件
    REQ adapt(RAW raw);
}

/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 入口类型不被当前引擎支持的异常。
 */
public class UnsupportedEntryException extends RuntimeException {
    public UnsupportedEntryException(String message) {
        super(message);
    }
}

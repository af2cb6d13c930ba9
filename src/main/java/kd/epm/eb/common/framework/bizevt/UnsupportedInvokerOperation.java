/*
 * Unchecked exception built from a message alone, with no cause attached.
 */
package kd.epm.eb.common.framework.bizevt;

/**
 * 当前上下文未实现/不支持的 Invoker 操作。
 */
public class UnsupportedInvokerOperation extends RuntimeException {
    public UnsupportedInvokerOperation(String message) {
        super(message);
    }
}

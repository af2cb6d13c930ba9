/*
 * Unchecked exception raised when a rate limit refuses an operation.
 */
package kd.epm.eb.common.utils.lock;

/**
 * 限流触发异常：消息为给用户的提示。
 */
public class LimiterLockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LimiterLockException(String message) {
        super(message);
    }
}

// Stand-in for the platform's limiter refusal (unchecked, not a business exception).
package kd.bos.limiter.exception;

public class AcquireFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AcquireFailedException(String message) {
        super(message);
    }
}

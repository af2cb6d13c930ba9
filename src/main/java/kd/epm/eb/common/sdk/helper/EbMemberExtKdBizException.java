/*
 * Wraps the platform business exception for extension-field check failures, passing message,
 * error-code and cause constructors straight through.
 */
package kd.epm.eb.common.sdk.helper;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EbMemberExtKdBizException extends KDBizException {

    public EbMemberExtKdBizException(String msg) {
        super(msg);
    }

    public EbMemberExtKdBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public EbMemberExtKdBizException(Throwable throwable, ErrorCode errorCode, Object... args) {
        super(throwable, errorCode, args);
    }
}

/*
 * A KDBizException subtype, so callers can catch field-size overflows separately from other
 * business errors. The message is passed to the parent unchanged.
 */
package kd.epm.eb.common.shrek.exception;

import kd.bos.exception.KDBizException;

/**
 * 写入多维库的字段超出存储限制
 */
public class OlapFeildOverException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public OlapFeildOverException(String message) {
        super(message);
    }
}

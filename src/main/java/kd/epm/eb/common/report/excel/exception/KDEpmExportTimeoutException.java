/*
 * Business exception used to stop an export that runs past its time limit; it carries only a
 * message and inherits from KDBizException.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 导出超时异常
 */
public class KDEpmExportTimeoutException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDEpmExportTimeoutException(String message) {
        super(message);
    }
}

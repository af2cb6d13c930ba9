/*
 * Business exception used to stop an export that exceeds its maximum count; it carries only a
 * message and inherits from KDBizException.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 导出超过最大数量异常
 */
public class KDEpmExportMaxException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDEpmExportMaxException(String message) {
        super(message);
    }
}

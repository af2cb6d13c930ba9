/*
 * Business exception used to stop an export when it is cancelled; it carries only a message and
 * inherits everything else from KDBizException.
 */
package kd.epm.eb.common.report.excel.exception;

import kd.bos.exception.KDBizException;

/**
 * 导出取消异常
 */
public class KDEpmExportCancelException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDEpmExportCancelException(String message) {
        super(message);
    }
}

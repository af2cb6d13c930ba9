/*
 * Serializable request envelope that pairs a command name with untyped data. The no-argument
 * constructor and the setters let it be filled field by field. Under Java serialization the data
 * object must itself be serializable, or writing the request fails.
 */
package kd.epm.eb.common.framework.bizevt.dto;

import java.io.Serializable;

/**
 * API request: the command to run and its raw data (POJO / Map / JSON string), which the
 * dispatcher converts to the handler's request type.
 */
public final class BizEvtReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cmd;
    private Object data;

    public BizEvtReq() {
    }

    public BizEvtReq(String cmd, Object data) {
        this.cmd = cmd;
        this.data = data;
    }

    public String getCmd() { return cmd; }
    public void setCmd(String cmd) { this.cmd = cmd; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}

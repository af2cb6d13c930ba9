/*
 * Response envelope pairing a status code and command with an optional message or payload, built
 * through one static factory per outcome. success carries data, ack carries none but sets the
 * ackOnly flag, and the three failure factories set only a message. Setters stay public so a
 * response can be amended after creation.
 */
package kd.epm.eb.common.framework.bizevt.dto;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID; a non-null data value must itself be serializable
 * for Java serialization to succeed.
 */
public final class BizEvtResp<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 成功 */
    public static final int CODE_SUCCESS = 0;
    /** 业务失败(提示) */
    public static final int CODE_BIZ_FAIL = 1;
    /** 系统异常 */
    public static final int CODE_SYS_ERROR = 2;
    /** 无权限 */
    public static final int CODE_NO_PERMISSION = 3;

    /**
     * Defaults to 0, equal to CODE_SUCCESS, so an instance made without a factory reads as
     * success.
     */
    private int code;
    private String message;
    private String cmd;
    private T data;
    /** 协议控制位：true=仅确认。标 transient 不参与序列化。 */
    private transient boolean ackOnly;

    // 静态工厂 成功 + 负载
    public static <T> BizEvtResp<T> success(String cmd, T data) {
        BizEvtResp<T> r = new BizEvtResp<>();
        r.code = CODE_SUCCESS;
        r.cmd = cmd;
        r.data = data;
        return r;
    }

    // 成功 + 仅 ACK
    public static <T> BizEvtResp<T> ack(String cmd) {
        BizEvtResp<T> r = new BizEvtResp<>();
        r.code = CODE_SUCCESS;
        r.cmd = cmd;
        // ackOnly is transient, so after Java serialization the flag reads false and the receiver
        // sees a plain success with null data.
        r.ackOnly = true;
        return r;
    }

    // 业务失败
    public static <T> BizEvtResp<T> bizFail(String cmd, String message) {
        BizEvtResp<T> r = new BizEvtResp<>();
        r.code = CODE_BIZ_FAIL;
        r.cmd = cmd;
        r.message = message;
        return r;
    }

    //  系统异常
    public static <T> BizEvtResp<T> sysError(String cmd, String message) {
        BizEvtResp<T> r = new BizEvtResp<>();
        r.code = CODE_SYS_ERROR;
        r.cmd = cmd;
        r.message = message;
        return r;
    }

    // 无权限
    public static <T> BizEvtResp<T> noPermission(String cmd, String message) {
        BizEvtResp<T> r = new BizEvtResp<>();
        r.code = CODE_NO_PERMISSION;
        r.cmd = cmd;
        r.message = message;
        return r;
    }
    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getCmd() { return cmd; }
    public void setCmd(String cmd) { this.cmd = cmd; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
    public boolean isAckOnly() { return ackOnly; }
    public void setAckOnly(boolean ackOnly) { this.ackOnly = ackOnly; }
}

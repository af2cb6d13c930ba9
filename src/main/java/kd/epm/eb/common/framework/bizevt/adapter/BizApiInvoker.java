/*
 * Collects the latest tip or error text and a stored response, then merges them when the response
 * is requested. tip and error both overwrite the same field, so only the most recent message
 * survives. getApiResp falls back to a system-error response when nothing was stored.
 */
package kd.epm.eb.common.framework.bizevt.adapter;

import kd.epm.eb.common.framework.bizevt.BizClientInvoker;
import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * 服务层 BizClientInvoker：记录 tip/error 文案，并在 Handler 结束后
 * 把引擎组装好的 BizEvtResp 取出。
 */
public final class BizApiInvoker implements BizClientInvoker {

    private String lastMessage;
    private BizEvtResp<?> storedResp;

    @Override
    public void tip(String message) {
        this.lastMessage = message;
    }

    @Override
    public void error(String message) {
        this.lastMessage = message;
    }

    /** 取最近一次 tip/error 文案（用于组装响应） */
    public String getLastMessage() {
        return lastMessage;
    }

    /** 由引擎在 Handler 结束后回填引擎组装好的结构化响应 */
    public void storeResp(BizEvtResp<?> resp) {
        this.storedResp = resp;
    }

    /**
     * 取回填的结构化响应；未回填则用最近 tip/error 文案生成
     * sysError，避免丢信息。
     */
    public BizEvtResp<?> getApiResp(String cmd) {
        if (storedResp == null) {
            return BizEvtResp.sysError(cmd, lastMessage);
        }
        // An explicit message on the stored response wins; lastMessage only fills a null one, and
        // doing so changes the stored object itself.
        if (storedResp.getMessage() == null && lastMessage != null) {
            storedResp.setMessage(lastMessage);
        }
        return storedResp;
    }
}

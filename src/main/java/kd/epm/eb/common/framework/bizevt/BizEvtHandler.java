package kd.epm.eb.common.framework.bizevt;

import kd.epm.eb.common.framework.bizevt.dto.BizEvtResp;

/**
 * Request handler contract.
 * <p>
 * Features:
 * <ul>
 *   <li>REQ / RESP generics fix the request and response shape.</li>
 *   <li>Single handle method; the dispatcher converts rawData into REQ before calling it.</li>
 *   <li>reqType() is used by the framework to deserialize JSON into the REQ POJO,
 *       avoiding manual parsing in the Handler.</li>
 * </ul>
 */
public interface BizEvtHandler<REQ, RESP> {

    /**
     * req may be null: with a Void reqType, null rawData, or an adapter returning null. A null
     * return is reported as sysError.
     */
    BizEvtResp<RESP> handle(BizEvtContext ctx, REQ req);

    /** Request type, used with fastjson to deserialize the request data. */
    Class<REQ> reqType();
}

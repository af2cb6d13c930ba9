/*
 * Checks LimiterLock admission for the report-open scene, whose limit is set to one by a system
 * property. A held lock makes further entries fail until it is released. The ignore-limit
 * parameter lets entries through while the lock is still held.
 */
package kd.epm.eb.common.utils.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.utils.param.BgParamUtils;

class LimiterLockTest {

    @Test
    void sceneAdmitsItsLimitAndRefusesPastIt() {
        System.setProperty(LimiterLock.SCEN_REPORT_OPEN, "1");
        FormView view = new FormView("limiter-page", new FormShowParameter());
        // This acquisition takes the only slot and keeps it until released.
        LimiterLock held = LimiterLock.acquire(LimiterLock.SCEN_REPORT_OPEN, LimiterBizEnum.REPORT_OPEN);
        // The throwing form reports the refusal as a LimiterLockException; the view form returns
        // false instead and posts the same message as an error notification.
        LimiterLockException refused = assertThrows(LimiterLockException.class,
                () -> LimiterLock.acquireAndReleas(LimiterLock.SCEN_REPORT_OPEN, LimiterBizEnum.REPORT_OPEN));
        assertEquals("“报表打开”被触发限流，请稍候再试。", refused.getMessage());
        assertFalse(LimiterLock.acquireAndReleas(view, LimiterLock.SCEN_REPORT_OPEN, LimiterBizEnum.REPORT_OPEN));
        assertEquals(Collections.singletonList(refused.getMessage()), view.getErrorNotifications());
        LimiterLock.release(held);
        // After release the slot is free again; acquireAndReleas gives its slot back, which is why
        // the acquire below succeeds.
        assertTrue(LimiterLock.acquireAndReleas(view, LimiterLock.SCEN_REPORT_OPEN, LimiterBizEnum.REPORT_OPEN));

        held = LimiterLock.acquire(LimiterLock.SCEN_REPORT_OPEN, LimiterBizEnum.REPORT_OPEN);
        // With PARAM_IGNORE_LIMIT true the limit is bypassed although the slot is held; the
        // finally resets the parameter and releases the lock so later code is unaffected.
        BgParamUtils.saveBgParam(LimiterLock.PARAM_IGNORE_LIMIT, "true");
        try {
            assertTrue(LimiterLock.acquireAndReleas(view, LimiterLock.SCEN_REPORT_OPEN, LimiterBizEnum.REPORT_OPEN));
        } finally {
            BgParamUtils.saveBgParam(LimiterLock.PARAM_IGNORE_LIMIT, "false");
            LimiterLock.release(held);
        }
        // The page limit size is read from this system property.
        System.setProperty("kd.bos.mservice.common.limit.KServiceLimitUtil.limitSize", "500");
        assertEquals(500L, LimiterLock.getPageLimitSize());
    }
}

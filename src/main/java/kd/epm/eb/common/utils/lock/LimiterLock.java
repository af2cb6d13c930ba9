/*
 * Wraps the platform ConcurrencyLimiter so business code can take and return a slot for a named
 * scene. acquire returns a LimiterLock whose inner limiter stays null when no business enum is
 * given or when the ignore parameter is on. release skips such empty locks, so each acquire can be
 * paired with release in a finally block. The acquireAndReleas variants take a slot and return it
 * at once, acting as a gate check. getPageLimitSize reads a platform limit by reflection.
 */
package kd.epm.eb.common.utils.lock;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * 限流锁，业务点统一调用
 */
public class LimiterLock {
    private static final Log log = LogFactory.getLog(LimiterLock.class);

    //报表查询限流场景
    public static final String SCEN_REPORT_QUERY="LIMIT_REPORT_QUERY_EPM_EB";
    //报表打开限流场景
    public static final String SCEN_REPORT_OPEN="LIMIT_REPORT_OPEN_EPM_EB";
    //报表导出限流场景
    public static final String SCEN_EB_REPORT_EXPORT="LIMIT_EB_REPORT_EXPORT_EPM_EB";

    public static final String PARAM_IGNORE_LIMIT="IGNORE_CONCURRENCY_LIMITER";//忽略限流，默认false

    /**
     * Left null when limiting is skipped; release relies on that to do nothing.
     */
    private ConcurrencyLimiter limiter=null;
    public static LimiterLock acquire(String sceneCode, LimiterBizEnum bizEnum ){
        LimiterLock limiter=new LimiterLock();
        if ( bizEnum==null ){
            return limiter;
        }
        // This overload treats a missing or empty parameter as false, so limiting applies unless
        // the parameter is stored as true or 1.
        boolean isignore = BgParamUtils.loadBooleanParam(PARAM_IGNORE_LIMIT);
        if (isignore){
            return limiter;
        }
       try {
           limiter.limiter= ConcurrencyLimiter.acquire(sceneCode, bizEnum.getCode());
           return limiter;
       } catch (KDBizException e) {
           throw e;
       } catch (AcquireFailedException e) {
           throw new LimiterLockException(ResManager.loadResFormat( "“%1”被触发限流，请稍候再试。" ,
                   "LimiterLock_1",
                   "epm-eb-common",
                   new Object[] { bizEnum.getDesc() }));
       }
    }
    public static void release(LimiterLock limiter){
        if ( limiter==null || limiter.limiter==null ){
            return;
        }
        limiter.limiter.release();
    }

    //使用方式：返回值，表示是否提示本框架已出错信息。如果不提示，可在catch块中提示业务错误信息。
    public static boolean acquireAndReleas( IFormView formView,String sceneCode, LimiterBizEnum bizEnum ){
        LimiterLock limiter=null;
        try{
            limiter=acquire(sceneCode,bizEnum);
        } catch (LimiterLockException ex ){
            formView.showErrorNotification( ex.getMessage() );
            return false;
        } finally {
            release(limiter);
        }
        return true;
    }
    public static void acquireAndReleas( String sceneCode, LimiterBizEnum bizEnum ){
        LimiterLock limiter=null;
        try{
            limiter=acquire(sceneCode,bizEnum);
        } finally {
            release(limiter);
        }
    }

    public static long getPageLimitSize(){
        long limitSize =0;
        try {
            Class<?> clazz = Class.forName("kd.bos.mservice.common.limit.KServiceLimitUtil");
            // The class is looked up by name at runtime; if it or the method cannot be used, the
            // error is logged and 0 is returned.
            limitSize=(Long)MethodUtils.invokeStaticMethod(clazz,"getLimitSize",null);
        } catch ( Exception ex ) {
            log.error("error",ex);
        }
        return limitSize;
    }
}

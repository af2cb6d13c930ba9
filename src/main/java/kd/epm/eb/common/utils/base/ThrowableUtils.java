/*
 * Turns a throwable into a logged, unchecked failure: throwException logs it under a key, rethrows
 * it unchanged if it is already a RuntimeException, and otherwise throws a KDBizException carrying
 * the text from getMessageString.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class ThrowableUtils {
    private static final Log log = LogFactory.getLog(ThrowableUtils.class);
    
    private static final String THROWABLE_UTILS = "THROWABLE_UTILS";
    
    /**
     * 获取 Throwable 信息
     * @param e - java.lang.Throwable 异常对象
     * @return 返回异常信息；如果 getMessage() 为空，就用 toString() 
     */
    public static String getMessageString(Throwable e) {
        // A null e fails on this call; throwException screens out null before reaching here.
        String messageString = e.getMessage();
        
        if(StringUtils.isNotBlank(messageString)) {
            return messageString;
        }
        
        return e.toString();
    }
    
    /**
     * 抛出异常
     * @param keyString - java.lang.String 异常Key
     * @param e - java.lang.Throwable 异常对象
     */
    public static void throwException(String keyString, Throwable e) {
        // A null throwable is ignored and the caller simply continues.
        if(e ==null) {
            return ;
        }
        
        // A blank key falls back to THROWABLE_UTILS so the log entry still has a key.
        if(StringUtils.isBlank(keyString)) {
            keyString = THROWABLE_UTILS;
        }
        
        // 记录异常
        log.error(keyString, e);
        
        // Checked exceptions and Errors are replaced by a KDBizException built from the message
        // text alone.
        if(e instanceof RuntimeException) {
            throw (RuntimeException) e; // 直接抛出
        } 
        
        // 默认异常
        throw new KDBizException(getMessageString(e));
    }
}

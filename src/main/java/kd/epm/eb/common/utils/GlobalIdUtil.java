/*
 * Hands out a globally unique long id from the platform's database service.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 全局唯一 id
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}

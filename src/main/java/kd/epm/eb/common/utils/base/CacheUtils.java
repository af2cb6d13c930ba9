/*
 * Reads back an object that was stored in a page cache as JSON under its class's full name, and
 * returns null when nothing usable is stored.
 */
package kd.epm.eb.common.utils.base;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.IPageCache;

/**
 * 页面缓存工具
 */
public class CacheUtils {

    /**
     * 读取页面缓存中以类全名为key、以json保存的对象；没有时返回null
     */
    public static <T> T get(IPageCache pageCache, Class<T> cls) {
        String jsonString = pageCache.get(cls.getName());
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }
        return JsonUtils.readValue(jsonString, cls);
    }
}

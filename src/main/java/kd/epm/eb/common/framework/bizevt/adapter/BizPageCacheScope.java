/*
 * Keeps beans per namespace in a local map in front of an IPageCache, loading text lazily and
 * writing back on flush only the namespaces marked dirty. getBean reads the page cache at most
 * once per namespace and caches the result, including null. Serialization uses the writer/reader
 * pair registered for that namespace if there is one, else fastjson. Changes reach the page cache
 * only when flush runs, except remove, which deletes from it at once.
 */
package kd.epm.eb.common.framework.bizevt.adapter;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.framework.bizevt.BizPageScope;
import kd.epm.eb.common.framework.bizevt.LegacyPageCacheAccess;

/** 表单路径：委托 IPageCache + JSON，可按命名空间注册自定义序列化方式。 */
public final class BizPageCacheScope implements BizPageScope, LegacyPageCacheAccess {

    /** 每个命名空间的序列化方式：writer 把 bean 转 String；reader 把 String 转回 bean */
    private static final class Serde {
        final Function<Object, String> writer;
        final BiFunction<String, Class<?>, Object> reader;

        Serde(Function<Object, String> w, BiFunction<String, Class<?>, Object> r) {
            this.writer = w;
            this.reader = r;
        }
    }

    private final IPageCache pageCache;
    private final Map<String, Object> beans = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();
    private final Map<String, Serde> serdes = new HashMap<>();

    public BizPageCacheScope(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    // 返回 this，便于链式注册
    public BizPageCacheScope registerSerde(String ns,
                                               Function<Object, String> writer,
                                               BiFunction<String, Class<?>, Object> reader) {
        serdes.put(ns, new Serde(writer, reader));
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(String ns, Class<T> clazz) {
        // containsKey rather than a null check, so a cached null counts as a hit and the page
        // cache is not read again.
        if (beans.containsKey(ns)) return (T) beans.get(ns);
        String raw = pageCache.get(ns);
        T v = null;
        if (raw != null) {
            Serde s = serdes.get(ns);
            v = s != null ? (T) s.reader.apply(raw, clazz)
                    : JSON.parseObject(raw, clazz);
        }
        beans.put(ns, v);
        return v;
    }

    @Override
    public <T> void putBean(String ns, T bean) {
        beans.put(ns, bean);
        // A bean taken from getBean and then changed is not marked; call markDirty or flush will
        // not write it.
        dirty.add(ns);
    }

    @Override
    public void markDirty(String ns) {
        dirty.add(ns);
    }

    @Override
    public void remove(String ns) {
        beans.remove(ns);
        pageCache.remove(ns);
        dirty.remove(ns);
    }

    @Override
    public void flush() {
        for (String ns : dirty) {
            Object v = beans.get(ns);
            // A dirty namespace whose bean is null, for example after putBean with null, is
            // deleted from the page cache instead of being written.
            if (v == null) {
                pageCache.remove(ns);
            } else {
                Serde s = serdes.get(ns);
                String txt = s != null ? s.writer.apply(v) : JSON.toJSONString(v);
                pageCache.put(ns, txt);
            }
        }
        dirty.clear();
    }

    @Override
    public String getRaw(String key) {
        return pageCache.get(key);
    }
}

/*
 * Holds beans only in a per-instance map with no serialization, so data lasts only as long as this
 * object, and markDirty and flush do nothing.
 */
package kd.epm.eb.common.framework.bizevt.adapter;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.framework.bizevt.BizPageScope;

/** 无状态路径：仅请求内 Map，flush 为 no-op。生命周期短，不需脏标记/序列化。 */
public final class BizStatelessScope implements BizPageScope {

    private final Map<String, Object> beans = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(String ns, Class<T> clazz) {
        // A missing namespace yields null; clazz is not used to convert anything.
        return (T) beans.get(ns);
    }

    @Override
    public <T> void putBean(String ns, T bean) {
        beans.put(ns, bean);
    }

    @Override
    public void markDirty(String ns) {
        // 生命周期短，无需持久化
    }

    @Override
    public void remove(String ns) {
        beans.remove(ns);
    }

    @Override
    public void flush() {
        // no-op
    }
}

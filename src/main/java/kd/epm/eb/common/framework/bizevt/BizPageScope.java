package kd.epm.eb.common.framework.bizevt;

/**
 * Form-level state container: beans put during one dispatch can be read by later dispatches
 * on the same page, depending on the backing implementation.
 */
public interface BizPageScope {
    <T> T getBean(String beanId, Class<T> clazz);
    <T> void putBean(String beanId, T bean);
    /**
     * Lets beans changed in place be persisted by flush without another put.
     */
    void markDirty(String beanId);
    void remove(String beanId);

    /** Persists dirty beans (put / markDirty) to the backing storage */
    void flush();
}

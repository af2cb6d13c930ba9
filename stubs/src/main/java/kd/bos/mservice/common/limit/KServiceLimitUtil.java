// Stand-in for the platform's service limits: the page limit size is read from the system property named by this class's name plus ".limitSize" (unset: 0).
package kd.bos.mservice.common.limit;

public final class KServiceLimitUtil {

    private KServiceLimitUtil() {
    }

    public static Long getLimitSize() {
        return Long.getLong(KServiceLimitUtil.class.getName() + ".limitSize", 0L);
    }
}

// Stand-in for the platform's per-request cache: no request scope here, so the supplier is called each time.
package kd.bos.cache;

import java.util.function.Supplier;

public final class ThreadCache {

    private ThreadCache() {
    }

    public static <T> T get(String key, Supplier<T> supplier) {
        return supplier.get();
    }
}

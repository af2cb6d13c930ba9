// Stand-in for the platform's language enum.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {

    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The current request's language. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}

// Stand-in for the platform's multi-language resources: returns the given text, filling %1, %2 ...
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns the text as given; the platform looks it up by key.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String format, String key, String project, Object... args) {
        if (format == null || args == null) {
            return format;
        }
        String result = format;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}

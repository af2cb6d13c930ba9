// Stand-in for the platform's cross-module service dispatch: no other module runs here, so it answers null.
package kd.bos.servicehelper;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return null;
    }
}

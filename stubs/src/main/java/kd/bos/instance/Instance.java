// Stand-in for the platform's service instance: one fixed id for this JVM.
package kd.bos.instance;

public final class Instance {

    private Instance() {
    }

    public static String getInstanceId() {
        return "local-instance";
    }
}

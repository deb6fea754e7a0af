// Stand-in for the host platform's configuration: the system property, else the default.
package kd.bos.util;

public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static Integer getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}

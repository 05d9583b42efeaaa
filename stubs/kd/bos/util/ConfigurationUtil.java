// Stand-in for the platform's configuration: settings are Java system properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean getBoolean(String key, boolean defaultValue, String tenantId) {
        return getBoolean(key, defaultValue);
    }
}

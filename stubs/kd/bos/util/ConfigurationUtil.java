// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.util;

import java.util.function.Consumer;

public class ConfigurationUtil {

    /**
     * Hands the observer the JVM system property of that name, or the default when it is unset.
     * System properties do not change under the observer, so it is called once.
     */
    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> observer) {
        String value = System.getProperty(key);
        observer.accept(value == null ? defaultValue : Boolean.parseBoolean(value));
    }
}

// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.config.client;

import java.util.Properties;

public class ConfigurationFactory {

    /**
     * The global configuration is the JVM system properties, so -Dskipidemcheck=true works.
     */
    public static Properties getGlobalConfiguration() {
        return System.getProperties();
    }
}

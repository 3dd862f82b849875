// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.cache;

public class CacheConfigKeys {

    /**
     * The system property holding a region's Redis URL: redis.sessionless.url.REGION, or
     * redis.sessionless.url for a null region (the default one).
     */
    public static String getSessionlessConfigKey(String region) {
        return region == null ? "redis.sessionless.url" : "redis.sessionless.url." + region;
    }
}

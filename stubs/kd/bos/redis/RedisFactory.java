// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.redis;

public class RedisFactory {

    /**
     * A new connection to the Redis server at url, e.g. redis://localhost:6379.
     */
    public static JedisClient getJedisClient(String url) {
        return new JedisClient(url);
    }
}

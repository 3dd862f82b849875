// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.redis;

import redis.clients.jedis.Jedis;

/**
 * One connection to a real Redis server; close it after use.
 */
public class JedisClient extends Jedis {

    JedisClient(String url) {
        super(url);
    }
}

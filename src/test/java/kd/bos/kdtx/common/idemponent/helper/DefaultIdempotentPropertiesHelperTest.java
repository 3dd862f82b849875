/*
 * Pins down how generated properties get their key. Given a method name and a map, the key is the
 * Base64 SHA-256 of the method name, "#", and the JSON of the map with userName, userId, orgId and
 * requestId left out, so here only amount counts. Given a plain key and a route, the key is kept
 * as is. The defaults checked are a one-hour alive time and a route built from the route key.
 */
package kd.bos.kdtx.common.idemponent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class DefaultIdempotentPropertiesHelperTest {

    /**
     * The four left-out fields all get the same user value, so swapping users and request ids
     * tests that none of them reaches the key.
     */
    private static Map<String, Object> param(String user, String requestId, int amount) {
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("userName", user);
        param.put("userId", user);
        param.put("orgId", user);
        param.put("requestId", requestId);
        param.put("amount", amount);
        return param;
    }

    @Test
    public void keyIsSha256OfMethodAndBusinessParams() throws Exception {
        IdempotentProperties<String> props = DefaultIdempotentPropertiesHelper.generate("Svc.pay", param("u1", "r1", 100), "route1");

        // For amount 100 the hashed text is Svc.pay#{"amount":100}; the 32-byte digest
        // Base64-encodes to 11 groups of 4, giving 44 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("Svc.pay#{\"amount\":100}".getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(digest), props.getIdempotentKey());
        assertEquals(44, props.getIdempotentKey().length());
        // 3600000 ms is one hour.
        assertEquals(3600000L, (long) props.getAlivedTime());
        assertEquals("route1", props.getDbRoute().getRouteKey());

        // Another user and request id with the same amount give the same key, while changing
        // amount to 101 gives a different one.
        assertEquals(props.getIdempotentKey(),
                DefaultIdempotentPropertiesHelper.generate("Svc.pay", param("u2", "r2", 100), "route1").getIdempotentKey());
        assertNotEquals(props.getIdempotentKey(),
                DefaultIdempotentPropertiesHelper.generate("Svc.pay", param("u1", "r1", 101), "route1").getIdempotentKey());
    }

    @Test
    public void givenKeyIsKept() {
        IdempotentProperties<String> props = DefaultIdempotentPropertiesHelper.generate("order-1001", "route1");

        assertEquals("order-1001", props.getIdempotentKey());
        assertEquals("route1", props.getDbRoute().getRouteKey());
    }
}

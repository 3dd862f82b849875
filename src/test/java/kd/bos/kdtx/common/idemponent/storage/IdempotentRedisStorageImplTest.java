/*
 * Checks that the Redis store rejects a second save of a key still held by a running record, by
 * throwing IdemKeyConflictException. The key is made unique for each run, so records left from
 * earlier runs cannot make the first save conflict.
 */
package kd.bos.kdtx.common.idemponent.storage;

import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.kdtx.common.idemponent.TestContext;
import kd.bos.kdtx.common.idemponent.exception.IdemKeyConflictException;
import kd.bos.kdtx.common.idemponent.helper.DefaultIdempotentPropertiesHelper;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

public class IdempotentRedisStorageImplTest {

    @Test
    public void savingHeldKeyConflicts() {
        TestContext.set("t1", "a1");
        IdempotentProperties<String> props = DefaultIdempotentPropertiesHelper.generate(TestContext.unique("key"), "redis");
        // The first save must succeed and leave the key held for the second one.
        IdempotentStorageHelper.save(StorageStrategyEnum.REDIS, props.getDbRoute(), props);
        try {
            IdempotentStorageHelper.save(StorageStrategyEnum.REDIS, props.getDbRoute(), props);
            fail("the key is held");
        } catch (IdemKeyConflictException e) {
            // expected
        }
    }
}

/*
 * Turns a T into the string stored as an idempotent result.
 */
package kd.bos.kdtx.common.idemponent.properties;

public interface IdempotentSerializer<T> {
    String serialize(T object);
}

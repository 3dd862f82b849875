/*
 * Turns a stored result string back into a T, reversing IdempotentSerializer.
 */
package kd.bos.kdtx.common.idemponent.properties;

public interface IdempotentDeSerializer<T> {
    T deSerialize(String result);
}

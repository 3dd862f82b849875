/*
 * Holds the per-call settings for an idempotent operation: the key, a time to live, where records
 * are stored, the DB route, the concurrent policy, and a serializer pair that converts results of
 * type T to and from strings. Storage defaults to REDIS and the concurrent policy to
 * COPY_EXECUTE_RESULT, so callers only need to set what differs. serialize and deserialize just
 * delegate to the configured pair, which must be set through the two-argument constructor or the
 * setters before either method is used.
 */
package kd.bos.kdtx.common.idemponent.properties;

import java.io.IOException;

import kd.bos.db.DBRoute;

public class IdempotentProperties<T> {
    /**
     *  幂等Key
     */
    private String idempotentKey;

    /**
     *  最大存活时间
     */
    private Long alivedTime;

    /**
     * 保存策略
     */
    private StorageStrategyEnum storageStrategy=StorageStrategyEnum.REDIS;
    /**
     *  并发处理策略
     */
    private ConcurrentPolicyEnum concurrentPolicy = ConcurrentPolicyEnum.COPY_EXECUTE_RESULT;

    private DBRoute dbRoute;

    private IdempotentSerializer serializer;

    private IdempotentDeSerializer deSerializer;

    public IdempotentSerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(IdempotentSerializer<?> serializer) {
        this.serializer = serializer;
    }

    public IdempotentDeSerializer getDeSerializer() {
        return deSerializer;
    }

    public void setDeSerializer(IdempotentDeSerializer<?> deSerializer) {
        this.deSerializer = deSerializer;
    }

    /**
     * Leaves both serializers null, so set them before calling serialize or deserialize.
     */
    public IdempotentProperties() {

    }

    public IdempotentProperties(IdempotentSerializer<T> serializer,
        IdempotentDeSerializer<T> deSerializer) {
        this.serializer = serializer;
        this.deSerializer = deSerializer;
    }

    public String serialize(T object) throws IOException {
        return serializer.serialize(object);
    }

    /**
     * The cast to T is unchecked, so a deserializer built for another type surfaces as a
     * ClassCastException where the caller uses the value, not here.
     */
    public T deserialize(String data) throws IOException, ClassNotFoundException {
        return (T) deSerializer.deSerialize(data);
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public Long getAlivedTime() {
        return alivedTime;
    }

    public void setAlivedTime(Long alivedTime) {
        this.alivedTime = alivedTime;
    }

    public ConcurrentPolicyEnum getConcurrentPolicy() {
        return concurrentPolicy;
    }

    public void setConcurrentPolicy(
            ConcurrentPolicyEnum concurrentPolicy) {
        this.concurrentPolicy = concurrentPolicy;
    }

    public StorageStrategyEnum getStorageStrategy() {
        return storageStrategy;
    }

    public void setStorageStrategy(
            StorageStrategyEnum storageStrategy) {
        this.storageStrategy = storageStrategy;
    }
}

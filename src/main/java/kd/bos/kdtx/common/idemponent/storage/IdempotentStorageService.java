package kd.bos.kdtx.common.idemponent.storage;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.pojo.RpcIdempotentProcess;

/**
 * 幂等存储服务
 */
public interface IdempotentStorageService {

    /**
     * 保存幂等记录
     */
    void save(DBRoute dbRoute, RpcIdempotentProcess rpcIdempotentProcess);

    /**
     * 查询幂等记录, 不存在时返回null
     */
    RpcIdempotentProcess get(DBRoute dbRoute, String idempotentKey);

    /**
     * 续期本实例正在执行的幂等记录
     */
    void renewal(DBRoute dbRoute, String renewalInstance);

    /**
     * 复制执行成功的结果
     */
    String copySuccessResult(DBRoute dbRoute, String idempotentKey);

    /**
     * 执行完成, 保存结果
     */
    void executeCompleted(DBRoute dbRoute, String idempotentKey, String result);

    /**
     * 执行异常
     */
    void executeException(DBRoute dbRoute, String idempotentKey);

    /**
     * 清理历史记录
     */
    void cleanHistory(DBRoute dbRoute);

    /**
     * 删除幂等记录
     */
    void deleteIdem(DBRoute dbRoute, String idempotentKey);
}

/*
 * Mutable record of one idempotent execution as the stores keep it: key, creation time, the
 * process instance that renews it, the last renewal time, the lifetime, and a status code.
 * IdempotentStorageHelper.save fills every field and sets status "0". Storage get hands the record
 * back and returns null when the key is absent.
 */
package kd.bos.kdtx.common.idemponent.pojo;

import java.util.Date;

/**
 * 幂等执行记录
 */
public class RpcIdempotentProcess {

    /**
     * 幂等Key
     */
    private String idempotentKey;

    /**
     * 创建时间
     */
    private Date createdTime;

    /**
     * 续期实例
     */
    private String renewalInstance;

    /**
     * 续期时间(毫秒)
     */
    private Long renewalTime;

    /**
     * 有效时长(毫秒)
     */
    private Long aliveTime;

    /**
     * 执行状态: "0" 执行中, "1" 执行完成, "2" 执行异常
     */
    private String executeStatus;

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public String getRenewalInstance() {
        return renewalInstance;
    }

    public void setRenewalInstance(String renewalInstance) {
        this.renewalInstance = renewalInstance;
    }

    public Long getRenewalTime() {
        return renewalTime;
    }

    /**
     * Held as epoch milliseconds in a nullable Long, unlike createdTime; save sets it to the same
     * instant as createdTime.
     */
    public void setRenewalTime(Long renewalTime) {
        this.renewalTime = renewalTime;
    }

    public Long getAliveTime() {
        return aliveTime;
    }

    public void setAliveTime(Long aliveTime) {
        this.aliveTime = aliveTime;
    }

    /**
     * The status is a plain string, so callers compare it to the exact codes, as the helper test
     * does with "0".
     */
    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }
}

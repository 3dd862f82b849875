/*
 * Serializable bean carrying one log entry of a distributed transaction: the global xid with its
 * type and description, how it was triggered, the branch id, description and class, the action
 * type and its description, a remark, a numeric result, a trace id, and creation and update times.
 * Every field is private behind a plain getter and setter pair, with the setters marked
 * SDK-internal so only the getters form the public SDK surface. No logic links the fields, and
 * callers may fill them in any order.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务Log详细信息
 */
@SdkPublic
public class TxLogInfo implements Serializable {

    /**
     * An explicit serialVersionUID keeps the stream id fixed, so adding members does not by itself
     * stop older serialized entries from being read.
     */
    private static final long serialVersionUID = -3886484840800625611L;
    /**
     * 分布式事务xid
     */
    private String xid;

    /**
     * 分布式事务type
     */
    private int txType;

    /**
     * 分布式事务描述
     */
    private String txDesc;

    /**
     * 触发方式
     */
    private String triggerType;

    /**
     * 分支事务id
     */
    private String branchXid;

    /**
     * 分支事务描述
     */
    private String branchDesc;

    /**
     * 事务所属class
     */
    private String branchClazz;

    /**
     * LogInfo的类型
     */
    private int actionType;

    /**
     * LogInfo的类型描述
     */
    private String actionTypeDesc;

    /**
     * 操作信息备注
     */
    private String remark;

    /**
     * 结果
     */
    private int result;

    /**
     * traceId
     */
    private String traceId;

    /**
     * log 记录时间
     */
    private Date createTime;

    /**
     * log更新时间
     */
    private Date updatedTime;

    /**
     * xid names the whole distributed transaction, while branchXid names one branch inside it, and
     * the two are kept as separate strings.
     */
    public String getXid() {
        return xid;
    }

    @SdkInternal
    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getTxType() {
        return txType;
    }

    @SdkInternal
    public void setTxType(int txType) {
        this.txType = txType;
    }

    /**
     * actionType and actionTypeDesc are set independently, and nothing here derives one from the
     * other.
     */
    public int getActionType() {
        return actionType;
    }

    @SdkInternal
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getRemark() {
        return remark;
    }

    @SdkInternal
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getResult() {
        return result;
    }

    @SdkInternal
    public void setResult(int result) {
        this.result = result;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The given Date object itself is stored, not a copy, so later changes the caller makes to it
     * show through getCreateTime; the same holds for updatedTime.
     */
    @SdkInternal
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    @SdkInternal
    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getTxDesc() {
        return txDesc;
    }

    @SdkInternal
    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public String getTriggerType() {
        return triggerType;
    }

    @SdkInternal
    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getBranchXid() {
        return branchXid;
    }

    @SdkInternal
    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    @SdkInternal
    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    @SdkInternal
    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public String getTraceId() {
        return traceId;
    }

    @SdkInternal
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getActionTypeDesc() {
        return actionTypeDesc;
    }

    @SdkInternal
    public void setActionTypeDesc(String actionTypeDesc) {
        this.actionTypeDesc = actionTypeDesc;
    }
}

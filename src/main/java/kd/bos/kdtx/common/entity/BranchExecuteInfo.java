/*
 * Serializable bean describing how one branch of a distributed transaction ran: its global xid,
 * branch id, numeric status and step, status and scene texts, and any error text. Getters are the
 * public SDK surface while every setter is marked SDK-internal, and toString joins scene name,
 * status description and error into one readable line.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分支执行详细信息
 * No serialVersionUID is declared, so the default one computed from the class shape applies.
 * Adding, removing or renaming members changes it, and older serialized instances then fail to
 * deserialize.
 */
@SdkPublic
public class BranchExecuteInfo implements Serializable {

    /**
     * 分布式事务xid
     */
    String xid;

    /**
     * 分支事务id
     */
    String branchId;

    /**
     * 分支事务状态
     */
    int branchStatus;

    /**
     * 分支事务的step
     */
    int seq;

    /**
     * 分支事务状态描述
     */
    String branchStatusDesc;

    /**
     * 分支事务场景描述
     */
    String branchSceneName;

    /**
     * 分支事务场景code
     */
    String branchSceneCode;

    /**
     * 分支事务异常信息
     */
    String branchError;

    /**
     * The fields are package-private, so code in this package can also set them directly without
     * going through the setters.
     */
    public String getXid() {
        return xid;
    }

    @SdkInternal
    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    @SdkInternal
    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    /**
     * The status is a bare int whose readable form is held separately in branchStatusDesc, and
     * nothing here keeps the two in step.
     */
    public int getBranchStatus() {
        return branchStatus;
    }

    @SdkInternal
    public void setBranchStatus(int branchStatus) {
        this.branchStatus = branchStatus;
    }

    public int getSeq() {
        return seq;
    }

    @SdkInternal
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBranchStatusDesc() {
        return branchStatusDesc;
    }

    @SdkInternal
    public void setBranchStatusDesc(String branchStatusDesc) {
        this.branchStatusDesc = branchStatusDesc;
    }

    public String getBranchSceneName() {
        return branchSceneName;
    }

    @SdkInternal
    public void setBranchSceneName(String branchSceneName) {
        this.branchSceneName = branchSceneName;
    }

    public String getBranchSceneCode() {
        return branchSceneCode;
    }

    @SdkInternal
    public void setBranchSceneCode(String branchSceneCode) {
        this.branchSceneCode = branchSceneCode;
    }

    public String getBranchError() {
        return branchError;
    }

    @SdkInternal
    public void setBranchError(String branchError) {
        this.branchError = branchError;
    }

    @Override
    public String toString() {
        // Error text is appended only when non-empty, e.g. scene "Pay", desc "Failed", error
        // "timeout" gives "Pay:Failed:timeout", while a null or empty error gives "Pay:Failed"; a
        // null scene or desc appears as the text null.
        return this.branchSceneName + ":" + this.branchStatusDesc + (StringUtils.isNotEmpty(this.branchError) ? ":" + this.branchError : "");
    }
}

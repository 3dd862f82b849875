/*
 * A serializable result of a compensation query that carries two lists of transaction entries: one
 * for wrong transactions and one for transactions that hit an error. Each entry pairs a global
 * transaction id with a description. The getters hand back read-only views, while the SDK-internal
 * setters keep the list they are given, so later changes to that list show through the getters.
 */
package kd.bos.kdtx.common.response;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 补偿外部查询响应
 */
@SdkPublic
public class CompensateResponse implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 6722220445598894044L;

    private List<TxInfo> wrongTxList;

    private List<TxInfo> errTxList;

    /**
     * 获取补偿异常的全局事务ID
     */
    public List<TxInfo> getWrongTxList() {
        // If setWrongTxList was never called, the field is null and unmodifiableList throws
        // NullPointerException; the same holds for getErrTxList.
        return Collections.unmodifiableList(wrongTxList);
    }

    /**
     * 设置补偿异常的全局事务ID
     */
    @SdkInternal
    public void setWrongTxList(List<TxInfo> wrongTxList) {
        this.wrongTxList = wrongTxList;
    }

    /**
     * 获取补偿中发生异常的全局事务ID
     */
    public List<TxInfo> getErrTxList() {
        return Collections.unmodifiableList(errTxList);
    }

    /**
     * 设置补偿中发生异常的全局事务ID
     */
    @SdkInternal
    public void setErrTxList(List<TxInfo> errTxList) {
        this.errTxList = errTxList;
    }

    /**
     * 事务ID以及描述信息
     */
    @SdkPublic
    public static class TxInfo implements Serializable {

        private static final long serialVersionUID = -3113463636386585533L;

        /**
         * 全局事务ID
         */
        private String xid;

        /**
         * 事务描述
         */
        private String txDesc;

        /**
         * 系统内部使用
         *
         * @param xid    全局事务ID
         * @param txDesc 事务描述
         */
        @SdkInternal
        public TxInfo(String xid, String txDesc) {
            this.xid = xid;
            this.txDesc = txDesc;
        }

        /**
         * 获取事务ID
         */
        public String getXid() {
            return xid;
        }

        /**
         * 系统内部使用，设置事务ID
         */
        @SdkInternal
        public void setXid(String xid) {
            this.xid = xid;
        }

        /**
         * 获取事务描述
         */
        public String getTxDesc() {
            return txDesc;
        }

        /**
         * 系统内部使用，设置事务描述
         */
        @SdkInternal
        public void setTxDesc(String txDesc) {
            this.txDesc = txDesc;
        }

        @Override
        public String toString() {
            // Example: xid a1 and txDesc pay give a1-pay; a null field prints as null.
            return xid + '-' + txDesc;
        }
    }
}

/*
 * Enumerates the policies for handling a concurrent call on the same idempotent key. Each policy
 * pairs a multi-language display name with a string code from "0" to "2", and COPY_EXECUTE_RESULT
 * is the only one not deprecated.
 */
package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.kdtx.common.idemponent.consts.MultiLangEnumBridge;

/**
 * 并发处理策略枚举
 */
public enum ConcurrentPolicyEnum {
    /**
     *  快速返回
     */
    @Deprecated
    QUICK_RETURN(new MultiLangEnumBridge("快速返回","ConcurrentPolicyEnum_0","bos-kdtx-common"),"0"),
    /**
     *  快速异常
     */
    @Deprecated
    QUICK_EXCEPTION(new MultiLangEnumBridge("快速异常","ConcurrentPolicyEnum_1","bos-kdtx-common"),"1"),
    /**
     *  复制执行结果
     */
    COPY_EXECUTE_RESULT(new MultiLangEnumBridge("返回执行结果","ConcurrentPolicyEnum_2","bos-kdtx-common"),"2");


    private MultiLangEnumBridge bridge;
    private String value;
    private ConcurrentPolicyEnum(MultiLangEnumBridge bridge,String value) {
        this.bridge=bridge;
        this.value=value;
    }

    /**
     * Resolves the localized name through the bridge on every call instead of caching it.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}

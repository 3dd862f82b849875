/*
 * Immutable description of one argument for a reflectively invoked method: its position, declared
 * type and value. The example and tests pass index 0, String.class and the order number.
 */
package kd.bos.kdtx.common.idemponent.pojo;

/**
 * 幂等执行方法的参数: 位置、类型与值
 */
public class IdempotentParam {

    private final int index;

    private final Class<?> paramType;

    private final Object paramValue;

    public IdempotentParam(int index, Class<?> paramType, Object paramValue) {
        this.index = index;
        this.paramType = paramType;
        this.paramValue = paramValue;
    }

    public int getIndex() {
        return index;
    }

    public Class<?> getParamType() {
        return paramType;
    }

    public Object getParamValue() {
        return paramValue;
    }
}

/*
 * Runs a target method behind an idempotent key. IdempotentServiceHelper.idempotent decides
 * whether another execution with the same key exists; if one does, its result is fetched and
 * deserialized instead of running the method again. Otherwise the method is found by name and
 * parameter types and invoked by reflection inside a required transaction, and its serialized
 * result is recorded as completed. On any failure the transaction is marked for rollback, the key
 * is recorded as failed and the error is rethrown.
 */
package kd.bos.kdtx.common.idemponent.helper;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 同步场景幂等代码执行块 <br>
 *
 */
public class IdempotentDecorator {

    private static final Log logger = LogFactory.getLog(IdempotentDecorator.class);

    /**
     * 
     * 默认的幂等执行器 <br/>
     * <pre>{@code
     * List<IdempotentParam> params = new ArrayList<>();
     * params.add(new IdempotentParam(0, DTXRequestVO.class, request));
     * return IdempotentDecorator.execute(getIdempotentProperties(request), this, "executeInternal", params);
     * }</pre>
     */
    public static <T> T execute(IdempotentProperties<T> idemProp, Object obj, String method, List<IdempotentParam> params) throws Exception{

        Long begin = System.currentTimeMillis();
        boolean isConcurrent = IdempotentServiceHelper.idempotent(idemProp);
        if(isConcurrent){
            String concurrentResult = IdempotentServiceHelper.getConcurrentResult(idemProp);
            Long end = System.currentTimeMillis();
            logger.info("存在幂等进程并发执行，耗时："+(end-begin)+"ms");
            return idemProp.deserialize(concurrentResult);
        }else{
            try (TXHandle h = TX.required()) {
                try {
                    // Sorting by index fixes the argument order whatever order the list was built
                    // in, e.g. indexes 2,0,1 become 0,1,2; getMethod then needs the declared
                    // parameter types exactly and finds only public methods.
                    List<IdempotentParam> sortedParams = params.stream()
                            .sorted(Comparator.comparingInt(IdempotentParam::getIndex))
                            .collect(Collectors.toList());
                    Object[] values = sortedParams.stream().map(IdempotentParam::getParamValue).toArray();
                    Class<?>[] types = sortedParams.stream().map(IdempotentParam::getParamType).toArray(Class<?>[]::new);
                    Method targetMethod = obj.getClass().getMethod(method, types);
                    // 反射调用
                    targetMethod.setAccessible(true);
                    T dtxResponse = (T)targetMethod.invoke(obj, values);
                    // The result is serialized before executeCompleted, so the stored text is what
                    // a concurrent caller will later deserialize.
                    String result = idemProp.serialize(dtxResponse);
                    // 标识这个请求执行结束了
                    IdempotentServiceHelper.executeCompleted(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey(), idemProp.getConcurrentPolicy(), result);
                    Long end = System.currentTimeMillis();
                    logger.info("不存存在幂等进程执行，耗时："+(end-begin)+"ms");
                    return dtxResponse;
                }catch (Throwable e){
                    // Any Throwable, including an InvocationTargetException wrapping the target's
                    // own error, rolls back the transaction and records the failure under the key
                    // before being rethrown.
                    h.markRollback();
                    logger.error("服务调用异常:",e);
                    IdempotentServiceHelper.executeException(idemProp.getStorageStrategy(), idemProp.getDbRoute(), idemProp.getIdempotentKey());
                    throw e;
                }
            }
        }

    }

}

/*
 * Runs a command-line demo of the idempotent decorator. The first argument picks DB or Redis
 * storage, and every later argument is an order number. Each order is paid twice through
 * IdempotentDecorator.execute, with properties built from the pay method's class-qualified name,
 * the order number and the route "kdtx". The OrderService counter, printed at the end, shows how
 * many times the business work really ran over all those calls.
 */
package kd.bos.kdtx.example;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.idemponent.helper.DefaultIdempotentPropertiesHelper;
import kd.bos.kdtx.common.idemponent.helper.IdempotentDecorator;
import kd.bos.kdtx.common.idemponent.pojo.IdempotentParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

/**
 * 示例: 每个订单调用两次幂等执行器, 业务方法只执行一次
 * 参数: DB|REDIS 订单号...
 */
public class IdempotentExample {

    public static class OrderService {
        /**
         * Counts every entry into pay, whether or not the caller reaches it again; main reads it
         * directly at the end.
         */
        private int runs;

        public String pay(String orderNo) {
            runs++;
            return "order " + orderNo + " paid";
        }
    }

    public static void main(String[] args) throws Exception {
        // 平台为每个请求设置租户与数据中心
        RequestContext rc = RequestContext.create();
        rc.setTenantId("demo");
        rc.setAccountId("1001");
        // The context is installed before any idempotent call, so all calls below run under tenant
        // "demo" and account "1001".
        RequestContext.copyAndSet(rc);

        // With no arguments this throws ArrayIndexOutOfBoundsException, and any name other than
        // REDIS or DB makes valueOf throw IllegalArgumentException.
        StorageStrategyEnum storage = StorageStrategyEnum.valueOf(args[0]);
        OrderService service = new OrderService();
        for (int i = 1; i < args.length; i++) {
            String orderNo = args[i];
            for (int call = 1; call <= 2; call++) {
                // The properties are rebuilt on every call from the same method name, order number
                // and route, so both calls for one order carry the same key.
                IdempotentProperties<String> idemProp = DefaultIdempotentPropertiesHelper.generate(
                        OrderService.class.getName() + ".pay", orderNo, "kdtx");
                idemProp.setStorageStrategy(storage);
                // The single parameter at index 0, typed String, is passed to "pay" by name.
                String result = IdempotentDecorator.execute(idemProp, service, "pay",
                        Collections.singletonList(new IdempotentParam(0, String.class, orderNo)));
                System.out.println(orderNo + " call " + call + ": " + result);
            }
        }
        // args[0] is the storage name, so "DB A B" reports 2 orders after 4 calls.
        System.out.println("work ran " + service.runs + " time(s) for " + (args.length - 1) + " order(s)");
    }
}

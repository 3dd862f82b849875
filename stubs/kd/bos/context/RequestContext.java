// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.context;

/**
 * The request's tenant and account, one per thread.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);

    private String tenantId;

    private String accountId;

    /**
     * The thread's context; an empty one when none was set.
     */
    public static RequestContext get() {
        return current.get();
    }

    public static RequestContext create() {
        return new RequestContext();
    }

    /**
     * Sets a copy of rc as the thread's context.
     */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        copy.tenantId = rc.tenantId;
        copy.accountId = rc.accountId;
        current.set(copy);
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}

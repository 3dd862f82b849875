// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-thread transactions. Each handle that opens a scope (a transaction, or a suspension of one)
 * stays on this thread's stack until it is closed.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Joins the open transaction, or opens one.
     */
    public static TXHandle required() {
        TXHandle open = current();
        if (open != null) {
            return new TXHandle(open, true);
        }
        TXHandle handle = new TXHandle(null, true);
        scopes.get().push(handle);
        return handle;
    }

    /**
     * Suspends the open transaction until the handle is closed: statements meanwhile commit by
     * themselves.
     */
    public static TXHandle notSupported() {
        TXHandle handle = new TXHandle(null, false);
        scopes.get().push(handle);
        return handle;
    }

    public static boolean inTX() {
        return current() != null;
    }

    public static void addCommitListener(CommitListener listener) {
        current().addListener(listener);
    }

    /**
     * The transaction open on this thread, or null outside one.
     */
    public static TXHandle current() {
        TXHandle top = scopes.get().peek();
        return top != null && top.isTransactional() ? top : null;
    }

    static void end(TXHandle handle) {
        scopes.get().remove(handle);
    }
}

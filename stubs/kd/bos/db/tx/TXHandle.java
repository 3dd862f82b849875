// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * A handle on a transaction scope. Closing the handle that opened a transaction commits it, or
 * rolls it back when any of its handles was marked, then tells the listeners; closing a joining
 * handle does nothing.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle owner;

    private final boolean transactional;

    private boolean rollback;

    private final Map<String, Connection> connections = new HashMap<>();

    private final List<CommitListener> listeners = new ArrayList<>();

    TXHandle(TXHandle owner, boolean transactional) {
        this.owner = owner == null ? this : owner;
        this.transactional = transactional;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    boolean isTransactional() {
        return transactional;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    /**
     * This transaction's connections, one per route key.
     */
    public Map<String, Connection> getConnections() {
        return connections;
    }

    @Override
    public void close() {
        if (owner != this) {
            return;
        }
        TX.end(this);
        try {
            for (Connection connection : connections.values()) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("TX", e.getMessage()));
        } finally {
            for (Connection connection : connections.values()) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // already ended
                }
            }
        }
        for (CommitListener listener : listeners) {
            if (rollback) {
                listener.onRollbacked();
            } else {
                listener.onCommitted();
            }
        }
    }
}

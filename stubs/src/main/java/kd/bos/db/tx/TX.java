/*
 * Stand-in for the host platform: transactions of the current thread. A transaction holds one
 * connection to the embedded database (taken by DB on first use) and the undo steps of what it
 * wrote through the ORM helpers, run in reverse order when it rolls back.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class TX {

    private static final ThreadLocal<Deque<Transaction>> ACTIVE = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /** Joins the transaction running on this thread, or opens one when none runs. */
    public static TXHandle required() {
        Transaction current = ACTIVE.get().peek();
        if (current != null) {
            return new TXHandle(current, false);
        }
        return requiresNew();
    }

    /** Opens a transaction of its own, apart from any that runs on this thread. */
    public static TXHandle requiresNew() {
        Transaction tx = new Transaction();
        ACTIVE.get().push(tx);
        return new TXHandle(tx, true);
    }

    /**
     * The connection of the running transaction, opened with the given supplier on first use;
     * null when no transaction runs.
     */
    public static Connection currentConnection(Supplier<Connection> opener) {
        Transaction current = ACTIVE.get().peek();
        if (current == null) {
            return null;
        }
        if (current.connection == null) {
            Connection conn = opener.get();
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("###", e.getMessage()));
            }
            current.connection = conn;
        }
        return current.connection;
    }

    /** Adds an undo step to the transaction running on this thread; nothing when none runs. */
    public static void onRollback(Runnable undo) {
        Transaction current = ACTIVE.get().peek();
        if (current != null) {
            current.undo.push(undo);
        }
    }

    static void finish(Transaction tx) {
        ACTIVE.get().remove(tx);
        Connection conn = tx.connection;
        try {
            if (conn != null && tx.rollbackOnly) {
                conn.rollback();
            } else if (conn != null) {
                conn.commit();
            }
        } catch (SQLException e) {
            tx.rollbackOnly = true;
            throw new KDException(e, new ErrorCode("###", e.getMessage()));
        } finally {
            if (tx.rollbackOnly) {
                tx.undo.forEach(Runnable::run);
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // the transaction is over either way
                }
            }
        }
    }

    static final class Transaction {
        private Connection connection;
        private boolean rollbackOnly;
        private final Deque<Runnable> undo = new ArrayDeque<>();

        void markRollback() {
            rollbackOnly = true;
        }
    }
}

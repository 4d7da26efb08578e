/*
 * Stand-in for the host platform: the handle of a transaction opened by TX.required() or
 * TX.requiresNew(). Closing the handle that opened the transaction commits it, or rolls it back
 * when any handle of it was marked for rollback; closing a handle that only joined does nothing.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX.Transaction tx;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Transaction tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.finish(tx);
        }
    }
}

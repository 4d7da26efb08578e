/*
 * Stand-in for the host platform: SQL helpers of the permission service.
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class SqlUtil {

    private SqlUtil() {
    }

    /**
     * Runs the insert once per parameter row, batchSize rows per batch, and returns when all are
     * written. With inCurrentTx the batches join the caller's transaction; without, each batch
     * commits on its own.
     */
    public static void syncInsert(List<Object[]> paramsList, String sql, int batchSize, DBRoute route, boolean inCurrentTx) {
        for (int from = 0; from < paramsList.size(); from += batchSize) {
            List<Object[]> batch = paramsList.subList(from, Math.min(from + batchSize, paramsList.size()));
            try (TXHandle h = inCurrentTx ? TX.required() : TX.requiresNew()) {
                try {
                    DB.executeBatch(route, sql, batch);
                } catch (RuntimeException e) {
                    h.markRollback();
                    throw e;
                }
            }
        }
    }
}

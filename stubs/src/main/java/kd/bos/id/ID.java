/*
 * Stand-in for the host platform: the id generator. An id is the time in milliseconds shifted
 * left by 22 bits plus a sequence number, so ids grow and tell their creation time.
 */
package kd.bos.id;

import java.util.Date;

public final class ID {

    private static final int SEQUENCE_BITS = 22;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static long lastTime;
    private static long sequence;

    private ID() {
    }

    public static synchronized long genLongId() {
        long now = System.currentTimeMillis();
        if (now > lastTime) {
            lastTime = now;
            sequence = 0;
        } else {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                lastTime++;
            }
        }
        return (lastTime << SEQUENCE_BITS) | sequence;
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static Date getCreateTime(long id) {
        return new Date(id >>> SEQUENCE_BITS);
    }
}

/*
 * A node of the timeout queue that RentDocuments.takeExpiredNode drains. The queue hangs off the
 * static head sentinel in the order its nodes expire; condition belongs to lock, which callers
 * hold while they touch the queue.
 */
package buffers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class TimeoutNode {
    public static final long IDLE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60);

    public static final long IDLE_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(IDLE_TIMEOUT_MILLIS);

    public static final ReentrantLock lock = new ReentrantLock();

    public static final Condition condition = lock.newCondition();

    public static TimeoutNode head;

    public TimeoutNode next;

    /** The System.nanoTime value at which this node times out. */
    public long timeoutAt;
}

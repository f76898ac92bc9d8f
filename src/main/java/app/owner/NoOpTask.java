/*
 * A Runnable whose run does nothing.
 */
package app.owner;

public final class NoOpTask implements Runnable {
    /** Does nothing. */
    @Override
    public final void run() {
    }
}

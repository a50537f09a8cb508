/*
 * Declares running a task in the background and running a task after a delay given in
 * milliseconds.
 */
package app.worker;

public interface TaskExecutor {

    void executeOnBackground(Runnable r);

    void postDelayed(long delayMillis, Runnable r);
}

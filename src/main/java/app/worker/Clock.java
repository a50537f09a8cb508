package app.worker;

/**
 * Source of the current time for the worker helpers.
 */
public interface Clock {
    long currentTimeMillis();
}

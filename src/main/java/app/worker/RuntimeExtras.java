package app.worker;

/**
 * Extras handed to a worker when it starts.
 */
public class RuntimeExtras {
}

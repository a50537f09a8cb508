package app.worker;

/**
 * Base class of the workers that a WorkerFactory creates.
 */
public abstract class ListenableWorker {
}

package app.worker;

import kotlin.jvm.internal.Intrinsics;

public abstract class WorkerFactory {

    /**
     * A null className throws before lookup. The result comes from this factory if it has a
     * worker, else from DefaultWorkerFactory.
     */
    public final ListenableWorker createWorker(String className) {
        Intrinsics.checkNotNullParameter(className, "className");
        ListenableWorker worker = findWorker(className);

        // Fall back to the default factory when this one has no worker for the class
        if (worker == null) {
            return DefaultWorkerFactory.findWorker(className);
        }

        return worker;
    }

    /**
     * Return null to hand the class to DefaultWorkerFactory.
     */
    public abstract ListenableWorker findWorker(String className);
}

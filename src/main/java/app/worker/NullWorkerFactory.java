/*
 * Shared factory that supplies no workers: findWorker checks that the name is non-null and returns
 * null, so WorkerFactory.createWorker falls back to DefaultWorkerFactory.
 */
package app.worker;

import kotlin.jvm.internal.Intrinsics;

public final class NullWorkerFactory extends WorkerFactory {

    public static final NullWorkerFactory INSTANCE = new NullWorkerFactory();

    private NullWorkerFactory() {
    }

    @Override
    public ListenableWorker findWorker(String className) {
        Intrinsics.checkNotNullParameter(className, "className");
        return null;
    }

}

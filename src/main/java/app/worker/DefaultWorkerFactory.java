package app.worker;

/**
 * The factory every WorkerFactory falls back to: it makes the named ListenableWorker by reflection.
 */
public final class DefaultWorkerFactory {

    private DefaultWorkerFactory() {
    }

    /**
     * Returns null when the class is missing, is no ListenableWorker or can't be made.
     */
    public static ListenableWorker findWorker(String className) {
        try {
            return Class.forName(className)
                    .asSubclass(ListenableWorker.class)
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}

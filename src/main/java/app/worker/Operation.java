/*
 * Defines an asynchronous operation whose result comes as a ListenableFuture, together with the
 * states it can report. Success and InProgress have private constructors, so the constants SUCCESS
 * and IN_PROGRESS are their only instances and can be compared by identity. Failure is created for
 * each error and carries its throwable.
 */
package app.worker;

import com.google.common.util.concurrent.ListenableFuture;

public interface Operation {

    public ListenableFuture getResult();

    /**
     * State of an operation: success, in progress or failure.
     */
    abstract class State {

        /**
         * The package-private constructor keeps subclasses of State inside this package.
         */
        State() {
        }

        public static final class Failure extends State {

            private final Throwable throwable;

            public Failure(Throwable throwable) {
                this.throwable = throwable;
            }

            public final Throwable getThrowable() {
                return this.throwable;
            }

            @Override
            public String toString() {
                // Shows the throwable's message, which prints as null when the throwable has none.
                return "FAILURE (" + this.throwable.getMessage() + ')';
            }
        }

        public static final class InProgress extends State {
            @Override
            public final String toString() {
                return "IN_PROGRESS";
            }

            private InProgress() {
                super();
            }
        }

        public static final class Success extends State {
            @Override
            public final String toString() {
                return "SUCCESS";
            }

            private Success() {
                super();
            }
        }
    }

    public static final Operation.State.Success SUCCESS = new Operation.State.Success();
    public static final Operation.State.InProgress IN_PROGRESS = new Operation.State.InProgress();
}

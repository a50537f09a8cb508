package constraints.tracker;

import android.content.Context;

/**
 * Tracks one piece of device state for a constraint controller.
 */
public abstract class ConstraintTracker {
    protected final Context appContext;

    protected ConstraintTracker(Context context) {
        this.appContext = context.getApplicationContext();
    }
}

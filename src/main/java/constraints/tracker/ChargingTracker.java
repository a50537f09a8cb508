package constraints.tracker;

import android.content.Context;

/**
 * Tracks whether the device is charging.
 */
public class ChargingTracker extends ConstraintTracker {
    public ChargingTracker(Context context) {
        super(context);
    }
}

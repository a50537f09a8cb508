/*
 * Builds WorkSpecs whose Constraints set only the flags a check needs, then checks each constraint
 * controller on two points. First, whether it claims a spec (hasConstraint). Second, whether it
 * treats a given tracked state as unmet (isInternallyUnhandled). The API level is changed through
 * Build.VERSION.SDK_INT with Robolectric's ReflectionHelpers, and only after the checks that rely
 * on the runner's own level. That level must be at least 30 for the earlier expectations to hold.
 */
package constraints;

import android.os.Build;

import app.worker.Constraints;
import app.worker.NetworkType;

import constraints.tracker.ChargingTracker;

import model.WorkSpec;

import network.NetworkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 14: the five controllers, with the branches that depend on the API level.
 */
@RunWith(RobolectricTestRunner.class)
public class ConstraintControllersTest {
    /**
     * One charging tracker is handed to every controller; the checks below pass the states in
     * directly.
     */
    private final ChargingTracker tracker = new ChargingTracker(RuntimeEnvironment.getApplication());

    /**
     * Arguments follow Constraints' order: the network type, then the charging, battery and
     * storage flags.
     */
    private static WorkSpec spec(NetworkType network, boolean charging, boolean battery, boolean storage) {
        return new WorkSpec(new Constraints(network, charging, battery, storage));
    }

    private static void apiLevel(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @Test
    public void booleanControllersFollowTheirConstraintAndInvertTheTrackedState() {
        WorkSpec all = spec(NetworkType.CONNECTED, true, true, true);
        WorkSpec none = spec(NetworkType.CONNECTED, false, false, false);
        ConstraintController[] controllers = {
                new BatteryChargingController(tracker), new BatteryNotLowController(tracker), new StorageNotLowController(tracker)};
        for (ConstraintController controller : controllers) {
            assertTrue(controller.hasConstraint(all));
            assertFalse(controller.hasConstraint(none));
            // A false tracked value means the constraint is not met, so it counts as unhandled.
            assertTrue(controller.isInternallyUnhandled(false));
            assertFalse(controller.isInternallyUnhandled(true));
        }
    }

    @Test
    public void connectedNeedsAValidatedNetworkFromApi26() {
        NetworkConnectedController controller = new NetworkConnectedController(tracker);
        assertTrue(controller.hasConstraint(spec(NetworkType.CONNECTED, false, false, false)));
        assertFalse(controller.hasConstraint(spec(NetworkType.UNMETERED, false, false, false)));

        NetworkState unvalidated = new NetworkState(true, false, false);
        // The state the test calls unvalidated counts as unmet from API 26 on; at API 25 the same
        // state passes.
        assertTrue(controller.isInternallyUnhandled(unvalidated));
        assertFalse(controller.isInternallyUnhandled(new NetworkState(true, true, false)));
        assertTrue(controller.isInternallyUnhandled(new NetworkState(false, true, false)));
        apiLevel(25);
        assertFalse(controller.isInternallyUnhandled(unvalidated));
    }

    @Test
    public void unmeteredCountsTemporarilyUnmeteredFromApi30() {
        NetworkUnmeteredController controller = new NetworkUnmeteredController(tracker);
        WorkSpec temporarily = spec(NetworkType.TEMPORARILY_UNMETERED, false, false, false);
        assertTrue(controller.hasConstraint(spec(NetworkType.UNMETERED, false, false, false)));
        // Temporarily unmetered counts as unmetered only from API 30; at API 29 the controller no
        // longer claims it.
        assertTrue(controller.hasConstraint(temporarily));
        assertFalse(controller.hasConstraint(spec(NetworkType.CONNECTED, false, false, false)));

        // Traced expectations: (true, false, false) passes, while (true, true, true) and (false,
        // true, false) both count as unmet.
        assertFalse(controller.isInternallyUnhandled(new NetworkState(true, false, false)));
        assertTrue(controller.isInternallyUnhandled(new NetworkState(true, true, true)));
        assertTrue(controller.isInternallyUnhandled(new NetworkState(false, true, false)));
        apiLevel(29);
        assertFalse(controller.hasConstraint(temporarily));
    }
}

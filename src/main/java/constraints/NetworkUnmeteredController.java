/*
 * Constraint controller for work that needs an unmetered network. isInternallyUnhandled returns
 * true while the tracked NetworkState is disconnected or metered. getLimit returns 7, the same
 * value as the connected controller.
 */
package constraints;

import android.os.Build;

import app.worker.NetworkType;

import constraints.tracker.ConstraintTracker;

import network.NetworkState;

import model.WorkSpec;

public final class NetworkUnmeteredController extends ConstraintController {
   private final int limit;

   public NetworkUnmeteredController(ConstraintTracker tracker) {
      super(tracker);
      this.limit = 7;
   }

   @Override
   public int getLimit() {
      return this.limit;
   }

   @Override
   public boolean hasConstraint(WorkSpec workSpec) {
      NetworkType networkType = workSpec.constraints.getRequiredNetworkType();
      // && binds tighter than ||, so UNMETERED matches on any API level, while
      // TEMPORARILY_UNMETERED matches only from API 30.
      return networkType == NetworkType.UNMETERED || Build.VERSION.SDK_INT >= 30 && networkType == NetworkType.TEMPORARILY_UNMETERED;
   }

   @Override
   public boolean isInternallyUnhandled(Object value) {
      return this.isUnmeteredUnmet((NetworkState)value);
   }

   public boolean isUnmeteredUnmet(NetworkState value) {
      // A connected but metered network gives true, a connected unmetered network gives false, and
      // any disconnected network gives true.
      return !value.isConnected() || value.isMetered();
   }
}

/*
 * Constraint controller for work whose required network type is CONNECTED. isInternallyUnhandled
 * casts the tracked value to NetworkState and returns true when that connection cannot be used.
 * getLimit returns the fixed value 7.
 */
package constraints;

import android.os.Build;

import app.worker.NetworkType;

import constraints.tracker.ConstraintTracker;

import network.NetworkState;

import model.WorkSpec;

public final class NetworkConnectedController extends ConstraintController {
   private final int limit;

   public NetworkConnectedController(ConstraintTracker tracker) {
      super(tracker);
      this.limit = 7;
   }

   @Override
   public int getLimit() {
      return this.limit;
   }

   @Override
   public boolean hasConstraint(WorkSpec workSpec) {
      return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
   }

   @Override
   public boolean isInternallyUnhandled(Object value) {
      return this.isConnectionUnusable((NetworkState)value);
   }

   public boolean isConnectionUnusable(NetworkState value) {
      // From API 26 a network must also be validated, so a connected network that has not passed
      // validation counts as unusable; below API 26, being connected is enough.
      if (Build.VERSION.SDK_INT >= 26) {
         return !value.isConnected() || !value.isValidated();
      } else {
         return !value.isConnected();
      }
   }
}

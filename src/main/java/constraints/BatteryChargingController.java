/*
 * Constraint controller for work that requires charging. hasConstraint reads the WorkSpec's
 * charging requirement, and isInternallyUnhandled returns true when the tracked Boolean is false.
 * getLimit returns the fixed value 5.
 */
package constraints;

import constraints.tracker.ChargingTracker;

import model.WorkSpec;

public final class BatteryChargingController extends ConstraintController {
   private final int limit;

   public BatteryChargingController(ChargingTracker tracker) {
      super(tracker);
      this.limit = 5;
   }

   @Override
   public int getLimit() {
      return this.limit;
   }

   @Override
   public boolean hasConstraint(WorkSpec workSpec) {
      return workSpec.constraints.requiresCharging();
   }

   @Override
   public boolean isInternallyUnhandled(Object value) {
      // The tracked value must be a non-null Boolean; any other value makes the cast or the
      // unboxing throw.
      return this.invert(((Boolean)value).booleanValue());
   }

   public boolean invert(boolean value) {
      return !value;
   }
}

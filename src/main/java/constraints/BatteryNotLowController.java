/*
 * Constraint controller for work that requires battery not low. hasConstraint reads that
 * requirement, and isInternallyUnhandled returns true when the tracked Boolean is false. getLimit
 * returns the fixed value 6.
 */
package constraints;

import constraints.tracker.ConstraintTracker;

import model.WorkSpec;

public final class BatteryNotLowController extends ConstraintController {
   private final int limit;

   public BatteryNotLowController(ConstraintTracker tracker) {
      super(tracker);
      this.limit = 6;
   }

   @Override
   public int getLimit() {
      return this.limit;
   }

   @Override
   public boolean hasConstraint(WorkSpec workSpec) {
      return workSpec.constraints.requiresBatteryNotLow();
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

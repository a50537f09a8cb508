/*
 * Constraint controller for work that requires storage not low. hasConstraint reads that
 * requirement, and isInternallyUnhandled returns true when the tracked Boolean is false. getLimit
 * returns the fixed value 9.
 */
package constraints;

import constraints.tracker.ConstraintTracker;

import model.WorkSpec;

public final class StorageNotLowController extends ConstraintController {
   private final int limit;

   public StorageNotLowController(ConstraintTracker tracker) {
      super(tracker);
      this.limit = 9;
   }

   @Override
   public int getLimit() {
      return this.limit;
   }

   @Override
   public boolean hasConstraint(WorkSpec workSpec) {
      return workSpec.constraints.requiresStorageNotLow();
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

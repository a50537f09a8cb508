package constraints;

import constraints.tracker.ConstraintTracker;

import model.WorkSpec;

/**
 * Decides for one kind of constraint whether a WorkSpec has it and whether the tracked state leaves
 * it unmet.
 */
public abstract class ConstraintController {
    protected final ConstraintTracker tracker;

    protected ConstraintController(ConstraintTracker tracker) {
        this.tracker = tracker;
    }

    public abstract int getLimit();

    public abstract boolean hasConstraint(WorkSpec workSpec);

    public abstract boolean isInternallyUnhandled(Object value);
}

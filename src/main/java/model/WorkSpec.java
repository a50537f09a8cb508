package model;

import app.worker.Constraints;

/**
 * A unit of work as the constraint controllers see it.
 */
public final class WorkSpec {
    public final Constraints constraints;

    public WorkSpec(Constraints constraints) {
        this.constraints = constraints;
    }
}

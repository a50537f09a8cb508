package app.worker;

public abstract class ResourceIds {
    /**
     * Public and non-final, so any code can reassign it at runtime.
     */
    public static int iconResId = 2131034118;
}

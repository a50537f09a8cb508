/*
 * Holds the drawable resource id used as the app icon; the field is not final, so it can be
 * reassigned.
 */
package app.worker;

import com.dormeto.R;

public abstract class ResourceIds {
    public static int iconResId = R.drawable.ic_app;
}

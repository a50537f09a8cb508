/*
 * Color helpers that change a color in HSV space and convert it back.
 */
package bubble2;

import android.graphics.Color;

public abstract class ColorUtils {
    public static int toMutedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Saturation is fixed at 0.4, and value is pulled toward the middle: a value of 0.8
        // becomes 0.45, and 0.3 becomes 0.55.
        hsv[1] = 0.4f;
        boolean isLight = hsv[2] > 0.5f;
        hsv[2] = isLight ? 0.45f : 0.55f;

        return Color.HSVToColor(hsv);
    }

    public static int brighten(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales value by 1.2, and HSVToColor pins results above 1, so 0.9 ends as 1.0.
        hsv[2] *= 1.2f;
        return Color.HSVToColor(hsv);
    }
}

/*
 * Darkens a colour by scaling each RGB channel by the same factor while keeping its alpha.
 */
package util;

import android.graphics.Color;

public final class ColorMath {
    /**
     * The colour with each channel lowered by the given fraction (0.2 = 20% darker).
     */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        // The casts truncate toward zero, so red 255 with fraction 0.2 becomes 204.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}

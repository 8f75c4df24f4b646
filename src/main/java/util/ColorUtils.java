/*
 * Chooses black or white text for a parsed colour string by its weighted brightness.
 */
package util;

import android.graphics.Color;

public final class ColorUtils {
    /**
     * The text colour that reads on the given background: white on dark, black on light.
     */
    public static int getContrastColor(String color) {
        int c = Color.parseColor(color);
        // The weights sum to 1, so luminance runs from 0 to 1; "#808080" gives 128/255 ≈ 0.502,
        // which is above 0.5 and so chooses black.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}

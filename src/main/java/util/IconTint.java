/*
 * Recolours a menu item's icon in place with a colour resource.
 */
package util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public final class IconTint {
    /**
     * Tints the item's icon with a colour resource.
     */
    public static void tintMenuItem(Context context, MenuItem item, int colorRes) {
        // mutate gives this drawable its own state, so the filter does not change other places
        // that use the same icon; an item without an icon would throw here.
        Drawable icon = item.getIcon().mutate();
        // SRC_IN keeps the icon's shape from its alpha and replaces all of its colour.
        icon.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }
}

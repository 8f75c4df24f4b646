/*
 * Reads the integer resource on every call; nothing is cached, so the value follows the current
 * resource configuration.
 */
package com.appyet.manager;

import android.content.Context;

import com.weather.smaniotto.R;

/**
 * The layout mode (resource layout_mode): 2 shows the search box in the main toolbar.
 */
public class DisplayManager {
    private final Context context;

    public DisplayManager(Context context) {
        this.context = context;
    }

    public int getLayoutMode() {
        return context.getResources().getInteger(R.integer.layout_mode);
    }
}

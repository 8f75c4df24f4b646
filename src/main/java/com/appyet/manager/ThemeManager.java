/*
 * Reads the dark-theme flag and turns the primary and accent colour resources into "#RRGGBB"
 * strings for the action bar and the floating button. Each getThemeConfig call returns a new
 * ThemeConfig.
 */
package com.appyet.manager;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.weather.smaniotto.R;

/**
 * The app's theme: dark or light (resource dark_theme) and its bar and button colours.
 */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final Context context;

    public ThemeManager(Context context) {
        this.context = context;
    }

    public boolean isDarkTheme() {
        return context.getResources().getBoolean(R.bool.dark_theme);
    }

    public ThemeConfig getThemeConfig() {
        ThemeConfig config = new ThemeConfig();
        config.ActionBarBgColor = colorString(R.color.primary);
        config.FloatActionButtonBgColor = colorString(R.color.accent);
        return config;
    }

    private String colorString(int colorRes) {
        // The mask drops the alpha byte and %06X pads to six hex digits, so opaque red 0xFFFF0000
        // gives "#FF0000" and any transparency is lost.
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, colorRes));
    }
}

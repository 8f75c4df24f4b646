/*
 * Holds the current view in a public field, which starts null and is only assigned by
 * setCurrentView.
 */
package com.appyet.manager;

import com.appyet.context.Constants.ViewFeature;

/**
 * Which kind of view the user is on.
 */
public class ViewTracker {
    public ViewFeature currentView;

    public void setCurrentView(ViewFeature view) {
        currentView = view;
    }
}

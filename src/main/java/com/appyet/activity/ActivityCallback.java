/*
 * Links MainActivity's Back to one root fragment's child fragment manager; MainActivity holds at
 * most one such callback at a time.
 */
package com.appyet.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Lets MainActivity's Back step back inside a root fragment (the sub-forums and topic lists it
 * opened) before it leaves the screen.
 */
public class ActivityCallback {
    public final MainActivity activity;
    public final Fragment fragment;

    public ActivityCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Pops the root fragment's child back stack; false when there is nothing to pop.
     */
    public boolean onBackPressed() {
        // Once the fragment has been removed, nothing is popped and Back falls through to the
        // activity.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() == 0) {
            return false;
        }
        manager.popBackStack();
        return true;
    }
}

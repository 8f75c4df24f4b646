/*
 * Tells SwipeRefreshLayout whether a pull-to-refresh may start by asking one of the children named
 * in setSwipeableChildren whether it can still scroll up.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout over several children: a swipe starts only when the visible one of them
 * cannot scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Empty until set, so canChildScrollUp returns false and every downward pull may start a
     * refresh.
     */
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // Ids are tried in the order given and missing or hidden children are skipped, so the
            // first shown child alone decides.
            if (child != null && child.isShown()) {
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }
}

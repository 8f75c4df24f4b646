/*
 * Holds enums shared across screens; the DisplayMode order is not the strip order, which
 * MainActivity.SCREEN_MODES sets.
 */
package com.appyet.context;

public final class Constants {
    /**
     * The lists a ForumTopicFragment can show.
     */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum ViewFeature {
        FeedArticleView
    }
}

/*
 * Posts the form's subject and text through ForumManager.newTopic and returns the server's result
 * unchanged.
 */
package com.appyet.activity.forum;

import com.weather.smaniotto.R;

import api.ApiClient.ApiResult;

/**
 * Posts a new topic to a forum ("ARG_MODULE_ID", "ARG_FORUM_ID").
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.subject, R.string.text};
    }

    @Override
    protected ApiResult<?> submit(String[] values) {
        // The forum id comes from the intent, not from a field; a missing extra is sent as an
        // empty string.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}

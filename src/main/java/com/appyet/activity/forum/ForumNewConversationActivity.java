/*
 * Sends the form's recipient, subject and text through ForumManager.newConversation and hands its
 * result unchanged to ForumFormActivity.
 */
package com.appyet.activity.forum;

import com.weather.smaniotto.R;

import api.ApiClient.ApiResult;

/**
 * Sends a new conversation from the module's signed-in user ("ARG_MODULE_ID").
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.recipient, R.string.subject, R.string.text};
    }

    @Override
    protected ApiResult<?> submit(String[] values) {
        // values follow the hint order: recipient, subject, text.
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}

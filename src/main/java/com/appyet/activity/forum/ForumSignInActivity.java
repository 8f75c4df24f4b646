/*
 * Checks the typed user name and password with the server and, only when they are accepted, saves
 * them and reloads the account.
 */
package com.appyet.activity.forum;

import com.weather.smaniotto.R;

import java.util.HashMap;

import api.ApiClient.ApiResult;
import model.Forum;

/**
 * Signs in to the module's forum ("ARG_MODULE_ID") and keeps the credentials.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected int[] getFieldHints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    @Override
    protected ApiResult<?> submit(String[] values) throws Exception {
        // getForum also makes this module ForumManager's current forum, which is the one login
        // signs in to.
        Forum forum = appContext.forumManager.getForum(moduleId);
        ApiResult<HashMap<String, Object>> result = appContext.forumManager.login(values[0], values[1]);
        if (result.success) {
            appContext.credentialStore.save(forum, values[0], values[1]);
            // Reloads so the account holds the new user instead of a guest's empty map.
            appContext.forumManager.loadAccount(moduleId);
        }
        return result;
    }
}

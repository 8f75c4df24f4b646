/*
 * Keeps two strings per module in the private preferences file "credentials", keyed by the forum's
 * module id; e.g. module 3 uses "user_3" and "password_3".
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import model.Forum;

/**
 * The user name and password kept by the sign-in screen, per forum module.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(Forum forum) {
        // Returns null when nothing has been saved for this module.
        return preferences.getString("user_" + forum.moduleId, null);
    }

    public String getPassword(Forum forum) {
        return preferences.getString("password_" + forum.moduleId, null);
    }

    public void save(Forum forum, String userName, String password) {
        preferences.edit().putString("user_" + forum.moduleId, userName)
                .putString("password_" + forum.moduleId, password).apply();
    }
}

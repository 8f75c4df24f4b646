/*
 * Bundles a module's client, server config and account with its forum lists. The query methods
 * read their answers from config or the client.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;

/**
 * One configured forum module as the app knows it: the server's config, the signed-in account
 * and the forum tree.
 */
public class Forum {
    public long moduleId;
    public ApiClient client;
    public HashMap<String, Object> config;
    public HashMap<String, Object> account;
    /**
     * forums starts as an empty list, while subscribedForums stays null until something assigns
     * it.
     */
    public List<SubForum> forums = new ArrayList<SubForum>();
    public List<SubForum> subscribedForums;

    public boolean isSignedIn() {
        // Delegates to the client, so client must be set before this is called.
        return client.isSignedIn();
    }

    public boolean supportsUnread() {
        // Only a Boolean true counts, so a null config, a missing key or a value of any other type
        // reads as false.
        return config != null && Boolean.TRUE.equals(config.get("can_unread"));
    }

    public boolean allowsGuestSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }
}

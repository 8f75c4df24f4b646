/*
 * Shared through ApplicationContext; MainActivity.openTopicPage reads selectedItem for the topic's
 * title and announcement flag.
 */
package com.appyet.context;

import model.ConversationItem;
import model.ForumListItem;

/**
 * What the user picked last, kept for the screen that opens it.
 */
public class ForumState {
    public ForumListItem selectedItem;
    public ConversationItem selectedConversation;
}

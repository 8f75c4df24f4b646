/*
 * Extends TopicItem with a kind tag and forum fields so one adapter can hold forum rows and topic
 * rows; the forum fields apply when type is Forum.
 */
package model;

/**
 * A row of the topic list: a topic, or a (subscribed) forum listed above the topics.
 */
public class ForumListItem extends TopicItem {
    public enum ItemType {
        Topic, Forum
    }

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}

/*
 * Plain holder of the fields a topic is listed with: its display data, its state flags and the
 * can-flags for what the user may do to it. Until they are filled, the numbers are 0, the booleans
 * false and the rest null.
 */
package model;

import java.util.Date;

/**
 * A topic as the forum server lists it.
 */
public class TopicItem {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String postAuthorName;
    public String lastReplyAuthorName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean isApproved;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean isMoved;
}

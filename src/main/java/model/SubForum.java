/*
 * Plain holder of one forum's fields; the tree comes from matching each parentId to another
 * forum's id.
 */
package model;

/**
 * A forum of the board's forum tree; top-level forums have parentId "-1".
 */
public class SubForum {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean subOnly;
    public boolean hasNewPost;
}

/*
 * Holds one inbox conversation as parsed from the server, with its participants kept as raw server
 * structs.
 */
package model;

import java.util.Date;
import java.util.HashMap;

public class ConversationItem {
    public String id;
    public String authorId;
    public String title;
    public Date time;
    /**
     * The server's participant structs keyed by user id (username as bytes, icon_url).
     */
    public HashMap<String, Object> participants;
}

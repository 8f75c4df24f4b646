/*
 * Holds one fetched page of conversations; the list starts out empty.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
    public List<ConversationItem> conversations = new ArrayList<ConversationItem>();
}

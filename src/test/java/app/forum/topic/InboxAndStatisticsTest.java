/*
 * Robolectric tests of the inbox and statistics screens against the local server. The inbox test
 * adds twenty old conversations and then checks paging, including a page that fails while the
 * server drops connections, along with opening a conversation and refreshing. The statistics test
 * reads the card's rows, taps one, and refreshes after changing the server's data. Sign-in and
 * server changes happen before each screen opens, because the screen loads when it starts.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.forum.ForumScreenActivity;
import com.weather.smaniotto.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class InboxAndStatisticsTest extends ForumTestBase {
    @Test
    public void inboxListsPagesAndOpensConversations() {
        app.forumManager.getForum(1);
        app.forumManager.login("alice", "secret");
        for (int i = 0; i < 20; i++) {
            // Dates a few seconds after the epoch make these the oldest conversations, so the
            // server's own ones stay at the top of the newest-first list.
            server.conversations.add(new Object[]{"x" + i, "2", "1", "Old " + i, "text", new Date(i * 1000L)});
        }
        ForumScreenActivity activity = screen(ForumScreenActivity.INBOX);
        ForumConversationBoxFragment inbox = (ForumConversationBoxFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.screen_content);
        // The first page shows 20 of the 22 conversations, so a further page remains.
        assertEquals(20, inbox.adapter.getCount());
        assertEquals(Arrays.asList("bob", "alice"), texts(inbox.adapter, R.id.conversationauthor).subList(0, 2));
        assertEquals("Your phone question", inbox.adapter.getItem(1).title);

        // the server drops every connection, as a lost network does
        server.webServer.setParanoid(true);
        scrollToEnd(inbox.listView);
        assertEquals("a failed later page keeps the rows", View.VISIBLE, inbox.listView.getVisibility());
        // The footer is a list row too, and tapping it must not open a conversation.
        tapFooter(inbox.listView);
        assertNull("the loading footer opens nothing", shadowOf(activity).getNextStartedActivity());
        server.webServer.setParanoid(false);
        // With the server answering again, the next scroll to the end fetches the rest: 20 + 2 =
        // 22, and hasMore turns false.
        scrollToEnd(inbox.listView);
        assertEquals(22, inbox.adapter.getCount());
        assertFalse(inbox.hasMore);

        tapRow(inbox.listView, 1);
        // Opening a conversation starts a view of a web address built from the server's address
        // and the conversation id.
        assertEquals("http://127.0.0.1:" + server.webServer.getPort() + "/conversation/1",
                shadowOf(activity).getNextStartedActivity().getDataString());

        server.conversations.add(new Object[]{"n", "3", "1", "Newest", "text", new Date()});
        // A refresh reloads from the first page, so the count falls back to 20 with the newest
        // conversation first.
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(20, inbox.adapter.getCount());
        assertEquals("Newest", inbox.adapter.getItem(0).title);
        assertEquals("a refresh brings the loading footer back", 1, inbox.listView.getFooterViewsCount());
        // Paging works again after the refresh: 23 is the earlier 22 plus the new conversation.
        scrollToEnd(inbox.listView);
        assertEquals(23, inbox.adapter.getCount());
    }

    @Test
    public void statisticsCardShowsTheServersCountsInOrderAndATapToastsTheValue() {
        // Server data is changed before the screen opens, because the counts are fetched when it
        // loads.
        server.topic("1").repliers.add("3");
        ForumScreenActivity activity = screen(ForumScreenActivity.STATISTICS);
        CardViewNative card = activity.findViewById(R.id.card_statistics_stats);
        assertEquals("Statistics", ((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        // The rows are read from the card's second child, one child for each row, with each row's
        // label and value.
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.row_value)).getText());
        }
        assertEquals(Arrays.asList("Topics 31", "Posts 37", "Members 3", "Active members 3", "Online 0"), shown);

        // Tapping the second row, Posts, toasts its value on its own.
        rows.getChildAt(1).performClick();
        assertEquals("37", lastToast());

        // One more replier on topic 2 should raise the posts count by one, from 37 to 38, once the
        // screen is refreshed.
        server.topic("2").repliers.add("2");
        activity.getSupportFragmentManager().findFragmentById(R.id.screen_content)
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        // The same card object is read again, so the refresh updates the card in place instead of
        // replacing it.
        assertEquals("38", ((TextView) ((ViewGroup) card.getChildAt(1)).getChildAt(1).findViewById(R.id.row_value)).getText().toString());
    }
}

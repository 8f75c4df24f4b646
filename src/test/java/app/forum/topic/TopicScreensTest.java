/*
 * Robolectric tests that start MainActivity, move through the forum screens and check the rows
 * they show. Several tests edit the server object's data directly, by renaming a topic, adding a
 * forum subscription or dropping connections, so the next load shows whether the screen fetched
 * again. Each action that loads data is followed by idle() before any rows are read. In topic
 * lists, positions given to tapRow or a context item count a spacer header, so position n is
 * titles index n - 1.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumScreenActivity;
import com.appyet.context.Constants.DisplayMode;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.weather.smaniotto.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class TopicScreensTest extends ForumTestBase {
    /**
     * Stands in for a long-pressed row. Its menu info gives only the list position, with no target
     * view and row id 0.
     */
    private static RoboMenuItem contextItem(int id, final int listPosition) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, listPosition, 0);
            }
        };
    }

    @Test
    public void browseMergesAnnouncementsAndStickiesAbovePageZeroPagesOnScrollAndRefreshesFromPageZero() {
        ForumTopicFragment fragment = openGeneral(start());
        // Rows 0 to 2 are the merged announcement and stickies, and row 3 is page zero's first
        // topic. Together with page zero they make 23 rows.
        assertEquals(Arrays.asList("Server maintenance on Sunday", "Forum rules", "Frequently asked questions",
                "Welcome thread", "Weekend plans"), titles(fragment).subList(0, 5));
        assertEquals(23, titles(fragment).size());
        assertTrue(fragment.hasMore);

        // Reaching the end asks for the next page, which adds five rows, taking 23 to 28. Being
        // short of a full page, that page clears hasMore.
        scrollToEnd(fragment.listView);
        assertEquals(28, titles(fragment).size());
        assertEquals("Museum visits", titles(fragment).get(27));
        assertFalse("a short page ends paging", fragment.hasMore);

        // The title is changed on the server only, so it can show only if the refresh fetched
        // again. The list then drops back to page zero's 23 rows, with topic 1 still at index 3.
        server.topic("1").title = "Welcome back";
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(23, titles(fragment).size());
        assertEquals("Welcome back", titles(fragment).get(3));

        // the server drops every connection, as a lost network does
        server.webServer.setParanoid(true);
        // With connections dropped, the next page fails. The rows already shown stay visible, and
        // tapping the loading footer starts no activity.
        scrollToEnd(fragment.listView);
        assertEquals("a failed later page keeps the rows", View.VISIBLE, fragment.listView.getVisibility());
        tapFooter(fragment.listView);
        assertNull("the loading footer opens nothing", shadowOf(fragment.getActivity()).getNextStartedActivity());
        server.webServer.setParanoid(false);
        scrollToEnd(fragment.listView);
        assertEquals("paging goes on after a refresh and a failed page", 28, titles(fragment).size());
    }

    @Test
    public void eachStripEntryOpensItsScreen() {
        // For a guest, screen 5 fails with "Unknown user." (see the last test), so credentials are
        // kept before start().
        keepCredentials();
        MainActivity activity = start();
        LinearLayout strip = activity.findViewById(R.id.main_strip_items);
        // Both tables are indexed by strip position, and index 0 is unused because the loop starts
        // at 1. Entry 1 lists forum rows (Phones, Laptops) ahead of topics, and both kinds count
        // toward its 4 rows.
        String[][] firstRows = {null,
                {"Phones", "Laptops", "Which phone has the best battery?", "Favourite books"},
                {"Which phone has the best battery?"}, {"Welcome thread"}, {"Welcome thread"},
                {"Welcome thread"}, {"Weekend plans", "Cracked screen repair"}};
        int[] counts = {0, 4, 11, 20, 14, 13, 2};
        for (int screen = 1; screen < firstRows.length; screen++) {
            strip.getChildAt(screen).performClick();
            idle();
            ForumTopicFragment fragment = (ForumTopicFragment) shown(activity, R.id.forum_topic_root_frame);
            // Strip child i is expected to set SCREEN_MODES[i]. Reordering the strip or that array
            // breaks this check and the row tables with it.
            assertEquals(MainActivity.SCREEN_MODES[screen], fragment.displayMode);
            assertEquals(Arrays.asList(firstRows[screen]), titles(fragment).subList(0, firstRows[screen].length));
            assertEquals(counts[screen], titles(fragment).size());
        }
        // Entries 7 and 8 show no list. Each starts ForumScreenActivity and names its screen in
        // ARG_SCREEN: "inbox" for 7, "statistics" for 8.
        for (int screen = 7; screen <= 8; screen++) {
            strip.getChildAt(screen).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ForumScreenActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(screen == 7 ? "inbox" : "statistics", started.getStringExtra(ForumScreenActivity.ARG_SCREEN));
        }
    }

    @Test
    public void aKeptUsersFirstTapOnStartedByMeListsThatUsersTopics() {
        keepCredentials();
        MainActivity activity = start();
        ((LinearLayout) activity.findViewById(R.id.main_strip_items)).getChildAt(5).performClick();
        idle();
        ForumTopicFragment fragment = (ForumTopicFragment) shown(activity, R.id.forum_topic_root_frame);
        assertEquals(13, titles(fragment).size());
        assertEquals("Welcome thread", titles(fragment).get(0));
        assertNotEquals("Unknown user.", lastToast());
    }

    @Test
    public void swipeRefreshResyncsSubscribedForumsWhoseRowsOpenTheLeafForumsTopicsOrTheForumsUnderIt() {
        keepCredentials();
        MainActivity activity = start();
        activity.showScreen(1);
        idle();
        ForumTopicFragment subscribed = (ForumTopicFragment) shown(activity, R.id.forum_topic_root_frame);
        // Forum 1 is added to user "1"'s subscriptions on the server only, so only onRefresh can
        // bring General into the list, ahead of Phones and Laptops.
        server.forumSubscriptions.get("1").add("1");
        subscribed.onRefresh();
        idle();
        assertEquals(Arrays.asList("General", "Phones", "Laptops"), titles(subscribed).subList(0, 3));
        // The spacer header takes position 0, so position 2 is Phones. As a leaf forum, it opens
        // its topics in Browse mode in the topic frame.
        tapRow(subscribed.listView, 2);
        ForumTopicFragment phones = (ForumTopicFragment) shown(activity, R.id.forum_topic_root_frame);
        assertEquals(DisplayMode.Browse, phones.displayMode);
        assertEquals(Arrays.asList("Which phone has the best battery?", "Cracked screen repair"), titles(phones));

        // Back returns to the subscribed list, where position 3 is Laptops. Because Laptops has a
        // sub-forum, it opens a browse list in the browse frame instead of topics.
        activity.onBackPressed();
        idle();
        tapRow(((ForumTopicFragment) shown(activity, R.id.forum_topic_root_frame)).listView, 3);
        ForumBrowseFragment laptops = (ForumBrowseFragment) shown(activity, R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Laptop batteries"), texts(laptops.listView.getAdapter(), R.id.title));
    }

    @Test
    public void browseDownToALeafForumAndBackUp() {
        MainActivity activity = start();
        // Browse lists have no header offset. Position 1 is Hardware, then position 1 is Laptops,
        // then position 0 is its only child, Laptop batteries.
        tapRow(((ForumBrowseFragment) shown(activity, R.id.forum_browse_root_frame)).listView, 1);
        ForumBrowseFragment hardware = (ForumBrowseFragment) shown(activity, R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Phones", "Laptops"), texts(hardware.listView.getAdapter(), R.id.title));
        tapRow(hardware.listView, 1);
        tapRow(((ForumBrowseFragment) shown(activity, R.id.forum_browse_root_frame)).listView, 0);
        // A leaf forum's topics open inside the browse frame itself, as a ForumTopicFragment.
        ForumTopicFragment batteries = (ForumTopicFragment) shown(activity, R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Battery calibration"), titles(batteries));

        // Three backs undo the three taps. The last back must pop to the top level rather than
        // finish the activity.
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            idle();
        }
        ForumBrowseFragment top = (ForumBrowseFragment) shown(activity, R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("General", "Hardware"), texts(top.listView.getAdapter(), R.id.title));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressedRowSubscribesUnsubscribesAndSharesThatRowsTopic() {
        keepCredentials();
        ForumTopicFragment fragment = openGeneral(start());
        // list position 4 is the spacer header plus three rows: topic 1, "Welcome thread"
        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 4));
        idle();
        // The toggle reaches the server, adding user "1" to topic 1's subscribers. The row at list
        // child 4 then shows the subscribe icon.
        assertTrue(server.topic("1").subscribers.contains("1"));
        assertEquals(View.VISIBLE, fragment.listView.getChildAt(4).findViewById(R.id.subscribe_icon).getVisibility());
        fragment.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 4));
        idle();
        assertFalse(server.topic("1").subscribers.contains("1"));

        fragment.onContextItemSelected(contextItem(R.id.menu_share, 4));
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. Its text
        // is the title, a blank line, then the topic's site URL with the forum id as f.
        Intent share = shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Welcome thread", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Welcome thread\n\nhttp://127.0.0.1:" + server.webServer.getPort() + "/topic/1?f=1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingATopicOpensItsPageOnTheForumSite() {
        ForumTopicFragment fragment = openGeneral(start());
        // Position 1 is row 0, the announcement, so the URL uses the announcement path with id 28
        // rather than /topic/.
        tapRow(fragment.listView, 1);
        Intent view = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:" + server.webServer.getPort() + "/announcement/28?f=1", view.getDataString());
    }

    @Test
    public void scrollingUpHidesToolbarStripAndButtonAndScrollingDownShowsThem() {
        MainActivity activity = start();
        ForumTopicFragment fragment = openGeneral(activity);
        View strip = activity.findViewById(R.id.main_strip);
        assertFalse(fragment.floatingButton.isHidden());

        // UP hides the toolbar, the strip (moved up by at least its bottom edge, so none of it
        // stays on screen) and the floating button. DOWN brings all three back, with the strip at
        // 0.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertTrue(strip.getTranslationY() <= -strip.getBottom());
        assertTrue(fragment.floatingButton.isHidden());

        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(0, strip.getTranslationY(), 0);
        assertFalse(fragment.floatingButton.isHidden());
    }

    @Test
    public void aServerFailureShowsItsMessageAndTheEmptyView() {
        MainActivity activity = start();
        // For a guest, screen 5's request fails. The failure text is shown as a toast, and the
        // empty view replaces the list.
        activity.showScreen(5);
        idle();
        ForumTopicFragment fragment = (ForumTopicFragment) shown(activity, R.id.forum_topic_root_frame);
        assertEquals("Unknown user.", lastToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.listView.getVisibility());
    }
}

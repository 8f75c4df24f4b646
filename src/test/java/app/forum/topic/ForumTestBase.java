/*
 * Base class for the forum UI tests. Before each test it starts ForumServer from a data file,
 * saves the server's RPC2 address as the forum_url setting that ModuleManager reads, and makes
 * AsyncTask work run on the calling thread; after each test it shuts the server down. The helpers
 * start screens, tap rows and footers, send scroll events, and read titles, texts and toasts. Each
 * UI helper idles the main looper so posted work is done before a test asserts.
 */
package app.forum.topic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumScreenActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.ModuleManager;
import com.weather.smaniotto.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServer;
import model.ForumListItem;

/**
 * Runs each test against a fresh stand-in forum server on a free loopback port, with the app's
 * forum_url setting pointed at it and background tasks run in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class ForumTestBase {
    protected ForumServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, and the real port is read back later with getPort.
        server = ForumServer.start(0, "stubs/server/forum-data.tsv");
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // This must be written before any activity starts, because ModuleManager reads forum_url
        // each time it builds the module list; commit writes it at once.
        app.getSharedPreferences(ModuleManager.SETTINGS, 0).edit().putString(ModuleManager.FORUM_URL,
                "http://127.0.0.1:" + server.webServer.getPort() + "/RPC2").commit();
        // Runnable::run runs each background task at once on the thread that starts it, and the
        // results posted to the main looper are then delivered by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // Shuts the server down so the next test starts against fresh data.
        server.webServer.shutdown();
    }

    protected static MainActivity start() {
        // setup takes MainActivity through create, start and resume, and the idle then runs what
        // it posted, such as the first load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Keeps alice's credentials, as the sign-in screen does; the next topic load signs in. */
    protected void keepCredentials() {
        app.credentialStore.save(app.forumManager.getForum(1), "alice", "secret");
    }

    /** The fragment in one of the frames of the screen shown in MainActivity. */
    protected static Fragment shown(MainActivity activity, int frame) {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Looks two levels down: the fragment in main_content, then its child fragment in the
        // given frame.
        return root.getChildFragmentManager().findFragmentById(frame);
    }

    /** Taps a row of a list, by list position. */
    protected static void tapRow(ListView list, int position) {
        // The position is a ListView position, so any header rows count toward it.
        list.performItemClick(null, position, 0);
        idle();
    }

    /** Scrolls the list's loading footer into view and taps it as a finger does. */
    protected static void tapFooter(ListView list) {
        // Selecting the second-to-last position brings the footer row into the layout, and 100 ms
        // of looper time lets the layout and scroll settle.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child indexes start at the first visible position, so the footer's child index is its
        // list position minus that position.
        View footer = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
        float x = footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A real down and up pair at the footer's centre goes through the list's own touch
        // handling, unlike performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A second of looper time lets the click that the list posts after the up event run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the General forum's topic list from the Browse screen. */
    protected static ForumTopicFragment openGeneral(MainActivity activity) {
        // General is expected to be row 0 of the Browse list, and its topic list then replaces the
        // browse fragment in the same frame.
        tapRow(((ForumBrowseFragment) shown(activity, R.id.forum_browse_root_frame)).listView, 0);
        return (ForumTopicFragment) shown(activity, R.id.forum_browse_root_frame);
    }

    protected static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        // A null adapter, before the first load, gives an empty list.
        for (int i = 0; fragment.topicAdapter != null && i < fragment.topicAdapter.getCount(); i++) {
            ForumListItem item = fragment.topicAdapter.getItem(i);
            // Forum rows add their forum name, and topic rows add their title.
            titles.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }

    /** Tells the list's scroll listener that its last row is on screen. */
    protected static void scrollToEnd(AbsListView list) {
        int total = list.getCount();
        // Calls the listener directly with first visible total-1, one visible row and the total,
        // so the list looks scrolled to its end without any layout; a count of 21 gives
        // onScroll(list, 20, 1, 21).
        shadowOf(list).getOnScrollListener().onScroll(list, total - 1, 1, total);
        idle();
    }

    /** Starts the inbox or the statistics screen of module 1. */
    protected ForumScreenActivity screen(String which) {
        // which names one of ForumScreenActivity's screens, such as INBOX or STATISTICS.
        Intent intent = new Intent(app, ForumScreenActivity.class).putExtra("ARG_MODULE_ID", 1L)
                .putExtra(ForumScreenActivity.ARG_SCREEN, which);
        ForumScreenActivity activity = Robolectric.buildActivity(ForumScreenActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs everything due on the main looper now without moving the clock on, so delayed posts
        // stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row's view with the given id. */
    protected static List<String> texts(ListAdapter adapter, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView with no recycled view builds every row, so rows that are off screen are read
            // too.
            texts.add(((TextView) adapter.getView(i, null, null).findViewById(id)).getText().toString());
        }
        return texts;
    }

    protected static String lastToast() {
        // Only the latest toast is read, so a later toast hides an earlier one.
        return ShadowToast.getTextOfLatestToast();
    }
}

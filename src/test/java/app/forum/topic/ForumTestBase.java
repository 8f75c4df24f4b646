package app.forum.topic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.appyet.manager.ModuleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import forumserver.ForumServer;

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
        server = ForumServer.start(0, "stubs/server/forum-data.tsv");
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ModuleManager.SETTINGS, 0).edit().putString(ModuleManager.FORUM_URL,
                "http://127.0.0.1:" + server.webServer.getPort() + "/RPC2").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.webServer.shutdown();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row's view with the given id. */
    protected static List<String> texts(ListAdapter adapter, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, null).findViewById(id)).getText().toString());
        }
        return texts;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

/*
 * Robolectric tests that drive the app's form screens (sign-in, new topic, new conversation and
 * search) against the local forum server and check what each submit changes: the sign-in state,
 * the result code, the reloaded topic list or inbox, and the search results. ForumTestBase
 * supplies the server, the app and the helpers. submit fills a screen's fields in order and taps
 * the send control. Started screens are read from Robolectric's record of started intents, which
 * are taken in the order they were launched.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumScreenActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.weather.smaniotto.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class FormsTest extends ForumTestBase {
    /** Starts the screen the intent names, fills its fields and taps send. */
    private static <T extends ForumFormActivity> T submit(Class<T> type, Intent intent, String... values) {
        // setup runs the screen through resume, so its fields exist before they are filled.
        T form = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < values.length; i++) {
            // Values go to fields by index, so the arguments must follow the screen's field order;
            // fields left without a value keep their text.
            form.fields.get(i).setText(values[i]);
        }
        // The send control is taken to be the last child of the layout that holds the fields.
        ViewGroup fields = (ViewGroup) form.fields.get(0).getParent();
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        // Background work has already run inline, so idling delivers its results before the
        // checks.
        idle();
        return form;
    }

    private Intent nextStarted(Class<?> type) {
        // Consumes the next recorded start and fails unless it is the expected screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void signedOutNewTopicSignsInFirstThenPostsAndTheListShowsIt() {
        MainActivity activity = start();
        ForumTopicFragment fragment = openGeneral(activity);
        // While signed out, the button leads to the sign-in screen instead of the new-topic form.
        fragment.floatingButton.performClick();
        ForumSignInActivity signIn = submit(ForumSignInActivity.class, nextStarted(ForumSignInActivity.class), "alice", "secret");
        // A successful sign-in finishes the screen and keeps the user name in credentialStore for
        // module 1's forum.
        assertTrue(signIn.isFinishing());
        assertTrue(app.forumManager.getForum(1).isSignedIn());
        assertEquals("alice", app.credentialStore.getUserName(app.forumManager.getForum(1)));

        // Now that the user is signed in, the same tap starts the new-topic form for a result.
        fragment.floatingButton.performClick();
        ShadowActivity.IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewTopicActivity newTopic = submit(ForumNewTopicActivity.class, post.intent, "Hello world", "First post");
        assertEquals(1, shadowOf(newTopic).getResultCode());
        // The result is fed back by hand; the fragment has to reload on it for the new title to
        // appear in the list.
        shadowOf(activity).receiveResult(post.intent, 1, null);
        idle();
        assertEquals("Hello world", titles(fragment).get(3));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        // Started directly with module 1, so no earlier screen is needed.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity signIn = submit(ForumSignInActivity.class, intent, "alice", "wrong");
        // The server's failure text is shown as a toast and the screen stays open for another try.
        assertEquals("Wrong user name or password.", lastToast());
        assertFalse(signIn.isFinishing());
        assertFalse(app.forumManager.getForum(1).isSignedIn());
    }

    @Test
    public void aSentConversationShowsInTheInbox() {
        // The forum is fetched before login, which takes no module id.
        app.forumManager.getForum(1);
        app.forumManager.login("alice", "secret");
        ForumScreenActivity activity = screen(ForumScreenActivity.INBOX);
        ForumConversationBoxFragment inbox = (ForumConversationBoxFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.screen_content);
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult send = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, send.requestCode);
        submit(ForumNewConversationActivity.class, send.intent, "carol", "Hello carol", "How are you?");
        // After the result is fed back, the inbox reloads and lists the sent conversation first.
        shadowOf(activity).receiveResult(send.intent, 1, null);
        idle();
        assertEquals(3, inbox.adapter.getCount());
        assertEquals("Hello carol", inbox.adapter.getItem(0).title);
    }

    @Test
    public void aSubmittedQueryListsTheMatchingTopics() {
        ForumTopicFragment fragment = openGeneral(start());
        // Submitting the query starts the search screen instead of filtering the list in place.
        fragment.searchView.setQuery("battery", true);
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class,
                nextStarted(ForumSearchActivity.class)).setup().get();
        idle();
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.screen_content);
        // Both titles match although one has a capital B, so the search ignores case.
        assertEquals(Arrays.asList("Which phone has the best battery?", "Battery calibration"), titles(results));
    }
}

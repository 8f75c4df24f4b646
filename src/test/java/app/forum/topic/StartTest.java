/*
 * Launching MainActivity must put a ForumBrowseRootFragment in the main content frame, and its
 * child browse list, found under the tag "ForumBrowseFragment", must list the two top forums in
 * order.
 */
package app.forum.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.weather.smaniotto.R;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends ForumTestBase {
    @Test
    public void startShowsTheBrowseScreenWithTheTopForums() {
        MainActivity activity = start();
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertTrue(root instanceof ForumBrowseRootFragment);
        ForumBrowseFragment browse = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        assertEquals(Arrays.asList("General", "Hardware"), texts(browse.listView.getAdapter(), R.id.title));
    }
}

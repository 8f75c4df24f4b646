/*
 * Picks one of two fragments from ARG_SCREEN, gives it the intent's extras as arguments, and
 * routes results and conversation picks back from it. A picked conversation opens on the forum's
 * web site rather than in the app.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.weather.smaniotto.R;

import api.ApiClient;
import app.forum.topic.ForumConversationBoxFragment;
import app.forum.topic.ForumStatisticsFragment;

/**
 * Hosts the inbox or the statistics of a module ("ARG_MODULE_ID", "ARG_SCREEN") below a plain
 * action bar.
 */
public class ForumScreenActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnThreadSelectedListener {
    public static final String ARG_SCREEN = "ARG_SCREEN";
    public static final String INBOX = "inbox";
    public static final String STATISTICS = "statistics";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_screen);
        // Any value but STATISTICS, including a missing one, shows the inbox.
        boolean statistics = STATISTICS.equals(getIntent().getStringExtra(ARG_SCREEN));
        setTitle(statistics ? R.string.statistics : R.string.inbox);
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            Fragment fragment = statistics ? new ForumStatisticsFragment() : new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.screen_content, fragment).commit();
        }
    }

    /**
     * Hands the results of the screens the fragment starts from this activity (a new
     * conversation) to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive at this activity when it started the screen, so they are passed on to
        // whatever fragment now fills screen_content.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen_content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up button closes the screen, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the conversation on the forum's site.
     */
    @Override
    public void onThreadSelected(Long moduleId, String threadId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // E.g. conversation 15 opens the site's /conversation/15 page.
        String url = ApiClient.getConversationUrl(appContext.forumManager.getForum(moduleId), threadId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

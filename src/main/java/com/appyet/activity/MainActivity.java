/*
 * Builds the main window. It slides the strip along with the toolbar through ApplicationContext's
 * listener, fills the strip from the main_screens array, and swaps the content for the chosen
 * screen through showScreen. Screens with a root fragment register an ActivityCallback, which
 * onBackPressed asks first, so Back steps back inside the screen before it leaves the activity.
 * openTopicPage is shared with ForumSearchActivity to open a picked topic on the forum's site.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumScreenActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.DisplayMode;
import com.weather.smaniotto.R;

import java.util.HashMap;

import api.ApiClient;
import app.forum.topic.ForumBrowseRootFragment;
import app.forum.topic.ForumTopicFragment;
import app.forum.topic.ForumTopicRootFragment;
import model.ForumListItem;

/**
 * The launcher: an overlay toolbar with the search box, beneath it a strip that picks the screen
 * of the configured forum module, and the screen filling the window.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OpenForumListener {
    /**
     * The topic screens of the strip after Browse, in the order of the array main_screens.
     */
    public static final DisplayMode[] SCREEN_MODES = {DisplayMode.Browse, DisplayMode.Subscribed,
            DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.Participated, DisplayMode.StartedBy,
            DisplayMode.RepliedBy};

    public ApplicationContext appContext;
    public ActivityCallback activityCallback;
    public Toolbar toolbar;
    public View strip;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // Only the first configured module is used for every screen.
        moduleId = appContext.moduleManager.getModules().get(0).id;
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        strip = findViewById(R.id.main_strip);
        appContext.toolbarListener = new ApplicationContext.ToolbarListener() {
            @Override
            public void onToolbarHidden() {
                // Shifting up by its bottom edge moves the strip fully out of view; 0 puts it
                // back.
                strip.setTranslationY(-strip.getBottom());
            }

            @Override
            public void onToolbarShown() {
                strip.setTranslationY(0);
            }
        };

        LinearLayout items = findViewById(R.id.main_strip_items);
        String[] screens = getResources().getStringArray(R.array.main_screens);
        for (int i = 0; i < screens.length; i++) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.main_strip_item, items, false);
            item.setText(screens[i]);
            // Each listener captures its own copy of the index, and the array order must match
            // showScreen's numbering.
            final int screen = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showScreen(screen);
                }
            });
            items.addView(item);
        }
        // On recreation the fragment manager restores the shown screen, so screen 0 is shown only
        // on first start.
        if (savedInstanceState == null) {
            showScreen(0);
        }
    }

    /**
     * Shows the strip's screen: a topic screen in place, the inbox or statistics on their own.
     */
    public void showScreen(int screen) {
        // With seven SCREEN_MODES, strip index 7 opens the inbox and index 8 or more opens the
        // statistics, each in ForumScreenActivity.
        if (screen >= SCREEN_MODES.length) {
            Intent intent = new Intent(this, ForumScreenActivity.class);
            intent.putExtra("ARG_MODULE_ID", moduleId);
            intent.putExtra(ForumScreenActivity.ARG_SCREEN, screen == SCREEN_MODES.length
                    ? ForumScreenActivity.INBOX : ForumScreenActivity.STATISTICS);
            startActivity(intent);
            return;
        }
        Fragment fragment;
        Bundle args = new Bundle();
        if (screen == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", SCREEN_MODES[screen]);
            // Before the account is loaded, no user name or id is passed.
            HashMap<String, Object> account = appContext.forumManager.getForum(moduleId).account;
            if (account != null) {
                args.putString("ARG_USER_NAME", (String) account.get("username"));
                args.putString("ARG_USER_ID", (String) account.get("user_id"));
            }
        }
        fragment.setArguments(args);
        // The old screen's callback must not handle Back once its fragment is replaced; a
        // ForumTopicRootFragment sets a new one in onResume.
        activityCallback = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    public void setActivityCallback(ActivityCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    @Override
    public void onBackPressed() {
        // Back only reaches the default behaviour when the callback is absent or has nothing left
        // to pop.
        if (activityCallback != null && activityCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public boolean isToolbarShown() {
        return toolbar.getTranslationY() == 0;
    }

    public void hideToolbar(Runnable then) {
        // The toolbar moves up by its bottom edge with no animation, so then runs with the toolbar
        // already out of view and isToolbarShown already false.
        toolbar.setTranslationY(-toolbar.getBottom());
        if (then != null) {
            then.run();
        }
    }

    public void showToolbar(Runnable then) {
        toolbar.setTranslationY(0);
        if (then != null) {
            then.run();
        }
    }

    @Override
    public void openForumOrTopics(Long moduleId, String forumId, String topicId) {
        openTopicPage(this, moduleId, forumId, topicId);
    }

    /**
     * Opens the topic picked last (forumState.selectedItem) on the forum's site.
     */
    public static void openTopicPage(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // selectedItem must already be the topic being opened, because its announcement flag picks
        // the path. E.g. topic 42 of forum 7 that is not an announcement opens the site's
        // /topic/42?f=7.
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ApiClient.getTopicShareUrl(appContext.forumManager.getForum(moduleId), topicId,
                item.title, forumId, item.isAnnouncement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

/*
 * Shows search results by giving a ForumTopicFragment the intent's extras plus the Search display
 * mode, with the query as the title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants.DisplayMode;
import com.weather.smaniotto.R;

import app.forum.topic.ForumTopicFragment;

/**
 * The topics that match a query ("ARG_MODULE_ID", "ARG_SEARCH_QUERY").
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OpenForumListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_screen);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        if (savedInstanceState == null) {
            // A new Bundle is built from the extras, so adding the mode leaves the intent's extras
            // as they were.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.screen_content, fragment).commit();
        }
    }

    @Override
    public void openForumOrTopics(Long moduleId, String forumId, String topicId) {
        // Relies on forumState.selectedItem being the tapped topic, as MainActivity does.
        MainActivity.openTopicPage(this, moduleId, forumId, topicId);
    }
}

/*
 * Hosts a ForumTopicFragment in its own child fragment manager. On every resume it registers
 * itself with MainActivity, so Back pops that child stack first.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.ActivityCallback;
import com.appyet.activity.MainActivity;
import com.weather.smaniotto.R;

/**
 * The root of a topic screen other than Browse: a ForumTopicFragment with this fragment's
 * arguments in forum_topic_root_frame, and over it forum_browse_root_frame for the forums that
 * a subscribed forum row opens. Back steps back through what was opened inside it.
 */
public class ForumTopicRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the child manager restores the tagged fragment, so a new one is added
        // only the first time.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Each resume replaces the callback, so after returning to this screen Back targets this
        // fragment again. MainActivity clears it when it switches screens.
        activity.setActivityCallback(new ActivityCallback(activity, this));
    }
}

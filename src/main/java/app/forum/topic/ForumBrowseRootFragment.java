/*
 * Hosts the forum browse screen as a container fragment that reads the module id from its
 * arguments, inflates a frame layout, and places a ForumBrowseFragment in that frame through its
 * child fragment manager, passing the same module id on. The module id is read in onCreateView,
 * which runs before onActivityCreated, so the posted runnable sees it already set. On each resume
 * it makes its menu visible and installs a new ActivityCallback on the hosting MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.ActivityCallback;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.weather.smaniotto.R;

import util.ErrorLog;

public class ForumBrowseRootFragment extends Fragment {
    public ApplicationContext applicationContext;
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Posting with zero delay runs the child transaction after the current lifecycle
            // callback returns; the isAdded check then skips it if the fragment was detached in
            // the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded())
                        return;

                    // Add the browse fragment only once
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment fragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        fragment.setArguments(args);
                        fragment.setRetainInstance(true);
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        // The tag given here is the one the lookup above searches for, so a child
                        // restored by the child fragment manager is not replaced by a second copy.
                        transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);


        } catch (Exception ex) {
            // Exceptions thrown while posting the runnable are logged, not rethrown.
            ErrorLog.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve input arguments
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Update main activity
            setMenuVisibility(true);
            // A host that is not a MainActivity fails this cast; the exception is logged and the
            // resume goes on without a callback.
            MainActivity activity = (MainActivity) this.getActivity();
            activity.setActivityCallback(new ActivityCallback(activity, this));
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }
}

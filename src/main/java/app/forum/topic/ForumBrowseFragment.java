/*
 * Shows one level of a module's forum tree as a list and drills into it on a tap. onCreate reads
 * the arguments and the cached Forum, and onCreateView starts LoadForumsTask. That task fills in
 * any missing config and account, and its onPostExecute lists the children of forumId. A tap goes
 * through openForum, which picks the next fragment from the tapped forum's children and its
 * subOnly flag.
 */
package app.forum.topic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.DisplayMode;
import com.weather.smaniotto.R;

import java.util.ArrayList;
import java.util.List;

import model.Forum;
import model.SubForum;
import util.BackgroundTask;

/**
 * The forums under one forum ("ModuleId", optional "ForumId"; the top level when absent). A forum
 * with children, or one that only holds sub-forums, opens another ForumBrowseFragment; any other
 * opens its topic list. Either replaces this fragment in its container, on the back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public Forum forum;
    public ListView listView;
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Without ForumId the list shows the forums whose parentId is "-1", the top level.
        forumId = getArguments().getString("ForumId", "-1");
        forum = appContext.forumManager.getForum(moduleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_browse, container, false);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum((SubForum) parent.getItemAtPosition(position));
            }
        });
        new LoadForumsTask().execute();
        return view;
    }

    /**
     * Scans the whole flat tree in server order; a forum whose parentId is null never matches. It
     * needs forum.forums, which loadConfig fills.
     */
    public List<SubForum> getChildren(String parentId) {
        List<SubForum> children = new ArrayList<SubForum>();
        for (SubForum subForum : forum.forums) {
            if (parentId.equals(subForum.parentId)) {
                children.add(subForum);
            }
        }
        return children;
    }

    public void openForum(SubForum subForum) {
        Fragment fragment;
        Bundle args = new Bundle();
        // E.g. a forum with subOnly false and no children opens its topics, while one with
        // children opens another browse level even when it also holds topics.
        if (subForum.subOnly || !getChildren(subForum.id).isEmpty()) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", subForum.id);
        } else {
            fragment = new ForumTopicFragment();
            // ForumTopicFragment reads different argument keys than this fragment does.
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", subForum.id);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
        }
        fragment.setArguments(args);
        // getId() is this fragment's container, so the next level takes its place. The back-stack
        // entry goes on the parent fragment manager, which under a root fragment is the child
        // stack that ActivityCallback pops.
        getParentFragmentManager().beginTransaction().replace(getId(), fragment)
                .addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    /**
     * Loads the forum tree with the config, and signs in with the kept credentials and loads the
     * account, when they are missing; the result is the failure's message, or null.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            try {
                // The config is loaded first because it carries the forum tree that onPostExecute
                // lists.
                if (forum.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forum.account == null) {
                    // With no saved credentials both getters give null, which call sends as empty
                    // strings. If that login fails, the token stays empty and loadAccount stores
                    // an empty guest account, so the next load skips this block.
                    if (!appContext.forumManager.isLoggedIn())
                        appContext.forumManager.login(appContext.credentialStore.getUserName(forum), appContext.credentialStore.getPassword(forum));
                    appContext.forumManager.loadAccount(moduleId);
                }
                return null;
            } catch (Exception ex) {
                // Any failure becomes the toast text, falling back to the standard message when
                // the exception has none.
                return ex.getMessage() == null ? getString(R.string.standard_error_message) : ex.getMessage();
            }
        }

        @Override
        public void onPostExecute(String error) {
            // The fragment may have been removed while the task ran; then there is no activity to
            // build views with.
            if (!isAdded())
                return;
            List<SubForum> children = getChildren(forumId);
            listView.setAdapter(new ForumAdapter(getActivity(), children));
            emptyView.setVisibility(children.isEmpty() ? View.VISIBLE : View.GONE);
            if (error != null) {
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class ForumAdapter extends ArrayAdapter<SubForum> {
        public ForumAdapter(Context context, List<SubForum> forums) {
            // Resource 0 is never inflated because getView builds the rows itself.
            super(context, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The card layout follows the theme at the moment a row is first inflated;
                // recycled rows keep the layout they were made with.
                convertView = LayoutInflater.from(getContext()).inflate(appContext.themeManager.isDarkTheme()
                        ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).name);
            return convertView;
        }
    }
}

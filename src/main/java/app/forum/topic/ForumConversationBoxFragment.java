/*
 * Shows a paged list of forum conversations for one module, loading further pages as the user
 * scrolls to the end. LoadConversationsTask fetches page pageIndex + 1 in the background and, on
 * success, appends it to ConversationAdapter, advances pageIndex and clears hasMore when a page
 * comes back short. onActivityCreated builds the list with an action-bar-height header and a
 * loading footer, starts the first load or, when a task from an earlier view already exists,
 * reattaches the adapter. Refresh and a returning new-conversation screen both reset pageIndex to
 * -1 so the next task restarts at page 0. Tapping a row stores the conversation in the shared
 * forum state before telling the host activity.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.weather.smaniotto.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import model.ConversationItem;
import model.ConversationPage;
import model.Forum;
import util.ColorUtils;
import util.DateUtils;
import util.DimenUtils;
import util.ErrorLog;
import api.ApiClient;
import util.BackgroundTask;
import util.IconTint;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * Set in onAttach from the host activity; openConversation relies on it being there.
     */
    public OnThreadSelectedListener listener;
    /**
     * Index of the last page loaded; -1 means nothing is loaded, so the next task requests page 0.
     */
    public int pageIndex = -1;
    /**
     * Page size sent with each request and also the threshold for hasMore: a page shorter than
     * this ends paging.
     */
    public int pageSize = 20;
    public long moduleId;
    public TextView emptyView;
    public ListView listView;
    public ConversationAdapter adapter;
    /**
     * Once false, scrolling starts no more loads and no footer is added when the view is built,
     * until a reload from page 0.
     */
    public boolean hasMore = true;
    /**
     * Kept across view rebuilds; onActivityCreated uses it to tell a first start from a rebuilt
     * view.
     */
    public LoadConversationsTask loadTask;
    public View footerView;
    public Forum forum;
    /**
     * Part of the scroll check; a new page is requested only while this is false.
     */
    public boolean loading = false;
    public ApplicationContext applicationContext;

    /**
     * Resolves the theme's actionBarSize attribute in pixels, returning -1 when it cannot be
     * resolved.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attribute = new int[]{R.attr.actionBarSize};
        final TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        final int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }

    /**
     * The list's header sits at position 0, so row positions are shifted by one: tapping the first
     * conversation gives position 1 and adapter item 0. The conversation is stored in forumState
     * before the listener is called so the receiver can read it there.
     */
    public final void openConversation(int position) {
        // Notify the parent activity of selected item
        ConversationItem conversation = adapter.getItem(position - 1);
        applicationContext.forumState.selectedConversation = conversation;

        listener.onThreadSelected(moduleId, conversation.id);
    }

    /**
     * Loads one page: the pre-step on the UI thread prepares views, the request runs in the
     * background, and the result is merged into the adapter on the UI thread.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ApiClient.ApiResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            // A reload from page 0 expects more pages again, with the loading footer back.
            if (pageIndex == -1) {
                // Paging may have ended on an earlier pass and removed the footer; reloading from
                // the start resets both so scrolling can fetch pages again.
                hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
            }
            displayProgressBar();
        }

        @Override
        public ApiClient.ApiResult<ConversationPage> doInBackground(Void... params) {
            ApiClient.ApiResult<ConversationPage> result = null;
            try {
                // Requests the page after the last one loaded; with pageIndex at -1 this is page
                // 0. Any exception is logged and a null result is returned, which the post step
                // treats as a failure.
                result = applicationContext.forumManager.getConversations(moduleId, pageIndex + 1, pageSize);

            } catch (Exception ex) {
                ErrorLog.logException(ex);
            }
            return result;
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(ApiClient.ApiResult<ConversationPage> result) {

            // The fragment may have been detached while the request ran; touching its views or
            // resources then would fail.
            if (!isAdded())
                return;

            if (result == null || !result.success || result.data == null || result.data.conversations == null
                    || result.data.conversations.size() < 0) {
                // Rows already loaded stay visible; the empty view only appears when nothing is
                // loaded.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String message;
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } else {
                // Only a successful page advances the index, so after a failure the same page is
                // requested again on the next try.
                pageIndex++;

                if (adapter == null) {
                    if (applicationContext.themeManager.isDarkTheme()) {
                        // The adapter is built over the returned page's list; later pages are
                        // appended with addAll, and getView reads that same list by position.
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box,
                                result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // A rebuilt view may still have no adapter on its list when a page arrives, so
                    // the existing adapter is attached here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a page of 13 conversations marks the end; a full page of 20
                // leaves hasMore set, so one more request may come back empty before paging stops.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore)
                    listView.removeFooterView(footerView);

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page, the list scrolls to the first row below the header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgressBar();
            }
            fadeOutProgressBar();
        }
    }

    /**
     * Binds conversation rows using a view holder stored in each row's tag; the card layout passed
     * in picks the dark or light variant.
     */
    public class ConversationAdapter extends ArrayAdapter<ConversationItem> {
        public ApplicationContext applicationContext;
        public List<ConversationItem> conversations;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int textViewResourceId,
                                   List<ConversationItem> conversations, int layoutResId) {
            super(context, textViewResourceId, conversations);
            this.applicationContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) applicationContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            String author = null;
            try {
                if (convertView == null) {
                    // A fresh row is inflated only when no recycled view is given; recycled rows
                    // reuse the holder found in their tag.
                    view = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.authorView = view
                            .findViewById(R.id.conversationauthor);
                    holder.timeView = view
                            .findViewById(R.id.conversationtime);
                    holder.titleView = view
                            .findViewById(R.id.conversationtitle);
                    holder.contentView = view
                            .findViewById(R.id.shortcontent);
                    holder.avatarView = view.findViewById(R.id.usericon);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                ConversationItem conversation = conversations.get(position);

                String avatarUrl = null;
                if (conversation.participants != null) {
                    HashMap<String, Object> participant = null;
                    // Participants are keyed by user id, so the author's entry supplies the avatar
                    // URL and a username, and the username is stored as bytes and decoded with the
                    // platform's default charset.
                    if (conversation.participants.containsKey(conversation.authorId)) {
                        participant = (HashMap<String, Object>) conversation.participants.get(conversation.authorId);
                        if (participant.containsKey("icon_url")) {
                            avatarUrl = (String) participant.get("icon_url");
                        }
                        if (participant.containsKey("username")) {
                            author = new String((byte[]) participant.get("username"));
                        }
                    }
                }
                // Without an avatar, the default one replaces whatever the recycled row showed.
                if (avatarUrl != null && avatarUrl.length() > 0) {
                    Uri uri = Uri.parse(avatarUrl);
                    DraweeController controller =
                            Fresco.newDraweeControllerBuilder()
                                    .setUri(uri)
                                    .setAutoPlayAnimations(true)
                                    .setOldController(holder.avatarView.getController())
                                    .build();
                    holder.avatarView.setController(controller);
                } else if (applicationContext.themeManager.isDarkTheme()) {
                    holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                }

                // With no username found, the raw author id is shown instead.
                if (author == null) {
                    author = conversation.authorId;
                }

                holder.authorView.setText(author);
                if (conversation.time != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only the time; older ones show the date, both
                    // in the device's default time zone.
                    if (DateUtils.isSameDay(conversation.time, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(applicationContext, conversation.time, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(applicationContext, conversation.time, TimeZone.getDefault()));
                    }
                } else {
                    // A conversation without a time keeps the view visible but empties it, so a
                    // recycled row does not keep an earlier time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }
                if (applicationContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                }
                // An empty title hides the title view so it takes no space in the row.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Errors while binding are logged and the row is returned as far as it was filled.
                ErrorLog.logException(ex);
            }
            return view;
        }

    }

    /**
     * Caches a row's child views so a recycled row is bound without searching its layout again.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView contentView;
        public TextView timeView;
    }

    /**
     * A listener
     */
    public interface OnThreadSelectedListener {
        /**
         * Called when a conversation in the list is selected
         */
        void onThreadSelected(Long moduleId, String threadId);
    }

    /**
     * Hides the progress bar when the fade out animation ends
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE at the end keeps the bar hidden after the fade finishes instead of it
            // showing again at full opacity.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Fade out progress bar
     */
    public final void fadeOutProgressBar() {
        try {
            // Without a view there is no progress bar to fade, so the call does nothing.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new FadeOutListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }


    /**
     * Display progress bar
     */
    public final void displayProgressBar() {
        try {
            // Called from the task's pre-step; with no view yet, the lookup throws and the error
            // is only logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the inflated layout is already available here.
        View view = getView();

        try {
            final ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Retrieve input arguments
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            forum = applicationContext.forumManager.getForum(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Add a header to the list view to leave room for the action bar
            View headerView = new View(getActivity());
            // The header is as tall as the action bar plus 2 dp so the first row starts below an
            // overlaying action bar; because it is a list item, row positions are offset by one.
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DimenUtils.dpToPx(applicationContext, 2.0F)));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    openConversation(position);

                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        // Fires when the last item, the loading footer while paging goes on,
                        // becomes visible: for example a header, 20 rows and a footer give
                        // totalItemCount 22, so loading starts once firstVisibleItem +
                        // visibleItemCount reaches 22.
                        if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                            if (!loading) {
                                // Requiring the previous task to be finished keeps at most one
                                // page request running; before the first task exists, scrolling
                                // starts nothing.
                                if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                                    loadTask = new LoadConversationsTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });
            // The footer is inflated again for each new view, since the list it belonged to is
            // new; once paging has ended no footer is added.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                // The footer stands for no item, so a tap on it selects nothing.
                listView.addFooterView(footerView, null, false);
            }

            // An existing task means the view was rebuilt while this fragment instance was kept: a
            // finished task leaves the adapter to reattach, with the empty view shown when there
            // are no rows, and a task still running sets visibility itself when it completes.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter == null) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Start loading the first page
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the one used when opening the new-conversation screen; a result code
        // of 1 reloads the list from page 0 so the new conversation can appear.
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes the new task request page 0 and lets its pre-step restore
            // hasMore and the footer.
            pageIndex = -1;
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback
        // interface
        // If not, it throws an exception
        try {
            // Hosts that do not implement the listener fail here with a message naming the
            // activity.
            listener = (OnThreadSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnThreadSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the refresh and new-conversation items would not be added to the menu.
        setHasOptionsMenu(true);
        applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);
            // Icons are tinted white when white contrasts better with the action bar background,
            // and grey otherwise.
            if (ColorUtils.getContrastColor(applicationContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTint.tintMenuItem(applicationContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                IconTint.tintMenuItem(applicationContext, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTint.tintMenuItem(applicationContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                IconTint.tintMenuItem(applicationContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (null != loadTask) {
                    // Unless the operation already completed
                    if (loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
                        return super.onOptionsItemSelected(item);
                    }
                }
                // Clearing the adapter empties the rows and both the list and the empty view are
                // hidden until the new first page arrives.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;
                loadTask = new LoadConversationsTask();
                loadTask.execute();
                break;
            case R.id.menu_new_conversation:
                // Users who are not signed in are sent to the sign-in screen instead; only the
                // new-conversation screen is started with request code 8, the code
                // onActivityResult checks.
                if (!forum.isSignedIn()) {
                    Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    applicationContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    this.getActivity().startActivityForResult(intent, 8);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh stays enabled at all times; a press during a load is filtered in
        // onOptionsItemSelected.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}

package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.DisplayMode;
import com.appyet.context.Constants.ViewFeature;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.weather.smaniotto.R;

import api.ApiClient;
import util.BackgroundTask;
import util.ColorMath;
import util.IconTint;
import model.Forum;
import model.ForumListItem;
import model.SubForum;
import model.TopicItem;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import util.ColorUtils;
import util.DateUtils;
import util.DimenUtils;
import util.ErrorLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the swipe-refresh, search view and observable scroll callbacks itself, so this one
 * instance receives refresh requests, query submits and scroll gestures.
 */
public class ForumTopicFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		ObservableScrollViewCallbacks {
	/**
	 * Set in onAttach from the host activity; openTopic hands the chosen topic to it.
	 */
	public OpenForumListener openForumListener;
	public ApplicationContext appContext;
	/**
	 * Used by onRefresh to stop the swipe spinner after a fixed delay.
	 */
	public final Handler handler = new Handler();
	public MainActivity mainActivity;
	public MultiSwipeRefreshLayout swipeRefresh;
	public ObservableListView listView;
	public FloatingActionButton floatingButton;
	public TextView emptyView;
	/**
	 * Stays null until onCreateOptionsMenu finds the search item; onQueryTextSubmit checks for
	 * null before collapsing it.
	 */
	public MenuItem menuSearch = null;
	public SearchView searchView;
	/**
	 * The latest load task. The refresh paths start a new one only when this is null or FINISHED,
	 * and the scroll listener only when it is non-null and FINISHED, so neither path starts a
	 * second load while one runs.
	 */
	public LoadTopicsTask loadTask;
	/**
	 * Created on the first successful load and then kept: refreshes clear it and later pages are
	 * appended to it, rather than a new adapter being made.
	 */
	public TopicAdapter topicAdapter;
	public long moduleId;
	public String userName;
	public String userId;
	public String searchQuery;
	public Module module;
	public Forum forum;

	public View footerView;
	/**
	 * Turns false once a page comes back shorter than pageSize, or after a StartedBy or RepliedBy
	 * load; it gates both the loading footer and scroll-triggered page loads.
	 */
	public boolean hasMore = true;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while true the scroll listener starts no
	 * new page.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page loaded; -1 means nothing is loaded, so the next task fetches page + 1
	 * = 0. Example: after two successful loads page is 1 and the next scroll fetches page 2.
	 */
	public int page = -1;
	/**
	 * A page holding fewer topics than this ends paging. Example: 13 topics come back, 13 < 20, so
	 * hasMore becomes false and the footer is removed.
	 */
	public int pageSize = 20;
	public int startIndex = 0;

	public DisplayMode displayMode;
	public String forumId;
	/**
	 * True when the display mode is Browse, as set in onCreateOptionsMenu; the scroll callbacks
	 * move the floating button only when this is true.
	 */
	public boolean isFabVisible = false;
	/**
	 * 1 when onActivityCreated adds a spacer header to the list, else 0; subtracting it from a
	 * list position gives the adapter position.
	 */
	public int headerAdded;
	public View headerView;

	/**
	 * Returns the theme's action bar size in pixels, or -1 when no dimension could be read.
	 */
	public int getActionBarHeight() {
		// Calculate ActionBar height
		TypedValue tv = new TypedValue();
		int[] attrs = new int[]{
				R.attr.actionBarSize
		};
		// Read the ?attr/actionBarSize value from the theme
		TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
		int actionBarHeight = values.getDimensionPixelSize(0, -1);
		// The TypedArray is handed back after the value is read; it must not be used after this.
		values.recycle();

		return actionBarHeight;
	}

	/**
	 * Child views of one list row, kept as the row view's tag so a recycled row skips
	 * findViewById. Forum rows fill only forumIcon and forumName, while topic rows fill the topic
	 * fields and leave those two null.
	 */
	public class ViewHolder {
		public TextView title;
		public TextView author;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breaker;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breaker2;
		public ImageView subscribeIcon;
		public SimpleDraweeView userIcon;
		public TextView shortContent;
		public TextView time;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closedIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
		public TextView forumName;
		public ImageView forumIcon;
	}


	/**
	 * Loads one page for the current display mode. The Boolean result is false when an exception
	 * was thrown, while success and errorMessage carry the API verdict of the StartedBy and
	 * RepliedBy calls.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		public List<TopicItem> stickyTopics;
		public List<TopicItem> announcements;
		public List<TopicItem> topics;
		public List<SubForum> subscribedForums;
		public String errorMessage;
		public boolean success = true;

		@Override
		public void onPreExecute() {
			// Marks a load as running so the scroll listener does not start another one.
			loading = true;
			// A reload from page 0 expects more pages again, with the loading footer back.
			if (page == -1) {
				hasMore = true;
				// The footer is removed once the last page has been seen, so a reload puts it
				// back; the count check keeps it from being added twice.
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView, null, false);
			}
			// The progress bar appears only when there are no rows yet; a next-page load shows the
			// footer instead.
			if (topicAdapter == null
					|| topicAdapter.getCount() == 0) {
				showProgressBar();
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// page still holds the last loaded index here and moves on only in onPostExecute
				// after data arrives, so a failed load fetches the same page again next time.
				int currentPage = page + 1;
				// Load the forum config and account first if they are missing
				if (forum.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				if (forum.account == null) {
					// Logs in with the stored user name and password only when no session exists,
					// before the account is loaded.
					if (!appContext.forumManager.isLoggedIn())
						appContext.forumManager.login(appContext.credentialStore.getUserName(forum), appContext.credentialStore.getPassword(forum));
					appContext.forumManager.loadAccount(moduleId);
				}
				if (getDisplayMode() == DisplayMode.Browse) {
					// Sticky (TOP) and announcement (ANN) topics are fetched only with the first
					// page; onPostExecute puts them in front of the regular topics.
					if (currentPage == 0) {
						stickyTopics = appContext.forumManager.getTopics(
								moduleId, getForumId(), currentPage, getPageSize(), "TOP");
						announcements = appContext.forumManager.getTopics(
								moduleId, getForumId(), currentPage, getPageSize(), "ANN");
					}
					topics = appContext.forumManager.getTopics(
							moduleId, getForumId(), currentPage, getPageSize(), "");
				} else if (getDisplayMode() == DisplayMode.Subscribed) {
					topics = appContext.forumManager.getSubscribedTopics(
							moduleId, currentPage, getPageSize());
					// Subscribed forums are synced and read only on the first page, so the forum
					// rows appear once, at the top of the list.
					if (currentPage == 0) {
						appContext.forumManager.syncSubscribedForums(moduleId);
						subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (getDisplayMode() == DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(
							moduleId, currentPage, getPageSize(), getUserName(), getUserId());
				} else if (getDisplayMode() == DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(
							moduleId, currentPage, getPageSize());
				} else if (getDisplayMode() == DisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(
							moduleId, currentPage, getPageSize());
				} else if (getDisplayMode() == DisplayMode.StartedBy) {
					// This call returns the whole list at once together with a success flag and a
					// message, so paging is turned off below. A null result leaves topics null,
					// and onPostExecute then shows the empty view.
					ApiClient.ApiResult<List<TopicItem>> results = appContext.forumManager.getTopicsStartedBy(
							moduleId, getUserName(), getUserId());
					if (results != null) {
						topics = results.data;
						success = results.success;
						errorMessage = results.message;
					}
					hasMore = false;
				} else if (getDisplayMode() == DisplayMode.RepliedBy) {
					ApiClient.ApiResult<List<TopicItem>> results = appContext.forumManager.getTopicsRepliedBy(
							moduleId, getUserName(), getUserId());
					if (results != null) {
						topics = results.data;
						success = results.success;
						errorMessage = results.message;
					}
					// Same as StartedBy: one call returns everything, so no further page is
					// requested.
					hasMore = false;
				} else if (getDisplayMode() == DisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(
							moduleId, currentPage, getPageSize(), getSearchQuery());
				}
			} catch (Exception e) {
				// Any exception turns the result into false, and onPostExecute then shows the
				// standard error toast.
				ErrorLog.logException(e);
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// The result can arrive after the fragment has been detached, when its views and
				// resources may no longer be usable, so the result is dropped.
				if (!isAdded()) return;
				// Only StartedBy and RepliedBy set success to false. The server's message is shown
				// if there is one, and rows already loaded stay visible; otherwise the empty view
				// is shown.
				if (!success) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (getTopicAdapter() != null && getTopicAdapter().getCount() > 0) {
						getEmptyView().setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
					} else {
						getEmptyView().setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
					}
					hideProgressBar();
					return;
				}
				if (result != null && result) {
					// Nothing was fetched, for example when the mode matched no branch. The empty
					// view is shown and page does not advance.
					if (topics == null && subscribedForums == null) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
						hideProgressBar();
						return;
					}
					// The first successful load moves page from -1 to 0, which marks the sticky
					// and announcement merge below.
					page++;
					if (page == 0) {
						// Each non-deleted sticky topic is inserted at index 0, so the stickies
						// end up in reverse server order ahead of the regular topics. Example:
						// stickies [A, B] and topics [T] become [B, A, T].
						if (stickyTopics != null && stickyTopics.size() > 0) {
							for (TopicItem item: stickyTopics) {
								if (item.isDeleted) continue;
								item.isSticky = true;
								topics.add(0, item);
							}

						}
						// Announcements are inserted at index 0 after the stickies, so they land
						// above all of them, also reversed. Example: announcements [X, Y],
						// stickies [A, B] and topics [T] give [Y, X, B, A, T].
						if (announcements != null && announcements.size() > 0) {
							for (TopicItem item: announcements) {
								if (item.isDeleted) continue;
								item.isAnnouncement = true;
								topics.add(0, item);
							}

						}
					}
					List<ForumListItem> items = new ArrayList<ForumListItem>();
					// Forum rows are added to this batch ahead of the topic rows.
					if (subscribedForums != null && subscribedForums.size() > 0) {
						for (SubForum subForum: subscribedForums) {
							ForumListItem item = new ForumListItem();
							item.type = ForumListItem.ItemType.Forum;
							item.forumId = subForum.id;
							item.forumName = subForum.name;
							item.forumDescription = subForum.description;
							item.hasNewPost = subForum.hasNewPost;
							item.forumLogoUrl = subForum.logoUrl;
							items.add(item);
						}
					}

					// Copies every TopicItem field the adapter and the context actions use into a
					// Topic-type row.
					for (TopicItem topicItem: topics) {
						ForumListItem item = new ForumListItem();
						item.type = ForumListItem.ItemType.Topic;
						item.forumId = topicItem.forumId;
						item.topicId = topicItem.topicId;
						item.title = topicItem.title;
						item.isSticky = topicItem.isSticky;
						item.isAnnouncement = topicItem.isAnnouncement;
						item.isClosed = topicItem.isClosed;
						item.isDeleted = topicItem.isDeleted;
						item.replyCount = topicItem.replyCount;
						item.hasNewPost = topicItem.hasNewPost;
						item.viewCount = topicItem.viewCount;
						item.authorName = topicItem.authorName;
						item.postAuthorName = topicItem.postAuthorName;
						item.lastReplyAuthorName = topicItem.lastReplyAuthorName;
						item.likeCount = topicItem.likeCount;
						item.lastReplyTime = topicItem.lastReplyTime;
						item.postTime = topicItem.postTime;
						item.shortContent = topicItem.shortContent;
						item.iconUrl = topicItem.iconUrl;
						item.isSubscribed = topicItem.isSubscribed;
						item.canSubscribe = topicItem.canSubscribe;
						item.canClose = topicItem.canClose;
						item.isApproved = topicItem.isApproved;
						item.canDelete = topicItem.canDelete;
						item.canStick = topicItem.canStick;
						item.canMove = topicItem.canMove;
						item.canRename = topicItem.canRename;
						item.isMoved = topicItem.isMoved;
						items.add(item);
					}

					// The first batch creates the adapter, with the card layout picked by the
					// theme; later batches and refreshes append to the same adapter.
					if (getTopicAdapter() == null) {
						if (appContext.themeManager.isDarkTheme()) {
							setTopicAdapter(new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark));
						} else {
							setTopicAdapter(new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light));
						}
						getListView().setAdapter(getTopicAdapter());
					}
					else {
						getTopicAdapter().addAll(items);
						// The adapter can outlive the list view it was set on, so a new list view
						// gets it attached here.
						if (getListView().getAdapter() == null) {
							getListView().setAdapter(getTopicAdapter());
						}
					}
					// A short page means the server has nothing further. Example: 20 topics keep
					// paging on, 19 end it.
					if (topics.size() < getPageSize()) {
						setHasMore(false);
					}

					// Without more pages the loading footer goes away; onPreExecute adds it back
					// when a reload starts from page -1.
					if (!hasMore()) {
						getListView().removeFooterView(getFooterView());
					}

					if (getTopicAdapter() == null
							|| getTopicAdapter().getCount() == 0) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
					} else {
						getListView().setVisibility(View.VISIBLE);
						getEmptyView().setVisibility(View.GONE);
					}

					// After the first page the list jumps to the first row below the header, so a
					// refresh starts at the top.
					if (page == 0) {
						getListView().setSelectionAfterHeaderView();
					}

					// loading is cleared here and on a failed load. onScroll will not request
					// another page while it is true.
					loading = false;
					hideProgressBar();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
					// Rows already loaded stay visible; the empty view only appears when nothing
					// is loaded.
					if (getTopicAdapter() == null || getTopicAdapter().getCount() == 0) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
					}
					loading = false;
					hideProgressBar();
				}

			} catch (Exception e) {
				// Exceptions while building the rows are logged, and the views keep whatever state
				// they had reached.
				ErrorLog.logException(e);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

	}

	/**
	 * ArrayAdapter with two view types that follow the ForumListItem.ItemType ordinals; getView
	 * draws a sub-forum row or a topic card and checks the theme for every row.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumListItem> {
		public ApplicationContext context;
		public int itemLayoutId;
		public LayoutInflater inflater;

		public TopicAdapter(Context context, int resource,
							List<ForumListItem> items, int itemLayoutId) {
			super(context, resource, items);
			// Keeps the application context cast to ApplicationContext, which gives access to
			// themeManager for colors.
			this.context = (ApplicationContext) context.getApplicationContext();
			this.itemLayoutId = itemLayoutId;
			inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int position) {
			// Reads the row through the fragment's topicAdapter, which setTopicAdapter points at
			// this instance before the list view receives it.
			ForumListItem item = getTopicAdapter().getItem(position);
			return item.type.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			// Two row kinds, Forum and Topic. The list recycles a convertView only into rows of
			// the same type, so the holder read from a tag always matches the row's layout.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
				try {
					ViewHolder holder;
					// A new view is inflated only when the list has none to recycle; its holder is
					// kept as the tag for later reuse.
					if (convertView == null) {
						if (context.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						} else {
							convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}
						holder = new ViewHolder();
						holder.forumIcon = convertView.findViewById(R.id.icon);
						holder.forumName = convertView.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumListItem item = getTopicAdapter().getItem(position);

					// Set Title
					holder.forumName.setText(item.forumName);
					if (context.themeManager.isDarkTheme()) {
						// When the forum tracks unread posts and the user is signed in, a forum
						// with no new posts is dimmed to the footer color; in every other case it
						// uses the title color.
						if (getForum().supportsUnread() && getForum().isSignedIn() && !item.hasNewPost) {
							holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (getForum().supportsUnread() && getForum().isSignedIn() && !item.hasNewPost) {
							holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.forumName.setTextColor(context.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(context.getResources().getColor(R.color.theme_light_title));
						}
					}
				} catch (Exception ex) {
					ErrorLog.logException(ex);
				}
			} else {

				try {
					ViewHolder holder;
					if (convertView == null) {
						convertView = inflater.inflate(itemLayoutId, null, false);
						holder = new ViewHolder();
						holder.title = convertView.findViewById(R.id.topictitle);
						holder.replyCount = convertView.findViewById(R.id.reply_num);
						holder.replyIcon = convertView.findViewById(R.id.reply_icon);
						holder.breaker = convertView.findViewById(R.id.breaker);
						holder.likeCount = convertView.findViewById(R.id.like_num);
						holder.likeIcon = convertView.findViewById(R.id.like_icon);
						holder.breaker3 = convertView.findViewById(R.id.breaker3);
						holder.viewCount = convertView.findViewById(R.id.view_num);
						holder.viewIcon = convertView.findViewById(R.id.view_icon);
						holder.breaker2 = convertView.findViewById(R.id.breaker2);
						holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);
						holder.author = convertView.findViewById(R.id.topicauthor);
						holder.shortContent = convertView.findViewById(R.id.shortcontent);
						holder.time = convertView.findViewById(R.id.topictime);
						holder.userIcon = convertView.findViewById(R.id.usericon);
						holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
						holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
						holder.closedIcon = convertView.findViewById(R.id.close);
						holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = convertView.findViewById(R.id.forumtitle);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumListItem item = getTopicAdapter().getItem(position);

					if (context.themeManager.isDarkTheme()) {
						// Same dimming rule as for forum rows: a read topic takes the footer
						// color, but only when unread tracking applies.
						if (getForum().supportsUnread() && getForum().isSignedIn() && !item.hasNewPost) {
							holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (getForum().supportsUnread() && getForum().isSignedIn() && !item.hasNewPost) {
							holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
						}
					}

					// The strike-through flag is set or cleared every time because a recycled view
					// keeps the paint flags of the row it showed before.
					if (item.isDeleted) {
						holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
					}

					// Set Title
					holder.title.setText(item.title);

					if (context.themeManager.isDarkTheme()) {
						holder.author.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
						holder.time.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.author.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
						holder.time.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
					}

					// The author falls back from authorName to postAuthorName to
					// lastReplyAuthorName, and the text is emptied when all three are null so a
					// recycled view shows no old name.
					String author = item.authorName == null ? item.postAuthorName : item.authorName;
					author = author == null ? item.lastReplyAuthorName : author;
					if (author == null) {
						holder.author.setText("");
					} else {
						holder.author.setText(author);
					}
					// Each counter appears only when it is positive; zero hides both the number
					// and its icon.
					if (item.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(item.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (item.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(item.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					// breaker3 belongs to the like counter and is shown or hidden with it.
					if (item.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(item.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// Prefers the last reply time over the post time. A time from today is shown
					// as time of day, an older one as a date, both in the device's default time
					// zone.
					Date time = item.lastReplyTime != null ? item.lastReplyTime : item.postTime;
					if (time != null) {
						holder.time.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(time, new Date())) {
							holder.time.setText(DateUtils
									.formatTime(context, time, TimeZone.getDefault()));
						} else {
							holder.time.setText(DateUtils
									.formatDate(context, time, TimeZone.getDefault()));
						}
					} else {
						// The time view stays VISIBLE even without a date, so it still counts in
						// the separator logic below.
						holder.time.setVisibility(View.VISIBLE);
						holder.time.setText("");
					}

					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// A non-empty icon URL is loaded into the drawee view; otherwise the theme's
					// default avatar is set, which also replaces any image left on a recycled
					// view.
					if (item.iconUrl != null && item.iconUrl.length() > 0) {
						Uri uri = Uri.parse(item.iconUrl);
						holder.userIcon.setImageURI(uri);
					} else {
						if (context.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (item.isClosed) {
						holder.closedIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closedIcon.setVisibility(View.GONE);
					}

					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Hide breaker
					holder.breaker.setVisibility(View.GONE);

					// Hide breaker
					holder.breaker2.setVisibility(View.GONE);

					// Show the breakers between the visible counters
					int numOfVisible = 0;
					// Counts visible items among reply count, view count and time. Example: 3
					// replies and 0 views leave reply and time visible, so the count is 2; breaker
					// is hidden and breaker2 shown.
					numOfVisible = holder.replyCount.getVisibility() == View.VISIBLE ? numOfVisible + 1
							: numOfVisible;
					numOfVisible = holder.viewCount.getVisibility() == View.VISIBLE ? numOfVisible + 1
							: numOfVisible;
					numOfVisible = holder.time.getVisibility() == View.VISIBLE ? numOfVisible + 1
							: numOfVisible;
					// With all three visible both separators show; with one or none both stay
					// hidden, as set above.
					if (numOfVisible == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (numOfVisible == 2) {
						// For two items, breaker appears only for the reply and view pair with
						// time hidden; any pair that includes time uses breaker2.
						if (holder.replyCount.getVisibility() == View.VISIBLE
								&& holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.time.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}

					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ErrorLog.logException(ex);
				}
			}
			// Returned even when an exception was logged partway through, so such a row may be
			// only partly filled in.
			return convertView;
		}
	}

	/**
	 * Toggles the subscription of the topic at one adapter position. The flag is flipped before
	 * the server call so the row shows the new state at once, and onPostExecute flips it back if
	 * the call fails.
	 */
	public class SubscribeTask extends BackgroundTask<Void, Void, ApiClient.SubscribeResult> {
		public ForumListItem item;
		public int position;

		public SubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
			try {
				// position is an adapter position; the caller has already removed the header
				// offset.
				item = getTopicAdapter().getItem(position);
				if (item == null
						|| item.type != ForumListItem.ItemType.Topic) {
					// Forum rows and missing items cannot be subscribed, so the task is cancelled.
					this.cancel(false);
				}
			} catch (Exception ex) {
				ErrorLog.logException(ex);
			}
		}

		@Override
		public ApiClient.SubscribeResult doInBackground(Void... params) {
			try {
				// The old flag decides which request to send; flipping it first lets a redraw show
				// the new state while the request runs.
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
				} else {
					item.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception ex) {
				ErrorLog.logException(ex);
			}
			// null marks a failed call; onPostExecute treats it like an unsuccessful result.
			return null;
		}

		@Override
		public void onPostExecute(ApiClient.SubscribeResult result) {
			hideProgressBar();
			if (result == null || !result.success) {
				// The row goes back to the state the server still has.
				item.isSubscribed = !item.isSubscribed;
				// Redraws so the row's subscribe icon matches the restored flag.
				getTopicAdapter().notifyDataSetChanged();
				// The server's message is preferred; without one the standard error text is shown.
				if (result != null && !TextUtils.isEmpty(result.message))
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Opens the sub-forum of the row at this adapter position, passing "-1" as the parent forum
	 * id.
	 */
	public final void openForum(int position) {
		try {
			ForumListItem item = getTopicAdapter().getItem(position);
			openForumOrTopics(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	/**
	 * Decides whether a forum id opens a topic list or a forum browser. A missing sub-forum opens
	 * nothing. When the sub-forum is not subOnly, it counts as having children if any forum in
	 * forum.forums names it as parent. A forum that is neither subOnly nor has children opens a
	 * Browse-mode ForumTopicFragment; otherwise a ForumBrowseFragment is opened.
	 */
	public void openForumOrTopics(Long moduleId, String forumId, String parentForumId) {
		try {
			Forum forum = appContext.forumManager.getForum(moduleId);

			SubForum subForum = appContext.forumManager.getSubForum(moduleId, forumId);
			if (subForum == null) return;
			boolean isRoot = false;
			if (!subForum.subOnly) {
				for (SubForum child : forum.forums) {
					if (child.parentId.equals(forumId)) {
						isRoot = true;
						break;
					}
				}
			}
			if (!subForum.subOnly && !isRoot || parentForumId == forumId) {
				// Load topic screen
				ForumTopicFragment forumTopicsFragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString(ForumTopicFragment.ARG_FORUM_ID, forumId);
				args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
				args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, DisplayMode.Browse);
				forumTopicsFragment.setArguments(args);
				// Uses the parent fragment's child manager, so this fragment must sit inside a
				// parent fragment whose layout holds forum_topic_root_frame.
				FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.forum_topic_root_frame,
						forumTopicsFragment, "ForumTopicFragment");
				// Added to the back stack so Back returns to this list.
				transaction.addToBackStack("ForumTopicFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				// Commits even after the activity has saved its state; the price is that the
				// change is lost if that saved state is later restored.
				transaction.commitAllowingStateLoss();
			} else {
				// Load forum screen
				ForumBrowseFragment forumBrowseFragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				// ForumBrowseFragment takes the plain "ForumId" and "ModuleId" keys, not the ARG_
				// constants of this class.
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				forumBrowseFragment.setArguments(args);
				FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.forum_browse_root_frame,
						forumBrowseFragment, "ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	/**
	 * The host activity must implement this, which onAttach enforces; openTopic passes the topic
	 * id as the third argument.
	 */
	public interface OpenForumListener {
		void openForumOrTopics(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Stores the row in forumState.selectedItem before calling the listener, so the receiving
	 * screen can read the whole row, not just its ids. Forum rows are ignored.
	 */
	public final void openTopic(int position) {
		try {
			ForumListItem item = getTopicAdapter().getItem(position);
			if (item == null
					|| item.type != ForumListItem.ItemType.Topic) {
				return;
			}
			appContext.forumState.selectedItem = item;
			openForumListener.openForumOrTopics(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	/**
	 * Needs searchView to be set first. It sets the hint and alignment, takes the searchable
	 * config from the current activity's component, and sends submit and close events to this
	 * fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	/**
	 * Shares the topic at an adapter position as a text/plain ACTION_SEND: the title as subject,
	 * and the title, a blank line and the share URL as body, offered through a chooser. Errors as
	 * well as exceptions are logged.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = getTopicAdapter().getItem(position);
			if (item == null) return;
			if (item.type != ForumListItem.ItemType.Topic) {
				return;
			}

			String shareUrl = ApiClient.getTopicShareUrl(getForum(), item.topicId, item.title, item.forumId, item.isAnnouncement);

			// Create android share intent
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareUrl);
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		} catch (Error e) {
			ErrorLog.logError(e);
		}
	}

	/**
	 * Hides the progress bar when its fade-out ends; a view animation does not change the view's
	 * visibility, so without this the bar would show again once the animation finished.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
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
	 * If the fragment has no view, the resulting exception is logged and nothing is shown.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = getView()
					.findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	/**
	 * Returns early when there is no view; otherwise the bar fades out and FadeOutListener then
	 * sets it to GONE.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() == null) return;
			ProgressBar progressBar = getView()
					.findViewById(R.id.progress);

			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_out_fast);
			anim.setAnimationListener(new FadeOutListener(progressBar));
			progressBar.startAnimation(anim);
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	/**
	 * position is a list position including the header. The adapter row is read at position minus
	 * the header offset, the icon of the visible row at that list position is flipped at once, and
	 * the task gets the adapter position. Example: with a header, list position 5 is adapter item
	 * 4.
	 */
	public final void toggleSubscription(int position) {
		try {
			ForumListItem item = getTopicAdapter().getItem(position - getHeaderOffset());
			if (item.isSubscribed) {
				getVisibleChildView(position).findViewById(
						R.id.subscribe_icon)
						.setVisibility(View.GONE);
			} else {
				getVisibleChildView(position).findViewById(
						R.id.subscribe_icon)
						.setVisibility(View.VISIBLE);
			}
			new SubscribeTask(position - getHeaderOffset()).execute();
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		} catch (Error e) {
			ErrorLog.logError(e);
		}
	}

	/**
	 * Turns a list position into a child index among the views on screen, and returns null when
	 * the row is scrolled away. Example: first visible 3 and position 5 give child 2.
	 */
	public final View getVisibleChildView(int position) {
		try {
			if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				return listView.getChildAt(position - listView.getFirstVisiblePosition());
			}
		}
		catch (Exception ex) {
			ErrorLog.logException(ex);
		}
		return null;
	}

	/**
	 * Argument keys for this fragment; ARG_MODULE_ID and ARG_FORUM_ID also serve as intent extra
	 * keys for the sign-in, new-topic and search activities.
	 */
	private final static String ARG_MODULE_ID = "ARG_MODULE_ID";
	private final static String ARG_USER_NAME = "ARG_USER_NAME";
	private final static String ARG_USER_ID = "ARG_USER_ID";
	private final static String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
	private final static String ARG_FORUM_ID = "ARG_FORUM_ID";
	private final static String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";

	private DisplayMode getDisplayMode() {
		return displayMode;
	}

	private int getPageSize() {
		return pageSize;
	}

	private String getUserName() {
		return userName;
	}

	private String getUserId() {
		return userId;
	}

	private String getSearchQuery() {
		return searchQuery;
	}

	private TextView getEmptyView() {
		return emptyView;
	}

	private int getHeaderOffset() {
		return this.headerAdded;
	}

	private ObservableListView getListView() {
		return this.listView;
	}

	private View getFooterView() {
		return footerView;
	}

	private boolean hasMore() {
		return hasMore;
	}

	/**
	 * Returns the value it stores, like setLoadTask and setTopicAdapter.
	 */
	private boolean setHasMore(boolean hasMore) {
		return this.hasMore = hasMore;
	}

	private boolean isLoading() {
		return loading;
	}

	private LoadTopicsTask getLoadTask() {
		return loadTask;
	}

	private LoadTopicsTask setLoadTask(LoadTopicsTask task) {
		return loadTask = task;
	}

	private MultiSwipeRefreshLayout getSwipeRefresh() {
		return swipeRefresh;
	}

	private Forum getForum() {
		return forum;
	}

	private String getForumId() {
		return forumId;
	}

	private TopicAdapter getTopicAdapter() {
		return topicAdapter;
	}

	private TopicAdapter setTopicAdapter(TopicAdapter adapter) {
		return topicAdapter = adapter;
	}

	/**
	 * Fails fast with a ClassCastException that names the activity when the host does not
	 * implement OpenForumListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			openForumListener = (OpenForumListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OpenForumListener");
		}
	}

	/**
	 * Context item events go to every fragment until one returns true, so a fragment the user
	 * cannot see returns false and leaves the event to the visible one. The three jump items are
	 * consumed with no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (!this.getUserVisibleHint())
			return false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		try {

			if (item.getItemId() == R.id.menu_toggle_subscribe) {
				// toggleSubscription removes the header offset itself, so it gets the raw list
				// position, while shareTopic gets the adapter position.
				toggleSubscription(info.position);
				return true;
			} else if (item.getItemId() == R.id.menu_share) {
				shareTopic(info.position - getHeaderOffset());
				return true;
			} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
				return true;
			} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
				return true;
			} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
				return true;
			} else {
				return super.onContextItemSelected(item);
			}
		} catch (Exception ex) {
			ErrorLog.logException(ex);
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}

		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// info.position includes the header, so the offset is removed. A long press on the
			// header gives -1, and the resulting exception is logged, leaving the menu empty.
			String title = getTopicAdapter().getItem(info.position - getHeaderOffset()).title;
			if (title != null)
				menu.setHeaderTitle(title);
			final MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
			// Subscribing needs a signed-in user, so the toggle is hidden otherwise.
			if (!getForum().isSignedIn()) {
				toggleSubscribeItem.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			menuSearch = menu.findItem(R.id.menu_search);
			int layoutMode = appContext.displayManager.getLayoutMode();
			if (layoutMode == 1) {
				menuSearch.setVisible(true);
			}
			// Search is offered only when the user is signed in or the forum allows guest search,
			// and then only inside MainActivity, where its action view gets wired to this
			// fragment.
			if (getForum().isSignedIn() || getForum().allowsGuestSearch()) {
				menuSearch.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) menuSearch.getActionView();
					setupSearchView();
					menuSearch.setVisible(true);
				} else {
					menuSearch.setVisible(false);
				}
			}
			else {
				menuSearch.setVisible(false);
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);
			// New topics are possible only while browsing a forum, so the menu item and the
			// floating button follow Browse mode.
			newThreadItem.setVisible(getDisplayMode() == DisplayMode.Browse);
			isFabVisible = (getDisplayMode() == DisplayMode.Browse);
			if (isFabVisible) {
				floatingButton.show(false);
			} else {
				floatingButton.hide(false);
			}
			// A white contrast color means a dark action bar, so the icons are tinted white;
			// otherwise grey600.
			if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				IconTint.tintMenuItem(appContext, refreshItem, R.color.white);
				newThreadItem.setIcon(R.drawable.pencil_outline);
				IconTint.tintMenuItem(appContext, newThreadItem, R.color.white);
				menuSearch.setIcon(R.drawable.magnify);
				IconTint.tintMenuItem(appContext, menuSearch, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				IconTint.tintMenuItem(appContext, refreshItem, R.color.grey600);
				newThreadItem.setIcon(R.drawable.pencil_outline);
				IconTint.tintMenuItem(appContext, newThreadItem, R.color.grey600);
				menuSearch.setIcon(R.drawable.magnify);
				IconTint.tintMenuItem(appContext, menuSearch, R.color.grey600);
			}

			// The subscribe toggle belongs in the context menu, so it is hidden in the options
			// menu.
			menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout parameters from XML are not applied
		// against the container.
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Guests are sent to sign-in. Signed-in users open the new-topic screen with request code
		// 4, which onActivityResult handles.
		if (item.getItemId() == R.id.menu_new_thread) {
			if (!getForum().isSignedIn()) {
				Intent signInIntent = new Intent(
						appContext,
						ForumSignInActivity.class);
				signInIntent.putExtra(ARG_MODULE_ID, moduleId);
				appContext.startActivity(signInIntent);
			} else {
				Intent intent = new Intent(
						appContext,
						ForumNewTopicActivity.class);
				intent.putExtra(ARG_MODULE_ID, moduleId);
				intent.putExtra(ForumTopicFragment.ARG_FORUM_ID, forumId);
				startActivityForResult(intent, 4);
			}
		} else if (item.getItemId() == R.id.menu_refresh) {
			// Refresh list
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				// Clears the cached subscribed list before reloading in Subscribed mode; page -1
				// then makes the task fetch page 0 and add the footer back.
				if (getDisplayMode() == DisplayMode.Subscribed) {
					appContext.forumManager.clearSubscribed(moduleId);
				}
				if (topicAdapter != null) {
					topicAdapter.clear();
					topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		// Returns the superclass result even for the items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Wires the app bar search box, when present, to expand the search menu item, and shows
		// the box only in layout mode 2.
		appContext.viewTracker.setCurrentView(ViewFeature.FeedArticleView);
		TextView searchBox = getActivity().findViewById(R.id.app_bar_search);
		if (searchBox != null) {
			searchBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menuSearch.expandActionView();
				}
			});

			if (appContext.displayManager.getLayoutMode() == 2) {
				searchBox.setVisibility(View.VISIBLE);
			} else {
				searchBox.setVisibility(View.GONE);
			}
		}
		setMenuVisibility(true);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);

		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner offset adds 50dp to the action bar height, matching the 50dp header offset
		// used under MainActivity. Example: a 168px action bar at density 3 gives 168 + 150 =
		// 318px before the margins.
		int actionBarSize = getActionBarHeight() + DimenUtils.dpToPx(getContext(), 50);

		swipeRefresh.setProgressViewOffset(false,
				actionBarSize + progressBarStartMargin,
				actionBarSize + progressBarEndMargin);
		// Both the list and the empty view can start a swipe, so pulling to refresh works
		// whichever one is showing.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Reads every setting from the arguments; a fragment created without arguments fails
			// here and the exception is logged.
			Bundle args = getArguments();
			moduleId = args.getLong(ARG_MODULE_ID);
			userName = args.getString(ARG_USER_NAME);
			userId = args.getString(ARG_USER_ID);
			searchQuery = args.getString(ARG_SEARCH_QUERY);

			module = appContext.moduleManager.getModule(moduleId);
			forum = appContext.forumManager.getForum(moduleId);
			displayMode = (DisplayMode) args.getSerializable(ARG_DISPLAY_MODE);
			// forumId is set only when that key is present and stays null otherwise; Browse mode
			// needs it.
			if (args.containsKey(ARG_FORUM_ID))
				forumId = args.getString(ARG_FORUM_ID);

			View view = getView();

			emptyView = view
					.findViewById(R.id.empty);
			listView = view.findViewById(R.id.list);

			headerAdded = 0;
			// Adds a spacer header so the first row sits below the toolbar: action bar height plus
			// 54dp in MainActivity or 4dp in the search activity. Example: a 168px bar at density
			// 3 gives 168 + 162 = 330px in MainActivity.
			if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerAdded = 1;
				int actionBarHeightOffset = 0;
				if (getActivity() instanceof MainActivity) {
					actionBarHeightOffset = 50;
				}
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.dpToPx(appContext, actionBarHeightOffset + 4)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			listView.setScrollViewCallbacks(this);

			floatingButton = view.findViewById(R.id.float_action_button);
			try {
				// parseColor throws on a malformed theme color; the inner catch lets the setup
				// continue.
				floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
				floatingButton.setColorPressed(ColorMath.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLog.logException(ex);
			}
			// isFabVisible is set in onCreateOptionsMenu, so this reflects whatever that last
			// decided, false if it has not run yet.
			if (isFabVisible) {
				floatingButton.setVisibility(View.VISIBLE);
				floatingButton.show(false);
			} else {
				floatingButton.setVisibility(View.GONE);
				floatingButton.hide(false);
			}

			floatingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!getForum().isSignedIn()) {
						Intent signInIntent = new Intent(
								appContext,
								ForumSignInActivity.class);
						signInIntent.putExtra(ARG_MODULE_ID, moduleId);
						appContext.startActivity(signInIntent);
					} else {
						Intent intent = new Intent(
								appContext,
								ForumNewTopicActivity.class);
						intent.putExtra(ARG_MODULE_ID, moduleId);
						intent.putExtra(ForumTopicFragment.ARG_FORUM_ID, getForumId());
						// Request code 4 makes onActivityResult reload the list when the new-topic
						// screen returns result 1.
						startActivityForResult(intent, 4);
					}
				}
			});
			// Both views stay hidden until the first load result decides which one appears.
			emptyView.setVisibility(View.GONE);

			listView.setVisibility(View.GONE);
			registerForContextMenu(listView);


			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Items are read through the list, whose positions include the header; the
					// handlers get adapter positions.
					ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
					if (item.type == ForumListItem.ItemType.Forum) {
						openForum(position - getHeaderOffset());
					}
					else {
						openTopic(position - getHeaderOffset());
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					// Requests the next page when the last row, footer included, is on screen,
					// more pages exist and nothing is loading. Example: header, 20 rows and footer
					// make 22 items; first visible 15 plus 7 visible equals 22, so a load starts.
					if (hasMore() && visibleItemCount > 0 && totalItemCount > 0
							&& ((firstVisibleItem + visibleItemCount == totalItemCount))
							&& !isLoading()) {
						if (getLoadTask() != null
								&& getLoadTask().getStatus() == BackgroundTask.Status.FINISHED) {
							setLoadTask(new LoadTopicsTask());
							getLoadTask().execute();
						}
					}
				}
			});
			// The same footerView is later added and removed by LoadTopicsTask, so it is created
			// once here.
			if (hasMore) {
				LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
				footerView = layoutInflater.inflate(R.layout.footer_loading, listView, false);
				// The footer stands for no item, so a tap on it selects nothing.
				listView.addFooterView(footerView, null, false);
			}
			// When a task from an earlier view has finished, its adapter is put back on the new
			// list and the list or empty view is shown by row count. A task still running sets the
			// adapter itself when it ends, and when no task exists the first load starts.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (topicAdapter != null) {
						if (topicAdapter.getCount() > 0) {
							listView.setAdapter(topicAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
						else {
							listView.setAdapter(topicAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					}
					else {
						listView.setAdapter(topicAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLog.logException(ex);
		}
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hands the query to the search activity with the module id, then collapses the search
		// item; returning true marks the submit as handled.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra(ARG_MODULE_ID, moduleId);
		intent.putExtra(ForumTopicFragment.ARG_SEARCH_QUERY, query);
		appContext.startActivity(intent);

		if (menuSearch != null && menuSearch.isActionViewExpanded()) {
			menuSearch.collapseActionView();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Keeps refresh enabled every time the menu is prepared.
		menu.findItem(R.id.menu_refresh)
				.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRefresh() {
		// The spinner stops after one second whether or not the load has finished.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSwipeRefresh().setRefreshing(false);
			}
		}, 1000);

		// Same reset as the menu refresh: skipped while a load runs, and otherwise the list is
		// cleared and reloaded from page 0.
		if (loadTask == null
				|| loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
			if (getDisplayMode() == DisplayMode.Subscribed) {
				appContext.forumManager.clearSubscribed(moduleId);
			}
			if (topicAdapter != null) {
				topicAdapter.clear();
				topicAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Hide the floating button on scrolling up, show it on scrolling down
		if (scrollState == ScrollState.UP) {
			// The floating button moves only in Browse mode, and only when its state actually
			// changes.
			if (isFabVisible && !floatingButton.isHidden()) {
				floatingButton.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (isFabVisible && floatingButton.isHidden()) {
				floatingButton.show(true);
			}
		}

		// Same for the toolbar of the main activity
		if (mainActivity != null) {
			// The MainActivity toolbar follows the same gesture, and toolbarListener is told only
			// when the toolbar actually changes state.
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarShown()) {
					mainActivity.hideToolbar(null);
					appContext.toolbarListener.onToolbarHidden();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarShown()) {
					mainActivity.showToolbar(null);
					appContext.toolbarListener.onToolbarShown();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 4 is the new-topic screen; result 1 clears the list and reloads from page 0, and
		// other results change nothing.
		if (requestCode == 4) {
			if (resultCode == 1) {
				if (topicAdapter != null) {
					topicAdapter.clear();
					topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}

	}
}

/*
 * Shows a forum's statistics as one card of labelled counts, loaded off the UI thread. onCreate
 * fetches the application context, then onActivityCreated resolves the forum from the module id
 * argument, hides the card and the empty view and starts LoadStatisticsTask. The refresh menu item
 * and request code 111 in onActivityResult start the task again. The task shows the progress bar,
 * loads the forum config if it is missing and fetches the statistics, then fills a StatisticsCard
 * with one row per non-null value or shows the empty view. The card turns those rows into
 * StatisticsRowCard children under a themed header.
 */
package app.forum.topic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.weather.smaniotto.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import api.ApiClient.ApiResult;
import util.ColorUtils;
import util.ErrorLog;
import entity.StatisticRow;
import com.facebook.drawee.backends.pipeline.Fresco;
import model.Forum;
import model.StatisticsData;
import util.BackgroundTask;
import util.IconTint;

public class ForumStatisticsFragment extends Fragment {
    /**
     * Set in onCreate, which runs before onActivityCreated, onCreateView and onCreateOptionsMenu
     * read it.
     */
    public ApplicationContext appContext;
    public long moduleId;

    /**
     * Latest started load; the refresh item starts a new one only when this is null or finished,
     * so taps during a load are ignored.
     */
    public LoadStatisticsTask loadTask;

    /**
     * Looked up once per activity creation; doInBackground checks its config before fetching
     * statistics.
     */
    public Forum forum;

    public CardViewNative statisticsCard;
    public TextView emptyView;

    /**
     * getArguments() must be non-null and carry ARG_MODULE_ID. The views are found through the
     * activity, and both start hidden so nothing shows until the first load ends.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forum = this.appContext.forumManager.getForum(moduleId);

        statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);

        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only request code 111 triggers a reload; any other code is ignored.
        switch(requestCode) {
            case 111:
                loadTask = new LoadStatisticsTask();
                loadTask.execute();
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Both branches set the same icon and differ only in tint, picked from the contrast color of
     * the action bar background. Any failure is logged so the menu still inflates.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            // White icon where the action bar background calls for a light contrast color
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                item.setIcon(R.drawable.refresh);
                IconTint.tintMenuItem(appContext, item, R.color.white);
            } else {
                item.setIcon(R.drawable.refresh);
                IconTint.tintMenuItem(appContext, item, R.color.grey600);
            }   
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * The layout is chosen by theme and inflated with no parent, so it gets no layout params from
     * the container.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The status check keeps two loads from running at once from this menu item.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
               }
        // Every item, refresh included, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
    }

    /**
     * Starts a fast fade on the progress bar; ProgressFadeListener hides it when the fade ends.
     * The null check covers a task that finishes after the fragment's view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() != null) {
                ProgressBar progressBar = this.getView().findViewById(R.id.progress);
                Animation a = AnimationUtils.loadAnimation(ForumStatisticsFragment.this.getActivity(), R.anim.fade_out_fast);
                a.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(a);
            }
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Unlike fadeOutProgress there is no null check on getView(); a missing view throws, and that
     * is caught and logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

    /**
     * Takes no parameters and reports no progress; onPreExecute shows the spinner before
     * doInBackground runs, and onPostExecute gets the ApiResult or null.
     */
    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiResult<StatisticsData>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        /**
         * Any exception becomes a null result, which onPostExecute handles like a failed call.
         */
        @Override
        public ApiResult<StatisticsData> doInBackground(Void... params) {
            try {
                // The forum configuration has to be loaded before the statistics can be fetched
                if (forum.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLog.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResult<StatisticsData> result) {
            // getString and the views need an attached fragment, so a detached fragment returns
            // here and leaves the progress bar as it is.
            if (!isAdded())
                return;
            // Rows are built only when the call succeeded and returned data; anything else goes to
            // the empty view below.
            if (result != null && result.success == true && result.data != null) {

               
                // The default pattern groups digits by locale, for example 1234567 becomes
                // "1,234,567" in an English locale.
                DecimalFormat formatter = new DecimalFormat();
                
                // Rows go in a fixed order: threads, posts, members, active members, online,
                // guests. A null field drops its row instead of showing zero.
                List<StatisticRow> statisticsRows = new ArrayList<StatisticRow>();
                if (result.data.totalThreads != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_threads);
                    row.value = formatter.format(result.data.totalThreads);
                    statisticsRows.add(row);
                }
                if (result.data.totalPosts != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_posts);
                    row.value = formatter.format(result.data.totalPosts);
                    statisticsRows.add(row);
                }
                if (result.data.totalMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_members);
                    row.value = formatter.format(result.data.totalMembers);
                    statisticsRows.add(row);
                }
                if (result.data.activeMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.active_members);
                    row.value = formatter.format(result.data.activeMembers);
                    statisticsRows.add(row);
                }
                if (result.data.totalOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_online);
                    row.value = formatter.format(result.data.totalOnline);
                    statisticsRows.add(row);
                }
                if (result.data.guestOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.guest_online);
                    row.value = formatter.format(result.data.guestOnline);
                    statisticsRows.add(row);
                }               

                // With all six fields null the list is empty, so the empty view is shown instead
                // of a card with no rows.
                if (statisticsRows.size() > 0) {
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.setRows(statisticsRows);
                    // The first load installs the card; later loads replace the one the view
                    // already holds.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else{
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the card is hidden, and a toast appears only when the result carries
                // a non-empty message. A null result from an exception shows no toast.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }
            // Reached by every branch once the fragment is attached, so the spinner is faded out
            // whether the load succeeded or not.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }
    }

    /**
     * A view animation does not change visibility, so this listener sets the bar to GONE at the
     * end to keep it from reappearing after the fade.
     */
    public class ProgressFadeListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    }
    
    /**
     * rows must be set through setRows before the card is used, because init() calls initChildren,
     * which iterates rows.
     */
    public class StatisticsCard extends CardWithList {
        public List<StatisticRow> rows;
        public List<ListObject> cardItems;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The child layout follows the theme, like the fragment layout in onCreateView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }

        }

        @Override
        public CardHeader initCardHeader() {
            // iconUrl is not set here, so setupInnerViewElements hides the header icon.
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));

            return header;
        }

        @Override
        public void initCard() {
        }

        /**
         * Builds one list item per StatisticRow in the same order, each with the same icon, and
         * stores the new list in cardItems.
         */
        @Override
        public List<ListObject> initChildren() {
            cardItems = new ArrayList<ListObject>();
            for (Iterator<StatisticRow> iterator = rows.iterator(); iterator.hasNext();) {
                StatisticRow statisticRow = iterator.next();
                StatisticsRowCard row = new StatisticsRowCard(this);
                row.label = statisticRow.label;
                row.value = statisticRow.value;
                row.iconResId = R.drawable.label_variant_outline;
                cardItems.add(row);
            }

            return cardItems;
        }

        /**
         * convertView is assumed to come from getChildLayoutId's layout, holding row_label,
         * row_value and icon.
         */
        @Override
        public View setupChildView(int position, ListObject cardItem, View convertView, ViewGroup parent) {
            TextView nameValueTextView = convertView.findViewById(R.id.row_label);
            TextView valueNumberTextView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(R.id.icon);

            StatisticsRowCard card = (StatisticsRowCard) cardItem;

            nameValueTextView.setText(card.label);
            // Values longer than 20 characters show their first 19 plus "...". A 25-character
            // value shows as 22 characters; tapping the row shows it in full.
            if (card.value.length() > 20) {
                valueNumberTextView.setText(card.value.substring(0, 19) + "...");
            } else {
                valueNumberTextView.setText(card.value);
            }
            iconView.setImageResource(card.iconResId);
            // The icon takes the value text color, so it matches the light or dark row layout
            // without a separate color resource.
            iconView.setColorFilter(valueNumberTextView.getCurrentTextColor());

            return convertView;
        }

        /**
         * Storing the rows before init() matters, since init() builds the children from them.
         */
        public void setRows(List<StatisticRow> statisticsRows) {
            rows = statisticsRows;
            init();
        }

        public class StatisticsHeaderCard extends CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            /**
             * The icon is hidden when there is no URL. Otherwise a Fresco controller is built that
             * reuses the view's old controller, with animation autoplay off. Failures are logged
             * and leave the icon as it was.
             */
            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iconImageView = view.findViewById(R.id.card_header_ico);
                    if (iconImageView != null) {
                        if (TextUtils.isEmpty(iconUrl)) {
                            iconImageView.setVisibility(View.GONE);
                        } else {
                            try {
                                DraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(iconImageView.getController()).build();
                                iconImageView.setController(controller);

                            } catch (Exception ex) {
                                ErrorLog.logException(ex);
                            }
                        }
                    }

                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(headerTitle);
                        // The title color follows the theme, matching the themed fragment and row
                        // layouts.
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * One row of the card: its label and formatted value from a StatisticRow, plus the icon
         * resource setupChildView draws.
         */
        public class StatisticsRowCard extends DefaultListObject {
            public String label;
            public String value;
            public int iconResId;

            public StatisticsRowCard(Card parentCard) {
                super(parentCard);
                initClickAction();
            }

            /**
             * Called from the constructor, so every row gets the listener. A tap shows the row's
             * full value in a long toast, including values the row view cut short.
             */
            public final void initClickAction() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject cardItem) {
                        StatisticsRowCard card = (StatisticsRowCard) cardItem;
                        Toast.makeText(appContext, card.value, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }

    }
    
}

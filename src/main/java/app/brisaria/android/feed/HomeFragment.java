/*
 * Shows the home feed as a swipe-to-refresh card list, with an optional user stats card at the
 * top. A refresh asks the FeedManager singleton for three loads: the feed, the stats ("pipeline")
 * and the read offset. Results come back through onLoaded, which rebuilds the shared list and
 * hands a copy to the adapter on the UI thread. The refresh ends only when checkRefreshDone sees
 * none of the three loads still running; that stops the spinner and sends the feed pointer. The
 * view is built once and reused, and the fragment listens to FeedManager from its first
 * onCreateView until onDestroy.
 */
package app.brisaria.android.feed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.profile.ProfileManager;
import app.brisaria.android.tabs.CardViewFragment;
import app.brisaria.android.tabs.NavBarFragments;

import com.google.gson.Gson;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends CardViewFragment implements
        SwipeRefreshLayout.OnRefreshListener, FeedListener {

    private static final String TAG = HomeFragment.class.getCanonicalName();

    /**
     * Feed and stats endpoints, formatted with the user UUID in onCreateView and again in refresh
     * when a UUID had to be fetched.
     */
    public String FeedURL = "";
    public String StatsURL = "";

    /**
     * Items handed to the adapter: the stats card, when shown, at index 0, then the feed items.
     * Every read and write goes through a synchronized block on this list itself.
     */
    private ArrayList<CardItem> list = new ArrayList<>();

    SwipeRefreshLayout swipeRefresh;
    /**
     * True from refresh or loadMoreFeeds until the loads finish or fail; onFeedLoaded drops feed
     * data while it is false.
     */
    private boolean isRefreshing = false;
    /**
     * Read offset from the OFFSET load; while it is null, no item is flagged new.
     */
    private Long feedOffset;
    private UserStatsCardItem userStatsCardItem;
    /**
     * Raw feed from the last FEED load, before populateList filters it into list.
     */
    private List<FeedItem> feed = new ArrayList<FeedItem>();

    /**
     * Set from outside; the next onCreateView starts one more refresh and clears it.
     */
    private boolean pendingRefresh = false;


    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String userUuid = BrisariaAccountManager.getInstance().getUserUUID(getMainActivity());

        if (userUuid == null) {
            BrisariaLogger.d(TAG, "user_uuid = null");
        }

        // With a null UUID these URLs hold no real user; refresh rebuilds them once it has fetched
        // one.
        FeedURL = String.format(FeedManager.FEED_DETAILS_URL, userUuid);
        StatsURL = String.format(ProfileManager.USER_STATS_URL, userUuid);

        // Inflate the layout for this fragment
        BrisariaLogger.d(TAG, "onCreateView()");
        // The view is inflated only while mainView is null, so the listener registration and the
        // first refresh below happen only on that path.
        if (mainView == null) {
            View view = inflater.inflate(R.layout.fragment_home,
                    container, false);

            setup(view);
            // Without a RecyclerView nothing can be shown, so creation fails at once.
            if (recyclerView == null) {
                throw new IllegalArgumentException("Recyclerview is null");
            }
            emptyView = view.findViewById(R.id.feed_empty);

            swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.feed_swiperefresh);
            if (swipeRefresh != null) {
                swipeRefresh.setOnRefreshListener(this);
            } else {
                BrisariaLogger.d(TAG, "Null SwipeRefreshLayout, could not set OnRefreshListener");
            }

            // The list stays hidden until the first results arrive.
            displayRecyclerView(false);

            // Registered before refresh so the first load's callbacks reach this fragment.
            FeedManager.getInstance().addFeedListener(this);
            refresh();
        } else if (mainView.getParent() != null) {
            // the kept view leaves its old parent (the pager of the tab's former view) first
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }

        // A refresh requested while the view was gone runs now; on the first creation this comes
        // on top of the refresh above.
        if (pendingRefresh) {
            refresh();
            pendingRefresh = false;
        }
        return mainView;
    }


    @Override
    public void onResume() {
        super.onResume();
        BrisariaLogger.d(TAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreateView, so FeedManager callbacks stop reaching this
        // fragment once it is destroyed.
        FeedManager.getInstance().removeFeedListener(this);
    }

    /**
     * Marks the fragment as refreshing and starts the three loads off the UI thread. With no
     * stored UUID, it first fetches one, stores it in the account's user data and sends it as a
     * OneSignal tag. An exception is printed and stops the spinner; otherwise it clears through a
     * listener callback that calls checkRefreshDone.
     */
    public void refresh() {
        // Set first so that onFeedLoaded accepts the feed this refresh brings back.
        setRefreshing(true);
        if (BrisariaAccountManager.getInstance().
                getUserUUID(getContext()) == null) {
            // Token, account and network work runs off the UI thread.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    try {
                        String jwt = BrisariaServerFacade.getJwt(mainActivity);
                        String[] strings = BrisariaServerFacade.getDataWithJwt(jwt);
                        Account account = BrisariaAccountManager.getInstance().getAccount(getContext());
                        AccountManager am = AccountManager.get(getMainActivity());
                        am.setUserData(account, "PARAM_USER_UUID", strings[BrisariaServerFacade.USER_UUID_POS]);
                        OneSignal.sendTag("user", strings[BrisariaServerFacade.USER_UUID_POS]);
                        // Rebuilds the URLs that onCreateView formatted from a null UUID before
                        // any load uses them.
                        FeedURL = String.format(FeedManager.FEED_DETAILS_URL, strings[BrisariaServerFacade.USER_UUID_POS]);
                        StatsURL = String.format(ProfileManager.USER_STATS_URL, strings[BrisariaServerFacade.USER_UUID_POS]);
                        FeedManager feedManager = FeedManager.getInstance();
                        // Each load reports back through onLoaded, onError or onException;
                        // checkRefreshDone then waits until FeedManager reports none of the three
                        // still loading.
                        feedManager.loadFeed(FeedURL,
                                BrisariaServerFacade.getJwt(mainActivity));
                        feedManager.loadPipeline(StatsURL, BrisariaServerFacade.getJwt(mainActivity));
                        feedManager.loadReadOffset(BrisariaServerFacade.getJwt(mainActivity));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After a failure here, no callback may ever arrive to stop the spinner,
                        // so it is stopped directly.
                        setRefreshing(false);
                    }
                    return null;
                }
            }.execute();
        } else {
            // With the UUID known, only the three loads run, against the URLs built in
            // onCreateView.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    try {
                        FeedManager feedManager = FeedManager.getInstance();
                        feedManager.loadFeed(FeedURL,
                                BrisariaServerFacade.getJwt(mainActivity));
                        feedManager.loadPipeline(StatsURL, BrisariaServerFacade.getJwt(mainActivity));
                        feedManager.loadReadOffset(BrisariaServerFacade.getJwt(mainActivity));
                    } catch (Exception e) {
                        e.printStackTrace();
                        setRefreshing(false);
                    }
                    return null;
                }
            }.execute();
        }
    }

    public void loadMoreFeeds() {
        // When feedsNextRequest is null, the call does nothing.
        if (FeedManager.feedsNextRequest != null) {
            getMainActivity().toast(getString(R.string.loading_more_feeds));

            FeedManager.getInstance().loadFeed(FeedManager.feedsNextRequest,
                    BrisariaServerFacade.getJwt(mainActivity));
            // Marks a refresh so that onFeedLoaded accepts the incoming feed.
            setRefreshing(true);
        }
    }

    @Override
    public void onItemClicked(CardItem item) {
        // The stats card does nothing on click.
        if (item instanceof UserStatsCardItem) {
            return;
        }
        FeedItem feedItem = (FeedItem) item;

        // Only items with level-2 content open; a failure in onCardClicked is logged and not
        // thrown.
        if (feedItem.getLevel2() != null) {
            try {
                mainActivity.onCardClicked(this, item, false);
            } catch (Exception e) {
                BrisariaLogger.e(TAG, feedItem.toString(), e);
            }
        }

    }


    /**
     * Every error stops the spinner and hides the list; a 401 then starts a full refresh again.
     */
    public void onError(final int responsecode) {
        BrisariaLogger.d(TAG, "Error code: " + responsecode);
        setRefreshing(false);

        if (responsecode == 401) {
            BrisariaLogger.d(TAG, "Unauthorized, refreshing account "
                    + BrisariaAccountManager.getInstance().getAccount(mainActivity.getApplicationContext()));
            refresh();
        }


        displayRecyclerView(false);
    }

    public void onException(Exception exception) {
        displayRecyclerView(false);
        setRefreshing(false);
    }

    @Override
    protected CardAdapter createAdapter() {
        return new FeedCardAdapter(mainActivity, R.layout.card_feed_level1_1, this, getMainActivity());
    }


    @Override
    public void onFragmentClicked(final View v) {
        BrisariaLogger.d(TAG, "onFragmentClicked()");
    }

    @Override
    public String getTitle() {
        // The home tab uses the PROFILE entry's title and tag.
        return NavBarFragments.PROFILE.getTitle();
    }

    @Override
    public String getAppBarTag() {
        return NavBarFragments.PROFILE.name();
    }

    @Override
    public void onButtonPressed(final View v) {
        BrisariaLogger.d(TAG, "onButtonPressed()");
    }

    /**
     * Replaces the raw feed and rebuilds list; the adapter sees the change only after
     * notifyFeedAdapter.
     */
    protected void setFeed(List<FeedItem> feedItemList) {
        feed = feedItemList;
        populateList();
    }

    /**
     * The card item is created once and then updated in place, so list keeps holding the same
     * object; the adapter also gets the stats directly.
     */
    private void setUserstats(UserStats userStats) {
        if (userStatsCardItem == null) {
            userStatsCardItem = new UserStatsCardItem(userStats);
        } else {
            userStatsCardItem.setUserStats(userStats);
        }
        ((FeedCardAdapter) getFeedAdapter()).setUserStats(userStats);
        BrisariaLogger.d(TAG, "Set pipeline header in adapter list, total size: " + list.size());
        populateList();
    }

    /**
     * Construct the list to be added to the Adapter
     */
    private void populateList() {

        // list is rebuilt from scratch on each call: it is cleared, refilled from feed, and then
        // the stats card is put at index 0.
        synchronized (list) {
            if (list.size() > 0 && list.get(0) instanceof UserStatsCardItem) {
                list.remove(0);
            }
            list.clear();
            // With feedOffset 1000, an item with updated_at 1500 is flagged new and one with 1000
            // is not, since the test is strictly greater than.
            for (FeedItem feedItem : feed) {
                // Items updated after the read offset are flagged new.
                feedItem.isNew = feedOffset != null && feedItem.updated_at > feedOffset;
                // Items without level1 are logged as JSON and skipped.
                if (feedItem.getLevel1() == null) {
                    BrisariaLogger.d(TAG, "feed item without level1: " + new Gson().toJson(feedItem));
                    continue;
                }
                // Only feed item types 1 and 2 become cards; any other type is dropped.
                if (feedItem.getLevel1().getFeed_item_type() == 1 ||
                        feedItem.getLevel1().getFeed_item_type() == 2) {
                    list.add(feedItem);
                }
            }

            // The stats card is shown only when UserStats.isEmpty is false, that is, when some
            // pending count is non-zero.
            if (userStatsCardItem != null && !userStatsCardItem.getUserStats().isEmpty()) {
                list.add(0, userStatsCardItem);
            }
            BrisariaLogger.d(TAG, "Added " + feed.size() + " feed items, total size: " + list.size());
        }
    }


    private void notifyFeedAdapter() {
        synchronized (list) {
            // A copy of list is taken under the lock; the UI thread hands the adapter that copy.
            final ArrayList<CardItem> snapshot = new ArrayList<CardItem>(list);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty snapshot only hides the list; setList is not called, so the adapter
                    // keeps its previous items.
                    if (snapshot.isEmpty()) {
                        displayRecyclerView(false);
                    } else {
                        displayRecyclerView(true);
                        getFeedAdapter().setList(snapshot);
                        getFeedAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }


    /**
     * Clears the flag at once, then on the UI thread stops the spinner, shows the list and pushes
     * the current list to the adapter. When swipeRefresh is null, only the flag is cleared and no
     * feed pointer is sent.
     */
    private void clearRefreshing() {
        isRefreshing = false;
        if (swipeRefresh != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    swipeRefresh.setRefreshing(false);
                    displayRecyclerView(true);
                    notifyFeedAdapter();
                    swipeRefresh.invalidate();
                    recyclerView.invalidate();
                }
            });
            // Runs on the calling thread, not inside the UI runnable.
            sendFeedPointer();
        }
    }

    private void sendFeedPointer() {
        BrisariaLogger.d(TAG, "sending feed pointer " + System.currentTimeMillis());
        BrisariaServerFacade.setFeedPointer(getContext());
    }

    /**
     * Calls clearRefreshing and returns true only when FeedManager reports the stats, feed and
     * offset loads all idle. The onLoaded paths and the Action-based error callbacks all call
     * this, so whichever finishes last ends the refresh.
     */
    private boolean checkRefreshDone() {
        FeedManager feedManager = FeedManager.getInstance();
        if (!feedManager.isLoadingUserStats() && !feedManager.isLoadingFeed() && !feedManager.isLoadingOffset()) {
            clearRefreshing();
            return true;
        }
        BrisariaLogger.v(TAG, "Refresh not done: " + feedManager.isLoadingFeed() + ", " + feedManager.isLoadingUserStats());
        return false;
    }

    /**
     * Unlike feed data, stats are applied even when no refresh is running.
     */
    public void onUserStatsLoaded(UserStats userStats) {
        BrisariaLogger.d(TAG, "onUserStatsLoaded()");
        setUserstats(userStats);
        notifyFeedAdapter();
        checkRefreshDone();
    }

    @Override
    public void onLoaded(Action action, Object data) {
        // FEED and USERSTATS go through helpers that rebuild the list and notify the adapter;
        // OFFSET only re-flags new items and leaves the adapter update to clearRefreshing.
        switch (action) {
            case FEED:
                onFeedLoaded((List<FeedItem>) data);
                break;
            case OFFSET:
                feedOffset = (Long) data;
                populateList();
                checkRefreshDone();
                break;
            case USERSTATS:
                onUserStatsLoaded((UserStats) data);
                break;
            default:
                BrisariaLogger.d(TAG, "Not implemented action " + action);
        }
    }

    private void onFeedLoaded(List<FeedItem> data) {
        // Feed data that arrives while no refresh is marked is dropped.
        if (!isRefreshing) return;
        BrisariaLogger.d(TAG, "onFeedLoaded()");
        setFeed(data);
        notifyFeedAdapter();
        checkRefreshDone();
    }

    @Override
    public void onError(Action action, int responseCode) {
        // When the activity is gone, the toast is skipped.
        if (getMainActivity() != null) {
            getMainActivity().toast(getMainActivity().getString(R.string.coud_not_load_feed));
        }
        BrisariaLogger.d(TAG, "onError" + action + "," + responseCode);
        // Checking completion here means a failed load does not keep the spinner running once the
        // other loads finish.
        checkRefreshDone();
    }

    @Override
    public void onException(Action action, Exception ex) {
        if (getMainActivity() != null) {
            getMainActivity().toast(getMainActivity().getString(R.string.coud_not_load_feed));
        }
        BrisariaLogger.e(TAG, "onException", ex);
        checkRefreshDone();
    }

    /**
     * Read and cleared in onCreateView.
     */
    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    /**
     * isRefreshing changes at once, while the spinner changes on the UI thread through
     * swipeRefresh.post, so the background tasks in refresh can call this.
     */
    private void setRefreshing(final boolean refreshing) {
        isRefreshing = refreshing;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(refreshing);
                    }
                });
            }
        });
    }
}

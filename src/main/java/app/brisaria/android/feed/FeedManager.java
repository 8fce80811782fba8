/*
 * Keeps one shared copy of the user's feed, user stats and read offset, and tells registered
 * FeedListeners when each one loads or fails. Each load method sets the matching loading flag and
 * starts a FeedFetchTask with this manager as its listener. The task calls back into onLoaded,
 * onError or onException, which clear the flag, store the data and pass it to every registered
 * listener. Feed pages build up in one list until loadFeedItem or loadReadOffset clears it.
 */
package app.brisaria.android.feed;

import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager for retrieving the data required for a user notifications
 */

public class FeedManager implements FeedListener {


  /**
   * %s takes the user id. PAGE_SIZE is a compile-time constant, so it already reads 10 here even
   * though it is declared below.
   */
  public static final String FEED_DETAILS_URL = Utils.HTTPS_A_BRISARIA_COM_V3 + "/users/%s/feed_detailed?per_page=" + FeedManager.PAGE_SIZE + "&client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
  private static final String TAG = FeedManager.class.getCanonicalName();
  public static final int PAGE_SIZE = 10;
  private static FeedManager feedManager;
  /**
   * %s takes the item id; the query carries limit=1.
   */
  private static final String FEED_ITEM_URL = Utils.HTTPS_A_BRISARIA_COM_V3 + "/feed_detailed/%s?limit=1&client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
  public static String OFFSET_FEED_URL = Utils.HTTPS_A_BRISARIA_COM_V3 + "/me/feed_read";


  private Long offset;
  /**
   * Written by FeedFetchTask on each FEED response: the rel=next URL of the last page fetched, or
   * null when the response has none.
   */
  public static String feedsNextRequest = null;
  private UserStats userStats;
  private List<FeedItem> feed;
  private Set<FeedListener> listeners = new HashSet<FeedListener>();

  private volatile boolean isLoadingFeed = false;
  private volatile boolean isLoadingUserStats = false;
  private volatile boolean isLoadingOffset = false;

  /**
   * Created on the first call and shared after that.
   */
  public static FeedManager getInstance() {
    if (feedManager == null) {
      feedManager = new FeedManager();
    }
    return feedManager;
  }

  public void addFeedListener(FeedListener listener) {
    listeners.add(listener);
  }

  public void removeFeedListener(FeedListener listener) {
    listeners.remove(listener);
  }


  public List<FeedItem> getFeed() {
    return feed;
  }

  public UserStats getUserStats() {
    return userStats;
  }

  public boolean isLoadingFeed() {
    return isLoadingFeed;
  }

  public boolean isLoadingOffset() {
    return isLoadingOffset;
  }

  public boolean isLoadingUserStats() {
    return isLoadingUserStats;
  }

  public void loadFeed(String userId, final String authHeader) {
    isLoadingFeed = true;
    FeedFetchTask apiAsyncTask = new FeedFetchTask(Action.FEED, this);
    try {
      apiAsyncTask.execute(userId, authHeader);
    } catch (Exception e) {
      BrisariaLogger.d(TAG, e.getMessage());
    }

  }

  /**
   * The item goes to the given listener rather than through this manager, and no loading flag is
   * set. The cached feed is cleared, so the next FEED page starts a new list.
   */
  public void loadFeedItem(String itemId, final String authHeader, FeedListener listener) {
    feed = null;
    FeedFetchTask apiAsyncTask = new FeedFetchTask(Action.FEEDITEM, listener);
    apiAsyncTask.execute(String.format(FEED_ITEM_URL, itemId), authHeader);

  }

  /**
   * Also clears the cached feed, so feed pages loaded after the offset start a new list.
   */
  public void loadReadOffset(final String authHeader) {
    feed = null;
    isLoadingOffset = true;
    FeedFetchTask apiAsyncTask = new FeedFetchTask(Action.OFFSET, this);
    apiAsyncTask.execute(OFFSET_FEED_URL + "?client_id=" + BrisariaApplication.ANDROID_CLIENT_ID, authHeader);
  }

  public void loadPipeline(String userId, final String authHeader) {
    userStats = null;
    isLoadingUserStats = true;
    FeedFetchTask apiAsyncTask = new FeedFetchTask(Action.USERSTATS, this);
    apiAsyncTask.execute(userId, authHeader);
  }

  private void onLoaded(Action action, List<FeedItem> feed) {
    BrisariaLogger.d(TAG, "Loaded feed");
    // Pages are appended to the list kept from earlier loads, so after two pages of 10, listeners
    // get one list of 20. The first page's list from Gson becomes the stored list itself.
    if (this.feed != null) {
      this.feed.addAll(feed);
    } else {
      this.feed = feed;
    }
    dispatchAction(action, this.feed);
  }

  private void onLoaded(Action action, UserStats userStats) {
    BrisariaLogger.d(TAG, "Loaded userStats");
    this.userStats = userStats;
    dispatchAction(action, userStats);
  }


  private void onLoaded(Action action, Long offset) {
    BrisariaLogger.d(TAG, "Loaded offset");
    this.offset = offset;
    dispatchAction(action, offset);
  }


  private void dispatchAction(Action action, Object object) {
    // The flag is cleared before the listeners run, so a listener that checks it during the
    // callback sees false.
    setLoadingFlag(action, false);
    for (FeedListener listener : listeners) {
      listener.onLoaded(action, object);
    }
  }

  @Override
  public void onError(Action action, int code) {
    BrisariaLogger.d(TAG, "onError() " + action + " : " + code);
    setLoadingFlag(action, false);
    for (FeedListener listener : listeners) {
      listener.onError(action, code);
    }

  }

  @Override
  public void onException(Action action, Exception e) {
    BrisariaLogger.d(TAG, "onException() " + action + " : " + e);
    setLoadingFlag(action, false);
    for (FeedListener listener : listeners) {
      listener.onException(action, e);
    }

  }

  @Override
  public void onLoaded(Action action, Object object) {
    BrisariaLogger.d(TAG, "onLoaded() " + action);
    setLoadingFlag(action, false);
    // Each cast selects, by its static type, the private overload that stores the value; without
    // the cast the call would resolve to this method again.
    switch (action) {
      case FEED:
        List<FeedItem> feed = (List<FeedItem>) object;
        onLoaded(action, feed);
        break;
      case OFFSET:
        Long offset = (Long) object;
        onLoaded(action, offset);
        break;
      case USERSTATS:
        UserStats userStats = (UserStats) object;
        onLoaded(action, userStats);
        break;
      // FEEDITEM ends up here only when this manager was passed to loadFeedItem as the listener;
      // nothing is stored and no listener is told.
      default:
        BrisariaLogger.d(TAG, "unknown data object: " + object);
        break;
    }
  }

  private void setLoadingFlag(Action action, boolean state) {
    switch (action) {
      case FEED:
        isLoadingFeed = state;
        break;
      case OFFSET:
        isLoadingOffset = state;
        break;
      case USERSTATS:
        isLoadingUserStats = state;
        break;
      default:
        BrisariaLogger.d(TAG, "Not implemented action " + action);
        break;
    }
  }


}

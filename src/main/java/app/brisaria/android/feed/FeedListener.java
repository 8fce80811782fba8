package app.brisaria.android.feed;

/**
 * Provides callbacks for processing the Feed data
 */
public interface FeedListener {
  enum Action { USERSTATS, FEED, FEEDITEM, OFFSET }
  /**
   * The data type depends on the action. USERSTATS gives UserStats, FEED gives List<FeedItem>,
   * OFFSET gives Long and FEEDITEM gives FeedItem.
   */
  void onLoaded(Action action, Object data);
  void onError(Action action, int code);
  void onException(Action action, Exception e);
}

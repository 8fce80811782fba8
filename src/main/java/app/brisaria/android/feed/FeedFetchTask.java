/*
 * Runs one HTTP GET against the feed API for a fixed action and turns the reply into objects for a
 * FeedListener. For the FEED action, handleResponse first records the next page's link from the
 * Link header into FeedManager.feedsNextRequest, then hands the response to the base task. The
 * string body arrives in onStringResponse, which parses it with Gson into the type that matches
 * the action. Errors and exceptions are forwarded with the same action, so the listener can tell
 * which request failed.
 */
package app.brisaria.android.feed;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.rest.HttpGetTask;
import app.brisaria.android.rest.StringResponseListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

/**
 * Fetches data from the feed API with an HTTP GET request
 */
public class FeedFetchTask extends HttpGetTask implements StringResponseListener {
  public static final String UTF_8 = "UTF-8";
  private static final String TAG = FeedFetchTask.class.getCanonicalName();
  private final FeedListener.Action action;
  private final FeedListener profileListener;

  public FeedFetchTask(FeedListener.Action action, FeedListener profileListener) {
    // Registers itself as its own string listener; each callback then forwards to profileListener,
    // tagged with this task's action.
    setStringResponseListener(this);
    this.profileListener = profileListener;
    this.action = action;
  }

  @Override
  public void onException(Exception e) {
    profileListener.onException(action, e);

  }

  @Override
  protected void handleResponse(HttpResponse response) {
    if (action == FeedListener.Action.FEED) {
      final Header linkHeader = response.getFirstHeader("Link");
      // Cleared before the scan, so a page without a Link header or without rel=next leaves no next page.
      FeedManager.feedsNextRequest = null;
      if (linkHeader != null) {
        BrisariaLogger.d(TAG, linkHeader.getName() + ": " + linkHeader.getValue());
        HeaderElement[] elements = linkHeader.getElements();
        // The scan starts at the last element, so if several carry rel=next, the last one wins.
        // Remember the URL of the next page from the "rel=next" link
        for (int i = elements.length - 1; i >= 0; i--) {
          HeaderElement element = elements[i];
          if (element != null) {
            // Only the first parameter of each element is checked, so a link whose rel is not its
            // first parameter is skipped.
            NameValuePair param = element.getParameter(0);
            if (param != null && param.getName().equalsIgnoreCase("rel") && param.getValue().equalsIgnoreCase("next")) {
              FeedManager.feedsNextRequest = (element.getName() + "=" + element.getValue()).replace("<", "").replace(">", "");
              break;
            }
          }
        }
      }
      super.handleResponse(response);
    } else {
      super.handleResponse(response);
    }


  }

  @Override
  public void onStringResponse(String response) {
    try {
      String responseText = new String(response.getBytes(UTF_8), UTF_8);
      switch (action) {
        case USERSTATS:
          profileListener.onLoaded(action, new Gson().fromJson(responseText, UserStats.class));
          break;
        case FEED:
          // The TypeToken keeps the element type at run time, so Gson builds FeedItem objects in
          // an ArrayList rather than untyped maps.
          Type listType = new TypeToken<ArrayList<FeedItem>>() {
          }.getType();
          List<FeedItem> feed = new Gson().fromJson(responseText, listType);
          profileListener.onLoaded(action, feed);
          break;
        case OFFSET:

          Map mapFromJSON = new Gson().fromJson(responseText, Map.class);
          // Gson reads numbers into an untyped Map as Double, hence the cast and the conversion to
          // long, which drops any fraction (1234.7 becomes 1234).
          Double time = (Double) mapFromJSON.get("feed_read_time");
          profileListener.onLoaded(action, time.longValue());
          break;
        case FEEDITEM:
          FeedItem item = new Gson().fromJson(responseText, FeedItem.class);
          profileListener.onLoaded(action, item);
          break;
        default:
          BrisariaLogger.d(TAG, "Unsupported action "+action);
          break;
      }


    } catch (UnsupportedEncodingException e) {
      // A failure of the UTF-8 round trip above is reported as an exception for the same action.
      profileListener.onException(action, e);
    }

  }

  @Override
  public void onError(int code) {
    profileListener.onError(action, code);
  }
}

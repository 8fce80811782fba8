/*
 * Runs an HTTP GET and turns the reply into a result for a ProfileListener, chosen by the action
 * given at construction. The task registers itself as its own string response listener, and
 * onStringResponse parses PROFILE, SEQUENCES and STATS replies with Gson into the matching type.
 * handleResponse gets the raw response first. AVATAR replies are decoded to a Bitmap there and
 * never passed to the superclass handler. SEQUENCES replies first report the next-page link from
 * the Link header, and other actions go straight to the superclass handler. Errors and parse
 * failures reach the listener tagged with the action.
 */
package app.brisaria.android.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.feed.UserStats;
import app.brisaria.android.rest.HttpGetTask;
import app.brisaria.android.rest.StringResponseListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

/**
 * Loads user profile info in the background
 */
public class ProfileFetchTask extends HttpGetTask implements StringResponseListener {

    public static final String REL = "rel";
    private static final String TAG = ProfileFetchTask.class.getCanonicalName();

    public static final String NEXT = "next";

    private final ProfileListener profileListener;
    private final ProfileListener.Action action;

    public ProfileFetchTask(ProfileListener.Action action, ProfileListener profileListener) {
        // Must be set before the request runs, so that string replies come back to this task.
        setStringResponseListener(this);
        this.profileListener = profileListener;
        this.action = action;
    }

    @Override
    public void onException(Exception cause) {
        profileListener.onException(action, cause);
    }

    @Override
    public void onStringResponse(String response) {
        try {
            final String json;
            // Actions without a case here, such as AVATAR, are only logged, and the listener hears
            // nothing.
            switch (action) {
                case PROFILE:
                    json = new String(response.getBytes("UTF-8"), "UTF-8");
                    final Profile profile = new Gson().fromJson(json, Profile.class);
                    profileListener.onLoaded(action, profile);
                    break;
                case SEQUENCES:
                    json = new String(response.getBytes("UTF-8"), "UTF-8");
                    final ProfileSequences sequences = new Gson().fromJson(json, ProfileSequences.class);
                    profileListener.onLoaded(action, sequences);
                    break;
                case STATS:
                    json = new String(response.getBytes("UTF-8"), "UTF-8");
                    final UserStats stats = new Gson().fromJson(json, UserStats.class);
                    profileListener.onLoaded(action, stats);
                    break;
                default:
                    BrisariaLogger.d(TAG, "Unsupported action " + action);
                    break;
            }
        } catch (UnsupportedEncodingException uee) {
            profileListener.onException(action, uee);
        } catch (JsonSyntaxException jse) {
            profileListener.onException(action, jse);
        }
    }

    @Override
    public void onError(int error) {
        profileListener.onError(action, error);
    }

    @Override
    protected void handleResponse(HttpResponse response) {
        if (action == ProfileListener.Action.AVATAR) {
            try {
                // BitmapFactory returns null for data it cannot decode, and that null is passed on
                // as the loaded avatar.
                final Bitmap b = BitmapFactory.decodeStream(response.getEntity().getContent());
                BrisariaLogger.d(TAG, "bitmap: " + b);
                if (profileListener != null) {
                    profileListener.onLoaded(ProfileListener.Action.AVATAR, b);
                }
            } catch (Exception e) {
                BrisariaLogger.d(TAG, "exception " + e);
                onException(e);
            }
        } else if (action == ProfileListener.Action.SEQUENCES) {
            // Only the first Link header is read.
            final Header firstHeader = response.getFirstHeader("Link");
            String nextUrl = null;
            if (firstHeader != null) {
                final HeaderElement[] nextElements = firstHeader.getElements();
                // Search the Link header for the rel="next" entry
                for (int i = nextElements.length - 1; i >= 0; i--) {
                    final HeaderElement nextElem = nextElements[i];
                    if (nextElem != null) {
                        // Only the element's first parameter is checked for rel.
                        final NameValuePair nvp = nextElem.getParameter(0);
                        if (nvp != null) {
                            if (nvp.getName().equalsIgnoreCase(REL) && nvp.getValue().equalsIgnoreCase(NEXT)) {
                                // The header parser splits an element at '=', so
                                // <sequences?page=2> arrives as the name <sequences?page and the
                                // value 2>. Joining them and stripping the brackets gives
                                // sequences?page=2.
                                nextUrl = nextElem.getName() + "=" + nextElem.getValue();
                                nextUrl = nextUrl.replace("<", "").replace(">", "");
                                BrisariaLogger.d(TAG, "SequenceNextReq: " + nextUrl);
                                break;
                            }
                        }
                    }
                }
            }
            // Called even when no next link exists, passing null so the listener knows this is the
            // last page. This happens before the body is handed on.
            profileListener.onNextFetched(nextUrl);
            super.handleResponse(response);
        } else {
            super.handleResponse(response);
        }
    }
}

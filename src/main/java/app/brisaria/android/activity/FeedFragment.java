/*
 * A fragment shows the user's feed as a list of cards inside a swipe-to-refresh container. refresh
 * starts a background task that GETs the feed endpoint with a bearer token and saves the
 * response's "feed" array as JSON under the "pref_current_feed" preference. The task then posts
 * fillList to the UI thread. fillList builds cards only from that saved preference, so the last
 * stored feed appears at once and is replaced after each fetch. An empty or never-saved feed shows
 * tutorial cards instead. Tapping a feed card opens a map link for its object through a view
 * intent.
 */
package app.brisaria.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.cards.FeedImageCard;
import app.brisaria.android.cards.FeedTextCard;
import app.brisaria.android.cards.TutorialCard;
import app.brisaria.android.service.MixPanel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Fragment displaying the feed of a user.
 */
public class FeedFragment extends Fragment {

    private final static String TAG = FeedFragment.class.getName();
    //    the feed endpoint...
    public static final String FeedURL = "https://a.brisaria.com/v2/me/feed?limit=10&client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
    // private variable create for SwipeRefreshLayout
    private SwipeRefreshLayout swipeRefreshLayout;

    private SharedPreferences preferences;
    private ListView feedList;

    private final Gson gson = new Gson();
    /**
     * Set while a fetch runs and cleared after each list fill; the spinner is set from its value.
     */
    private boolean isRefreshing = false;
    /**
     * Lives as long as the fragment instance, so recreating only the view does not fetch again.
     */
    private boolean refreshedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MixPanel.track(getActivity(), "Used Feed");

        View view = inflater.inflate(R.layout.feed_fragment, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.feed_swipe_container);
        feedList = (CardListView) view.findViewById(R.id.feed_list);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Only the first view creation fetches automatically; later ones rely on the saved feed or
        // a manual swipe.
        if (!refreshedOnce) {
            refresh();
            refreshedOnce = true;
        }

        // Fills the list from the stored feed right away, before the fetch above has finished.
        fillList();


        return view;
    }

    /**
     * Call this to refresh the feed from the api.
     */
    public void refresh() {

        // Argument order matters: doInBackground reads the URL as params[0] and the token as
        // params[1].
        new FetchFeedTask().execute(FeedURL, MainActivity.getJwt(getActivity()));
    }

    private void fillList() {
        JsonParser parser = new JsonParser();
        // The "[]" default makes a first run parse to an empty array, which leads to the tutorial
        // branch.
        JsonArray savedFeed = parser.parse(preferences.getString("pref_current_feed", "[]")).getAsJsonArray();

        //create new empty array.
        ArrayList<Card> cards = new ArrayList<>();

        if (savedFeed.size() == 0) {
            // the feed was never fetched. Show the tutorial.
            for (Map step : Utils.getTutorial()) {
                TutorialCard card = new TutorialCard(getActivity(), R.layout.card_tutorial, step);
                cards.add(card);
            }
        } else {
            for (JsonElement i : savedFeed) {
                final JsonObject feedItem = i.getAsJsonObject();
                // The action, image_url, main_description and started_at fields are read without
                // null checks. Only user and object_value are treated as optional.
                final String action = feedItem.get("action").getAsString();
                String image_url = feedItem.get("image_url").getAsString();
                String title = feedItem.get("main_description").getAsString();
                String user;
                if (feedItem.get("user") != null) {
                    user = feedItem.get("user").getAsString();
                } else {
                    user = "";
                }

                // Passed to Date, which reads the value as milliseconds since the epoch.
                final long created_at = feedItem.getAsJsonPrimitive("started_at").getAsLong();
                String details = (feedItem.get("object_value") == null) ? "" : feedItem.get("object_value").getAsString();
                Card card;


                // For actions whose name lacks "shape", the title gets a subject. A title "added a
                // photo" from the current user becomes "You added a photo". From another user
                // "someuser" it becomes "@someuser added a photo". With no user, the title stays
                // unchanged.
                if (!action.contains("shape")) {
                    if (user.equals(MainActivity.getUsername(getActivity()))){
                        title = "You " + title;
                    } else {
                        title = (!user.equals("") ? ("@" + user + " ") : "") + title;
                    }
                }

                // Items whose image URL marks a missing image get a text-only card. All others get
                // a large image card whose details, when not blank, are wrapped in quotation
                // marks.
                if (image_url.contains("missing-image")) {
                    card = new FeedTextCard(getActivity(), R.layout.card_feeditem_text, user, title.trim(), new Date(created_at));
                } else {
                    card = new FeedImageCard(getActivity(), R.layout.card_feeditem_large_image,
                            Uri.parse(image_url),
                            user,
                            details.trim().length() > 0 ? ("”" + details.trim() + "“") : "",
                            title,
                            new Date(created_at), null);
                }


                // The listener is attached to partial area 0 of the card.
                card.addPartialOnClickListener(0, new Card.OnCardClickListener() {
                    @Override
                    public void onClick(Card card, View view) {
                        //open map with image.
                        JsonElement object_type = feedItem.get("object_type");
                        JsonElement object_key = feedItem.get("object_key");

                        // Only logs; the link below still uses "undefined" for a missing type and
                        // falls back to image_key for a missing key.
                        if (object_key == null || object_type == null) {
                            BrisariaLogger.d(TAG, String.format("could not find object_key/object_type from %s", feedItem));
                        }

                        MixPanel.track(getActivity(), "Opened Feed Item");

                        // Any failure in building or launching the intent is logged instead of
                        // propagating out of the click handler.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(String.format("http://www.brisaria.com/#/map/%s/%s/compact", object_type != null ? object_type.getAsString() : "undefined",
                                            object_key != null ? object_key.getAsString() : feedItem.get("image_key").getAsString()))));
                        } catch (Exception e) {
                            BrisariaLogger.e(TAG, feedItem.toString(), e);
                        }
                    }
                });
                cards.add(card);
            }
        }

        // The fragment may be detached by the time a posted fill runs, so the adapter is set only
        // while an activity is attached.
        if (getActivity() != null) {
            CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(getActivity(), cards);
            feedList.setAdapter(mCardArrayAdapter);
        }

        // Runs after every fill, including the initial one from stored data, so the swipe spinner
        // always stops here.
        this.isRefreshing = false;
        swipeRefreshLayout.setRefreshing(isRefreshing);
    }

    private class FetchFeedTask extends AsyncTask<String, Integer, JsonArray> {
        String TAG = FetchFeedTask.class.getName();

        /**
         * Runs off the main thread. A failure leaves the saved feed as it was, shows a toast, and
         * still rebuilds the list.
         */
        protected JsonArray doInBackground(String... params) {
            isRefreshing = true;
            JsonArray result = new JsonArray();
            final HttpClient http = new DefaultHttpClient();
            HttpGet get = new HttpGet(params[0]);
            get.setHeader("Authorization", "Bearer " + params[1]);
            // Captured once so that the UI-thread posts below have an activity to run on, even if
            // the fragment detaches meanwhile.
            final FragmentActivity activity = getActivity();

            try {
                HttpResponse response = http.execute(get);

                String jsonString = EntityUtils.toString(response.getEntity());
                jsonString = new String(jsonString.getBytes("UTF-8"), HTTP.UTF_8);

                // Expects a top-level object with a "feed" array; a missing key or another shape
                // throws and is handled by the catch below.
                result = new JsonParser()
                        .parse(jsonString)
                        .getAsJsonObject().get("feed")
                        .getAsJsonArray();

                // Integer division logs whole kilobytes, so a 3500-byte body is reported as 3.
                BrisariaLogger.d(TAG, String.format("got: %s kb", jsonString.getBytes().length / 1024));

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pref_current_feed", gson.toJson(result));
                // apply updates the in-memory preferences immediately, so the fillList posted
                // afterwards reads the new feed even before the disk write finishes.
                editor.apply();

            } catch (Exception e) {
                BrisariaLogger.d(TAG, "got: " + result);
                if (activity != null) {
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because the fragment may
                                    // have detached after the post.
                                    if (getActivity() != null) {
                                        Toast.makeText(activity, "Couldn't refresh feed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                }
                BrisariaLogger.e(TAG, "doInBackground connection exception", e);
            } finally {
                // Releases the client's connections whether the request succeeded or threw.
                http.getConnectionManager().shutdown();
            }

            // Posted whatever the outcome, so a failed fetch still redraws the saved feed and
            // clears the spinner.
            if (activity != null) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                fillList();
                            }
                        }
                );
            }

            isRefreshing = false;

            return result;
        }
    }
}

/*
 * Shows the signed-in user's profile numbers, avatar and a card list of recent sequences. Two
 * AsyncTasks fetch the profile and the sequence list with a bearer token. They store the raw JSON
 * in the default SharedPreferences, and updateProfile and updateSequenceList then render from
 * those preferences on the UI thread. Because rendering always reads the stored copy, onCreateView
 * can show the last cached data at once and a later refresh replaces it. The profile task also
 * downloads the avatar into a private file, which onCreateView and updateProfile display.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.cards.FeedImageCard;
import app.brisaria.android.cards.TutorialCard;
import app.brisaria.android.service.MixPanel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ProfileFragment extends Fragment {

    private static final String TAG = ProfileFragment.class.getName();
    /**
     * Templates whose %s is filled with the username by refresh.
     */
    public static final String SEQUENCE_URL = "https://a.brisaria.com/v2/search/s/ul?user=%s&limit=50&client_id="
            + BrisariaApplication.ANDROID_CLIENT_ID;
    public static final String PROFILE_URL = "https://a.brisaria.com/v2/u/%s?client_id=" + BrisariaApplication.ANDROID_CLIENT_ID;
    /**
     * Name of the private file holding the downloaded avatar; onCreateView opens the same name
     * written as a literal.
     */
    public static final String AVATAR_FILE = "avatar";


    private TextView usernameView;
    private TextView descriptionView;
    private TextView photosMappedView;
    private TextView metersView;
    private ListView sequenceList;
    private ImageView avatarView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedPreferences preferences;

    /**
     * Set true by either task when it starts, and pushed to the swipe spinner as false once
     * updateSequenceList renders.
     */
    private boolean isRefreshing = false;
    private Gson gson = new Gson();
    /**
     * Makes only the first onCreateView of this instance hit the network; later recreations render
     * from preferences alone.
     */
    private boolean refreshedOnce = false;

    /**
     * Parses the stored profile JSON into a Map. Gson gives numbers as Double, so they are cast
     * and rounded: images_all 1234.0 shows as "1234 photos". Missing keys show 0, an empty name or
     * the refresh hint, and the default "{}" gives all of these defaults. A null parse result
     * shows a toast instead.
     */
    public void updateProfile() {

        String profileStr = preferences.getString("pref_current_profile", "{}");

        Map profile = gson.fromJson(profileStr, Map.class);

        if (profile == null) {
            message("Couldn't refresh");
        } else {
            // Loaded from the avatar file each time; a missing or unreadable file falls back to
            // the bundled avatar drawable.
            Picasso.with(getContext()).load(getContext().getFileStreamPath(AVATAR_FILE))
                    .error(R.drawable.avatar).into(avatarView);

            photosMappedView.setText(String.format("%s photos",
                    (profile.get("images_all") != null) ? Math.round((Double) profile.get("images_all")) : 0));
            metersView.setText(String.format("%s meters",
                    (profile.get("distance_all") != null) ? Math.round((Double) profile.get("distance_all")) : 0));
            usernameView.setText(String.format("%s", (profile.get("user") != null) ? profile.get("user") : ""));
            descriptionView.setText(String
                    .format("%s",
                            (profile.get("about") != null) ? profile.get("about")
                                    : "Swipe the lower part of the screen to refresh the view."));
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        // Get ListView object from xml
        sequenceList = (ListView) rootView.findViewById(R.id.profile_sequence_list);

        avatarView = (ImageView) rootView.findViewById(R.id.profile_avatar);

        // Must be set before refresh and the update methods run, since the tasks and renderers all
        // read and write through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        MixPanel.track(this.getActivity(), "Used Profile Page");

        // Decodes the stored avatar synchronously so it shows before any network call; a missing
        // file is only logged.
        try {
            FileInputStream fis = this.getActivity().openFileInput("avatar");
            try {
                this.avatarView.setImageBitmap(BitmapFactory.decodeStream(fis));
            } finally {
                closeQuietly(fis);
            }
        } catch (FileNotFoundException fnf) {
            BrisariaLogger.d(TAG, "no avatar file found - " + fnf.getMessage());
        }

        usernameView = (TextView) rootView.findViewById(R.id.profile_username);
        descriptionView = (TextView) rootView.findViewById(R.id.profile_description);
        photosMappedView = (TextView) rootView.findViewById(R.id.profile_photos);
        metersView = (TextView) rootView.findViewById(R.id.profile_meters);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.profile_swipe_container);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        if (!refreshedOnce) {
            refresh();
            refreshedOnce = true;
        }
        // Renders the cached data now; the tasks started above re-render when their responses
        // arrive.
        updateProfile();
        updateSequenceList();
        return rootView;
    }

    /**
     * Starts both fetches, each given the URL as params[0] and the JWT as params[1], and asks the
     * avatar view to redraw.
     */
    public void refresh() {
        new FetchSequencesTask().execute(String.format(SEQUENCE_URL, MainActivity.getUsername(getActivity())),
                MainActivity.getJwt(getActivity()));
        new FetchProfileTask().execute(String.format(PROFILE_URL, MainActivity.getUsername(getActivity())),
                MainActivity.getJwt(getActivity()));
        avatarView.invalidate();
    }

    /**
     * Posts the toast to the UI thread, so background tasks can call it; it is dropped when the
     * fragment is detached.
     */
    private void message(final String text) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ProfileFragment.this.getActivity(), text, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }

    /**
     * Ignores null and swallows close errors, so finally blocks can call it without masking an
     * earlier exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Builds one FeedImageCard per stored sequence, or tutorial cards when the stored array is
     * empty. It installs them only while attached and stops the refresh spinner at the same time.
     */
    private void updateSequenceList() {
        String feedStr = preferences.getString("pref_current_last_sequences", "[]");
        JsonArray sequences = new JsonParser().parse(feedStr).getAsJsonArray();

        ArrayList<Card> cards = new ArrayList<Card>();

        if (sequences.size() > 0) {
            for (JsonElement sequence : sequences) {
                JsonObject sequenceItem = sequence.getAsJsonObject();

                // Each item must have mkey, views and captured_at; a missing key makes get return
                // null and the item cannot be built.
                String mkey = sequenceItem.get("mkey").getAsString();
                String image_url = String.format("https://d1cuyjsrcm0gby.cloudfront.net/%s/thumb-320.jpg", mkey);
                final String sequenceUri = String.format("http://www.brisaria.com/#/map/im/%s", sequenceItem.get
                        ("mkey").getAsString());

                final Card card = new FeedImageCard(this.getActivity(), R.layout.card_feeditem_large_image,
                        Uri.parse(image_url), MainActivity.getUsername(this.getActivity()), "", "Views: "
                        + sequenceItem.get("views").getAsString(), new Date(sequenceItem.get("captured_at").getAsLong
                        ()), sequenceUri);

                // Only card area 0 reacts, opening the compact view of the sequence in whatever
                // app handles the URL.
                card.addPartialOnClickListener(0,
                        new Card.OnCardClickListener() {
                            @Override
                            public void onClick(Card card, View view) {
                                ProfileFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                        (sequenceUri + "/compact?client=android")));
                            }
                        });
                cards.add(card);
            }

        } else {
            for (Map step : Utils.getTutorial()) {
                final Card card = new TutorialCard(this.getActivity(), R.layout.card_tutorial, step);
                cards.add(card);
            }
        }

        if (this.getActivity() != null) {
            CardArrayAdapter mCardArrayAdapter = new CardArrayAdapter(this.getActivity(), cards);
            this.sequenceList.setAdapter(mCardArrayAdapter);
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(isRefreshing);
        }
    }

    /**
     * Fetches the profile, stores it, re-renders it, then downloads the avatar image. It returns
     * the parsed map, which is empty when the request failed.
     */
    private class FetchProfileTask extends AsyncTask<String, Integer, Map> {

        String TAG = FetchProfileTask.class.getName();

        @Override
        protected Map doInBackground(String... params) {
            ProfileFragment.this.isRefreshing = true;
            Map data = new HashMap<>();

            try {
                HttpClient httpclient = new DefaultHttpClient();

                HttpGet get = new HttpGet(params[0]);
                get.setHeader("Authorization", "Bearer " + params[1]);
                HttpResponse response = httpclient.execute(get);

                String res = EntityUtils.toString(response.getEntity());
                // re-decode the response as UTF-8
                data = new Gson().fromJson(new String(res.getBytes("ISO-8859-1"), "UTF-8"), Map.class);

                // Integer division, so a 3000-byte response logs as 2 kb.
                Log.d(TAG, String.format("got: %s kb", res.getBytes().length / 1024));

                SharedPreferences.Editor editor = preferences.edit();

                // Stored as JSON text so updateProfile can re-parse it from preferences like any
                // cached value.
                editor.putString("pref_current_profile", gson.toJson(data));

                editor.apply();

                // updateProfile touches views, so it is posted to the UI thread; when detached
                // there is no activity to post to.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateProfile();
                        }
                    });
                } else {
                    updateProfile();
                }

            } catch (Exception e) {
                BrisariaLogger.d(TAG, String.format("exception %s got: %s", e.getMessage(), data));
                // The inner catch absorbs the failure when getActivity is null, so the avatar step
                // still runs.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ProfileFragment.this.getActivity(), "Couldn't refresh profile.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                } catch (Exception e2) {

                }
            }

            ProfileFragment.this.isRefreshing = false;

            URL url = null;
            InputStream input = null;
            FileOutputStream fos = null;

            try {
                // Without an avatar key, url stays null, the open below fails into the catch, and
                // the previous avatar file is kept.
                Object o = data.get("avatar");
                if (o != null) {
                    url = new URL((String) o);
                }

                input = new BufferedInputStream(url.openStream(), 10 * 1024);

                // MODE_PRIVATE truncates any earlier avatar before the new bytes are written.
                fos = getActivity().openFileOutput(AVATAR_FILE, Context.MODE_PRIVATE);

                byte data2[] = new byte[1024];

                int count;

                int bytesWritten = 0;

                // Copies in 1024-byte chunks and reports the running total; a 2500-byte image
                // reports 1024, 2048, then 2500.
                while ((count = input.read(data2)) != -1) {

                    bytesWritten += count;

                    // publishing the progress....
                    publishProgress(bytesWritten);

                    fos.write(data2, 0, count);

                }

                fos.close();
            } catch (Exception e) {
                BrisariaLogger.e(TAG, String.format("exception fetching %s", url), e);
                e.printStackTrace();
            } finally {
                closeQuietly(input);
                closeQuietly(fos);
            }
            return data;

        }

    }

    /**
     * Fetches recent sequences, keeps the "ss" array of the JSON object response, stores it, and
     * re-renders the list.
     */
    private class FetchSequencesTask extends AsyncTask<String, Integer, JsonArray> {

        String TAG = FetchSequencesTask.class.getName();

        @Override
        protected JsonArray doInBackground(String... params) {
            ProfileFragment.this.isRefreshing = true;
            JsonArray ss = new JsonArray();
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet(params[0]);

                get.setHeader("Authorization", "Bearer " + params[1]);

                HttpResponse response = httpclient.execute(get);
                String res = EntityUtils.toString(response.getEntity());

                JsonParser parser = new JsonParser();
                // re-decode the response as UTF-8
                JsonObject o = parser.parse(new String(res.getBytes("ISO-8859-1"), "UTF-8")).getAsJsonObject();

                ss = o.get("ss").getAsJsonArray();

                BrisariaLogger.d(TAG, String.format("got: %s kb", res.getBytes().length / 1024));

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("pref_current_last_sequences", gson.toJson(ss));

                editor.apply();

            } catch (Exception e) {
                // On failure the preferences keep the last stored array, so the re-render below
                // shows the previous list.
                BrisariaLogger.d(TAG, String.format("exception %s, got: %s, params=%s", e.getMessage(), ss, params));
                ProfileFragment.this.message("Couldn't refresh feed.");
                e.printStackTrace();
            }
            // Runs after success and after failure, so the spinner is always stopped and the list
            // reflects the stored data.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        updateSequenceList();
                    }
                });
            } else {
                updateSequenceList();
            }

            return ss;
        }
    }
}

/*
 * Shows a user's profile as a card list that refreshes on swipe: a header card held by the
 * adapter, plus one card per captured sequence. onResume runs setupData, which registers this
 * fragment with the ProfileManager for username and then runs checkLoadedData. checkLoadedData
 * shows cached data, or calls refresh to fetch profile, stats and sequences. Results come back
 * through onLoaded and are merged into list under its lock. They reach the adapter as a copy
 * posted to the UI thread. isRefreshing is cleared once checkRefreshDone sees all four manager
 * loading flags false, and while it is false, arriving sequences are ignored.
 */
package app.brisaria.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.feed.UserStats;
import app.brisaria.android.tabs.CardViewFragment;
import app.brisaria.android.tabs.NavBarFragments;

import java.util.ArrayList;

public class ProfileFragment extends CardViewFragment
	implements SwipeRefreshLayout.OnRefreshListener, ProfileListener
{
    public static final String AVATAR_URI = BrisariaApplication.DOMAIN + "/v3/users/%s/profile_photo.png";
    public static final String THUMBNAIL_URI = BrisariaApplication.IMAGES_DOMAIN + "/%s/thumb-320.jpg";
    private final static String TAG = ProfileFragment.class.getCanonicalName();

    private String username;
    private String userKey;
    private Profile profile;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Set by refresh and loadMoreSequences, and cleared through clearRefreshing or
     * hideRefreshAnimation; it blocks a second refresh and decides whether onSequencesLoaded
     * accepts a page.
     */
    private boolean isRefreshing = false;
    /**
     * Working copy of the cards; setProfile, setSequences and notifyFeedAdapter lock on it, and
     * the adapter is only handed copies of it.
     */
    private ArrayList<CardItem> list = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a username or key from the setters, the fragment falls back to the account
        // stored by BrisariaAccountManager.
        if (username == null) {
            username = BrisariaAccountManager.getInstance().
                    getUsername(mainActivity);
        }
        if (userKey == null) {
            userKey = BrisariaAccountManager.getInstance().
                    getUserUUID(mainActivity);
        }
        BrisariaLogger.d(TAG, "onCreateView()");
        // Inflation and setup happen only while mainView is still null; a kept view leaves its
        // old parent (the pager of the tab's former view) first.
        if (null == mainView) {
            // The new view is inflated detached (attachToRoot false) and handed to setup, while
            // the method returns the field mainView.
            View mainView = inflater.inflate(R.layout.fragment_profile,
                    container, false);
            setup(mainView);
        } else if (mainView.getParent() != null) {
            ((ViewGroup) mainView.getParent()).removeView(mainView);
        }
        return mainView;
    }

    /**
     * Runs on every resume, so the listener is added each time; the manager keeps listeners in a
     * set, so the same fragment stays a single entry.
     */
    private void setupData() {
        this.swipeRefresh = (SwipeRefreshLayout) this.mainView
                .findViewById(R.id.feed_swiperefresh);
        if (swipeRefresh != null) {
            this.swipeRefresh.setOnRefreshListener(this);
        } else {
            BrisariaLogger.d(TAG,
                    "Null SwipeRefreshLayout, could not set OnRefreshListener");
        }
        ProfileManager profileManager = ProfileManager.getInstance(username,
                userKey);
        profileManager.addProfileListener(this);
        checkLoadedData();
    }

    /**
     * Puts whatever the shared manager already holds on screen, then starts a full refresh if the
     * profile, the sequences or the stats are still missing.
     */
    private void checkLoadedData() {
        ProfileManager profileManager = ProfileManager.getInstance(username,
                userKey);
        Profile profile = profileManager.getProfile();
        ProfileSequences sequences = profileManager.getSequences();
        UserStats userStats = profileManager.getUserStats();

        setProfile(profile);

        // if sequences are loaded and no cards were built on an earlier resume, set them
        if (sequences != null && list.isEmpty()) {
            setSequences(sequences);
        }

        // if any are null, start refresh
        if (sequences == null || profile == null || userStats == null) {
			// Resetting the cursor makes loadSequences fetch the first page instead of continuing
			// from a stored next-page request.
			profileManager.sequenceNextRequest = null;
			refresh();
        }
        notifyFeedAdapter();
    }

    /**
     * The isRefreshing guard stops repeated swipes or resumes from starting duplicate fetches.
     * Cached sequences and cards are dropped first, and the flag is set before the loads start so
     * that onSequencesLoaded accepts the result. The avatar is not requested here; the manager
     * starts it once the profile arrives.
     */
    private void refresh() {
        if (!this.isRefreshing) {
            cleanCachedSequences();
            this.isRefreshing = true;
            ProfileManager profileManager = ProfileManager.getInstance(
                    username, userKey);
            profileManager.loadProfile(BrisariaServerFacade
                    .getJwt(mainActivity));
            profileManager.loadStats(BrisariaServerFacade
                    .getJwt(mainActivity), userKey);
            profileManager.loadSequences(BrisariaServerFacade
                    .getJwt(mainActivity));
        }
    }

    /**
     * Continues from the manager's stored next-page request and does nothing when none is stored.
     * isRefreshing is set so the incoming page passes the check in onSequencesLoaded and is
     * appended after the existing cards.
     */
    public void loadMoreSequences() {
        ProfileManager profileManager = ProfileManager.getInstance(username,
                userKey);
        if (profileManager.sequenceNextRequest != null) {
            getMainActivity().toast(
                    getString(R.string.loading_more_sequences));
            this.isRefreshing = true;
            profileManager.loadSequences(BrisariaServerFacade
                    .getJwt(mainActivity));
        }
    }

    @Override
    public void onResume() {
        BrisariaLogger.d(TAG, "onResume()");
        super.onResume();
        // Registration and the data check run on each resume rather than once in onCreateView, so
        // the cards pick up data the shared manager loaded while this fragment was paused.
        setupData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Looks up the manager by the same username, so this is the instance setupData registered
        // with unless ProfileManager.clearProfiles ran in between.
        ProfileManager.getInstance(username, userKey).removeProfileListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // hideRefreshAnimation also clears isRefreshing when the swipe layout exists, so a
        // sequence page arriving after the pause is dropped by onSequencesLoaded.
        hideRefreshAnimation();
    }

    @Override
    protected CardAdapter createAdapter() {
        // setProfile casts the feed adapter to ProfileCardAdapter, so this must keep returning
        // that type.
        return new ProfileCardAdapter(mainActivity,
            R.layout.card_profile_sequence, this);
    }

    @Override
    public void onItemClicked(CardItem card) {
        BrisariaLogger.d(TAG, "onItemClicked()");
        mainActivity.onCardClicked(this, card, false);
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing()) {
        	ProfileManager pm = ProfileManager.getInstance(username, userKey);
        	// A swipe always restarts paging at the first page of sequences.
        	pm.sequenceNextRequest = null;
            refresh();
        }
    }

    @Override
    public String getTitle() {
        return NavBarFragments.PROFILE.getTitle();
    }

    @Override
    public String getAppBarTag() {
    	return NavBarFragments.PROFILE.name();
    }

    @Override
    public void onFragmentClicked(View view) {
    }

    @Override
    public void onButtonPressed(View view) {
    	BrisariaLogger.d(TAG, "onButtonPressed()");
    }

    private void setProfile(Profile profile) {
        synchronized (list) {
            // The header lives in the adapter rather than in list. A null profile is passed on as
            // it is, which happens when checkLoadedData runs before the profile has loaded.
            ProfileCardAdapter adapter = (ProfileCardAdapter) this
                    .getFeedAdapter();
            adapter.setProfile(profile);
            BrisariaLogger.d(TAG, "Set profile header in adapter list, total size: " + this.list.size());
        }
    }

    /**
     * Call this to test if all loading is done, and if it is, unsets that feed
     * is refreshing.
     *
     * @return true if all loading done.
     */
    private boolean checkRefreshDone() {
        ProfileManager pm = ProfileManager.getInstance(username, userKey);
        // The manager clears each flag before notifying listeners, so the callback for the last
        // outstanding load sees all four false here; error and exception callbacks count as
        // finished too.
        if (!pm.isLoadingProfile() && !pm.isLoadingSequences() && !pm.isLoadingAvatar() && !pm.isLoadingStats()) {
            clearRefreshing();
            return true;
        }
        else {
            BrisariaLogger.v(TAG, "Refresh not done: " + pm.isLoadingProfile() + ", " + pm.isLoadingSequences() +
                                   ", " + pm.isLoadingAvatar() + ", " + pm.isLoadingStats());
            return false;
        }
    }

    /**
     * Appends one ProfileCaptureCardItem per feature after taking a leading ProfileCardItem off
     * the front. For an empty result with exactly one card in list, a null placeholder goes to
     * index 1, so [card] becomes [card, null]. A second empty result then leaves both entries
     * alone, since the size is no longer below 2, and an empty result with an empty list adds
     * nothing.
     */
    protected void setSequences(ProfileSequences sequences) {
        synchronized (list) {
            if (sequences.getFeatures().size() == 0) {
            	if (this.list.size() > 0 && this.list.size() < 2) {
            		this.list.add(1, null); 	// add an empty card as a placeholder
            	}
            	return;
            }
            if (list.size() > 0 && list.get(0) instanceof ProfileCardItem) {
                // remove the header item
                ProfileCardItem oldProfileCardItem = (ProfileCardItem)list.remove(0);
            }

            if (sequences.getFeatures() != null) {
                for (ProfileSequences.Feature feature : sequences.getFeatures()) {
                    ProfileCaptureCardItem captureCardItem = new ProfileCaptureCardItem(feature);
                    this.list.add(captureCardItem);
                }
            }
            BrisariaLogger.d(TAG, "Added " + sequences.getFeatures().size() + " features, total size: " + this.list.size());
        }
    }

    /**
     * A copy of list is taken under the lock; the UI thread hands the adapter that copy.
     */
    private void notifyFeedAdapter() {
        // The copy is made inside the lock, so setSequences cannot change list while it is copied,
        // and the adapter keeps that copy until the next notify.
        synchronized (list) {
            final ArrayList<CardItem> snapshot = new ArrayList<CardItem>(list);
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getFeedAdapter().setList(snapshot);
                    getFeedAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    public void onAvatarloaded() {
        checkRefreshDone();
    }

    public void onProfileLoaded(Profile profile) {
        BrisariaLogger.d(TAG, "onProfileLoaded() " + profile.getName());
        this.profile = profile;
        setProfile(profile);
        notifyFeedAdapter();
        checkRefreshDone();
    }

    public void onStatsLoaded(UserStats stats) {
        if (profile != null) {
            // Stats only reach the header when the profile is already stored; if they arrive
            // first, this fragment does not apply them. Distance is divided by 1000 before being
            // stored.
            profile.setDistance(stats.getSequences().getTotal_distance()/1000);
            profile.setSequenceCount(stats.getSequences().getTotal_count());
            profile.setImages(stats.getImages().getTotal_count());
            setProfile(profile);
        }
        notifyFeedAdapter();
        checkRefreshDone();
    }

    public void onSequencesLoaded(final ProfileSequences sequences) {
        // Pages arriving while no refresh is in progress are discarded, including pages requested
        // before onPause cleared the flag.
        if (!isRefreshing) {
            return;
        }

        BrisariaLogger.d(TAG, "onSequencesLoaded()");
        setSequences(sequences);
        notifyFeedAdapter();
        checkRefreshDone();
    }

    private void clearRefreshing() {
        // The flag is cleared at once on the calling thread, while the spinner is stopped on the
        // UI thread because that touches views.
        this.isRefreshing = false;
        if (this.swipeRefresh != null) {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideRefreshAnimation();
                }
            });
        }
    }

    private void hideRefreshAnimation() {
        if (this.swipeRefresh != null) {
            // Besides stopping the spinner, this resets isRefreshing, but only when setupData
            // found the swipe layout.
            this.swipeRefresh.setRefreshing(false);
            this.swipeRefresh.destroyDrawingCache();
            this.swipeRefresh.clearAnimation();
            this.isRefreshing = false;
        }
    }

    @Override
    public void onLoaded(Action action, Object data) {
        // Data is cast to the type the manager sends for each action; the avatar bitmap is not
        // used here and only counts toward completion.
        switch (action) {
            case PROFILE:
                onProfileLoaded((Profile)data);
                break;
            case SEQUENCES:
                onSequencesLoaded((ProfileSequences)data);
                break;
            case AVATAR:
                onAvatarloaded();
                break;
            case STATS:
                onStatsLoaded((UserStats) data);
                break;
            default:
                BrisariaLogger.d(TAG, "Not implemented action " + action);
        }
    }

    @Override
    public void onError(Action action, int numElements) {
        BrisariaLogger.d(TAG, "onError() " + action + " : " + numElements);
        // A failed load still lets the refresh end once the remaining loads finish, so the spinner
        // is not left running.
        checkRefreshDone();
    }

    @Override
    public void onException(Action action, Exception exception) {
        BrisariaLogger.d(TAG, "onException() " + action + " : " + exception);
        checkRefreshDone();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    @Override
    public void onNextFetched(String request) {
    }

    private void cleanCachedSequences() {
        // remove cached sequences
        ProfileManager profileManager = ProfileManager.getInstance(username,
                userKey);

        // With the manager's cache cleared, a later checkLoadedData sees no sequences and
        // refreshes again until a new page has arrived.
        profileManager.setSequences(null);

        if (this.list != null) {
            this.list.clear();
            // The adapter gets an empty copy at once, so old cards disappear before the new pages
            // arrive.
            this.getFeedAdapter().setList(new ArrayList<CardItem>(this.list));
            this.getFeedAdapter().notifyDataSetChanged();
        }
    }
}

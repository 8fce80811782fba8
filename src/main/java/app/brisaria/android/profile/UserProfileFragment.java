/*
 * Base for fragments that show a profile header (name, email, about text, counts and avatar)
 * filled from the ProfileManager shared for username. checkLoadedData copies the manager's cached
 * profile and stats into the views, and later PROFILE and STATS callbacks through onLoaded update
 * them; onDestroy detaches the fragment from that manager. Subclasses supply setupViews.
 * setProfile writes to the Butter Knife bound views, so those views must be bound before any
 * profile arrives.
 */
package app.brisaria.android.profile;

import android.view.View;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.feed.UserStats;
import app.brisaria.android.tabs.BaseFragment;
import app.brisaria.android.tabs.NavBarFragments;

import butterknife.BindView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class UserProfileFragment extends BaseFragment
        implements ProfileListener {

    @BindView(R.id.profile_about)
    TextView profile_about;

    @BindView(R.id.profile_distance_count)
    TextView profile_distance_count;

    @BindView(R.id.profile_email)
    TextView profile_email;

    @BindView(R.id.profile_image)
    CircleImageView profile_image;

    @BindView(R.id.profile_photos_count)
    TextView profile_photos_count;

    @BindView(R.id.profile_sequences_count)
    TextView profile_sequences_count;

    @BindView(R.id.profile_username)
    TextView profile_username;

    private final String TAG = UserProfileFragment.class.getCanonicalName();
    protected String username;
    protected String userKey;
    protected Profile profile;

    public abstract void setupViews();

    @Override
    public void onButtonPressed(View v) {
        BrisariaLogger.d(TAG, "onButtonPressed()");
    }

    @Override
    public String getTitle() {
        return NavBarFragments.PROFILE.getTitle();
    }

    @Override
    public String getAppBarTag() {
        return NavBarFragments.PROFILE.getTitle();
    }

    /**
     * Stats are applied only after the profile is stored in this.profile, because onStatsLoaded
     * writes into that object and skips when it is null.
     */
    protected void checkLoadedData() {
        ProfileManager profileManager = ProfileManager.getInstance(username,
                userKey);
        Profile profile = profileManager.getProfile();
        UserStats userStats = profileManager.getUserStats();
        this.profile = profile;
        setProfile(profile);
        if (userStats != null) {
            onStatsLoaded(userStats);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProfileManager.getInstance(username, userKey).removeProfileListener(this);
    }

    /**
     * A null profile leaves the views as they are, and all view writes are posted to the UI
     * thread. The avatar is loaded by Glide from a URL built from the profile key, not taken from
     * the manager's bitmap.
     */
    private void setProfile(Profile profile) {
        if (profile != null) {
            getMainActivity().runOnUiThread(() -> {
                profile_email.setText(profile.getEmail());
                profile_username.setText(profile.getName());
                profile_about.setText(profile.getAbout());
                profile_distance_count.setText(String.valueOf(profile.getDistance()));
                profile_photos_count.setText(String.valueOf(profile.getImages()));
                profile_sequences_count.setText(String.valueOf(profile.getSequenceCount()));

                Glide.with(BrisariaApplication.getAppContext())
                        .load(Utils.getAvatarUrlForUserKey(profile.getKey()))
                        .into(profile_image);
            });
        }
    }

    public void onProfileLoaded(Profile profile) {
        BrisariaLogger.d(TAG, "onProfileLoaded() " + profile.getName());
        this.profile = profile;
        setProfile(profile);
    }

    /**
     * Overwrites the stored profile's counters with the stats totals, dividing distance by 1000,
     * then redraws. Stats arriving before the profile are skipped here and only reach the views
     * through a later checkLoadedData.
     */
    public void onStatsLoaded(UserStats stats) {
        if (profile != null) {
            profile.setDistance(stats.getSequences().getTotal_distance()/1000);
            profile.setSequenceCount(stats.getSequences().getTotal_count());
            profile.setImages(stats.getImages().getTotal_count());
            setProfile(profile);
        }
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

    /**
     * Only PROFILE and STATS change the views; SEQUENCES and AVATAR are only logged.
     */
    @Override
    public void onLoaded(Action action, Object data) {
        switch (action) {
            case PROFILE:
                onProfileLoaded((Profile)data);
                break;
            case STATS:
                onStatsLoaded((UserStats) data);
                break;
            default:
                BrisariaLogger.d(TAG, "Not implemented action " + action);
        }
    }

    /**
     * Errors are only logged, and the views keep whatever they showed.
     */
    @Override
    public void onError(Action action, int numElements) {
        BrisariaLogger.d(TAG, "onError() " + action + " : " + numElements);
    }

    @Override
    public void onException(Action action, Exception exception) {
        BrisariaLogger.d(TAG, "onException() " + action + " : " + exception);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNextFetched(String nextRequest) {
    }
}

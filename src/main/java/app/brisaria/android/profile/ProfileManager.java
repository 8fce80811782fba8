/*
 * Caches one user's profile, sequence page, avatar bitmap and stats, fetches them with
 * ProfileFetchTask and relays the results to registered listeners. getInstance keeps one manager
 * per username, so fragments showing the same user share cached data and loading flags. Each loadX
 * method sets its flag and starts a task that reports back through this class's own
 * ProfileListener methods. onLoaded routes by the data's runtime type to a typed handler that
 * caches the data, clears the flag and forwards it to every listener. A loaded profile with an
 * avatar URL triggers the avatar fetch, and onNextFetched stores the cursor that loadSequences
 * continues from.
 */
package app.brisaria.android.profile;

import android.graphics.Bitmap;

import app.brisaria.android.activity.BrisariaApplication;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.feed.UserStats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileManager implements ProfileListener {

    /** The most recently created manager. */
    private static ProfileManager profileManager;
    public static final String PROFILE_URL = Utils.HTTPS_A_BRISARIA_COM_V3 + "/users/%s?client_id=" +
                                             BrisariaApplication.ANDROID_CLIENT_ID;
    public static final String USER_STATS_URL = Utils.HTTPS_A_BRISARIA_COM_V3 + "/users/%s/stats?client_id=" +
                                                BrisariaApplication.ANDROID_CLIENT_ID;
    /**
     * The first page of sequences is requested for the given username, 25 per page.
     */
    public static final String SEQUENCE_URL = Utils.HTTPS_A_BRISARIA_COM_V3 + "/sequences?usernames=%s&per_page=25&client_id=" +
                                              BrisariaApplication.ANDROID_CLIENT_ID;
	private static final String TAG = ProfileManager.class.getCanonicalName();

    private static Map<String, ProfileManager> profileManagers = new HashMap<>();

    /**
     * Next-page request for sequences; while it is null, loadSequences fetches the first page, so
     * callers set it to null to restart paging.
     */
    public String sequenceNextRequest = null;

	private String username;
	private String userKey;
	private Bitmap avatarImage;
	private Profile profile;
	private ProfileSequences sequences;
	private UserStats userStats;

	private Set<ProfileListener> listeners = new HashSet<>();

	private volatile boolean isLoadingProfile = false;
	private volatile boolean isLoadingSequences = false;
	private volatile boolean isLoadingAvatar = false;
	private volatile boolean isLoadingStats = false;

	private ProfileManager(String username, String userKey) {
		this.username = username;
		this.userKey = userKey;
		this.sequences = null;
	}

	/**
	 * Keyed by username only: userKey is used just when the manager is created, so a later call
	 * with the same username but another key returns the existing manager with its original key. A
	 * null username is a valid HashMap key and maps to one shared manager.
	 */
	public static ProfileManager getInstance(String username, String userKey) {
		if (profileManagers.get(username) == null) {
            profileManager = new ProfileManager(username, userKey);
			profileManagers.put(username, profileManager);
		}
		return profileManagers.get(username);
	}

	public void addProfileListener(ProfileListener listener) {
		listeners.add(listener);
	}

	public void removeProfileListener(ProfileListener listener) {
		listeners.remove(listener);
	}

	public Profile getProfile() {
		return this.profile;
	}

	public ProfileSequences getSequences() {
		return this.sequences;
	}

    public void setSequences(ProfileSequences sequences) {
        this.sequences = sequences;
    }

	public boolean isLoadingProfile() {
		return isLoadingProfile;
	}

	public boolean isLoadingSequences() {
		return isLoadingSequences;
	}

	public boolean isLoadingAvatar() {
		return isLoadingAvatar;
	}

	public void loadProfile(String jwt) {
		// The cached profile is dropped first, so getProfile returns null while the request is
		// pending.
		this.profile = null;
		this.isLoadingProfile = true;
		new ProfileFetchTask(Action.PROFILE, this).execute(String.format(
                ProfileManager.PROFILE_URL, userKey), jwt);
	}

	public void loadAvatarBitmap(String avatarUrl) {
        BrisariaLogger.v(TAG, "Loading avatar image " + avatarUrl);
		this.avatarImage = null;
		this.isLoadingAvatar = true;
		// The avatar is fetched from the given URL with no token.
		new ProfileFetchTask(Action.AVATAR, this).execute(avatarUrl, null);
	}

	public void loadSequences(String jwt) {

		ProfileFetchTask task = new ProfileFetchTask(Action.SEQUENCES, this);

        // The first page is built from SEQUENCE_URL and sent with the token, while a stored
        // next-page request is executed as given with that single argument. The cached sequences
        // are not reset here; ProfileFragment clears them through setSequences(null).
        if (this.sequenceNextRequest == null)  {
            this.isLoadingSequences = true;
            task.execute(String.format(ProfileManager.SEQUENCE_URL, username), jwt);
        } else {
            this.isLoadingSequences = true;
            task.execute(this.sequenceNextRequest);
        }
	}

	public void loadStats(String jwt, String userKey) {
		this.userStats = null;
		this.isLoadingStats = true;
		new ProfileFetchTask(Action.STATS, this).execute(String.format(
                ProfileManager.USER_STATS_URL, userKey), jwt);
	}

	private void onLoaded(Action action, Profile profile) {
        BrisariaLogger.d(TAG, "Loaded profile");

        // Listeners are notified before the avatar load starts, so during their callbacks
        // isLoadingAvatar is still false for this round; the avatar's arrival then triggers
        // another round of callbacks.
        this.profile = profile;
        dispatchAction(action, profile);

        if (profile.getAvatarURL() != null) {
            loadAvatarBitmap(profile.getAvatarURL());
        } else {
            BrisariaLogger.d(TAG, "Avatar imageURL is not set.");
        }
    }

    /**
     * Replaces the cached page with the latest one, so after paging getSequences holds only the
     * newest page, not all pages so far.
     */
    private void onLoaded(Action action, ProfileSequences sequences) {
        BrisariaLogger.d(TAG, "Loaded sequences");
        this.sequences = sequences;
        dispatchAction(action, sequences);
        new ProfileFetchTask(Action.SEQUENCES, this);
    }

    private void onLoaded(Action action, Bitmap avatarImage) {
        BrisariaLogger.d(TAG, "Loaded avatar image");
        this.avatarImage = avatarImage;
        dispatchAction(action, avatarImage);
    }

    private void onLoaded(Action action, UserStats userStats) {
        BrisariaLogger.d(TAG, "Loaded user stats");
        this.userStats = userStats;
        dispatchAction(action, userStats);
    }

    /**
     * The action's flag is cleared before the callbacks, so a listener checking the flags from
     * onLoaded sees this load as finished.
     */
    private void dispatchAction(Action action, Object data) {
        setLoadingFlag(action, false);
        for (ProfileListener listener : listeners) {
            listener.onLoaded(action, data);
        }
    }

    @Override
    public void onError(Action action, int numElements) {
        BrisariaLogger.d(TAG, "onError() " + action + " : " + numElements);
        // Errors and exceptions also clear the flag, so a failed load does not leave its flag set.
        setLoadingFlag(action, false);
        for (ProfileListener listener : listeners) {
            listener.onError(action, numElements);
        }
    }

    @Override
    public void onException(Action action, Exception exception) {
        BrisariaLogger.d(TAG, "onException() " + action + " : " + exception);
        setLoadingFlag(action, false);
        for (ProfileListener listener : listeners) {
            listener.onException(action, exception);
        }
    }

    @Override
    public void onLoaded(Action action, Object data) {
        BrisariaLogger.d(TAG, "onLoaded() " + action);
        // Routing goes by the data's type rather than by the action. Null or an unexpected type is
        // only logged, so listeners hear nothing even though the flag has been cleared.
        setLoadingFlag(action, false);
        if (data instanceof Profile) {
            onLoaded(action, (Profile)data);
        } else if (data instanceof ProfileSequences) {
            onLoaded(action, (ProfileSequences)data);
        } else if (data instanceof Bitmap) {
            onLoaded(action, (Bitmap)data);
        } else if (data instanceof UserStats) {
            onLoaded(action, (UserStats) data);
        } else {
            BrisariaLogger.d(TAG, "unknown data object: " + data);
        }
    }

    /**
     * Stores the cursor on this manager, the one whose sequences were fetched.
     */
    @Override
    public void onNextFetched(String request) {
        this.sequenceNextRequest = request;
    }

    private void setLoadingFlag(Action action, boolean loadFlag) {
        switch (action) {
            case PROFILE:
                this.isLoadingProfile = loadFlag;
                break;
            case SEQUENCES:
                this.isLoadingSequences = loadFlag;
                break;
            case AVATAR:
                this.isLoadingAvatar = loadFlag;
                break;
            case STATS:
                this.isLoadingStats = loadFlag;
                break;
            default:
                BrisariaLogger.d(TAG, "Not implemented action " + action);
        }
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public UserStats getUserStats() {
        return userStats;
    }

    public void setUserStats(UserStats userStats) {
        this.userStats = userStats;
    }

    public boolean isLoadingStats() {
        return isLoadingStats;
    }

    public void setLoadingStats(boolean loadingStats) {
        isLoadingStats = loadingStats;
    }

    /**
     * Drops every cached manager, so the next getInstance creates an empty one; listeners
     * registered on the old instances stay attached to those instances.
     */
    public static void clearProfiles() {
        profileManagers.clear();
    }
}

package app.brisaria.android.profile;

/**
 * Callbacks for profile data loads; the Action says which request finished.
 */
public interface ProfileListener {

    /**
     * One value per request kind. ProfileManager keeps one loading flag for each.
     */
    enum Action {
        PROFILE,
        SEQUENCES,
        AVATAR,
        STATS
    }

    /**
     * Call this to indicate that the object has been loaded.
     *
     * @param action what action
     * @param data the object
     */
    void onLoaded(Action action, Object data);

    /**
     * Sets error code from a server request fetch
     */
    void onError(Action action, int numElements);

    /**
     * Error call for exceptions.
     */
    void onException(Action action, Exception exception);

    /**
     * Called when a request for more data is returned.
     */
    void onNextFetched(String request);
}

package app.brisaria.android.upload;

/**
 * The home screen's app-bar tag.
 */
public enum HomeFragments {
    HOME
}

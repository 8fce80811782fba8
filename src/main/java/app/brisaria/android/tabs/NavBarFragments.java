/*
 * Bottom navigation tabs. Each entry pairs a button id, a display title, a position and a fragment
 * class; UPLOAD has no fragment class, so getClazz returns null for it.
 */
package app.brisaria.android.tabs;

import app.brisaria.R;
import app.brisaria.android.marketplace.MarketplaceFragment;
import app.brisaria.android.profile.CurrentUserProfileFeedsFragment;

public enum NavBarFragments {
    EXPLORE(R.id.explore_btn, "Explore", 0, ExploreFragment.class),
    MARKETPLACE(R.id.marketPlaceButton, "Marketplace", 1, MarketplaceFragment.class),
    CAPTURE(R.id.capture_btn, "Capture", 2, CaptureFragment.class),
    UPLOAD(R.id.upload_btn, "Upload", 3, null),
    PROFILE(R.id.profile_btn, "Profile", 4, CurrentUserProfileFeedsFragment.class);

    private final int buttonId;
    private final String title;
    private final int position;
    private final Class clazz;

    private NavBarFragments(int buttonId, String title, int position, Class clazz) {
        this.buttonId = buttonId;
        this.title = title;
        this.position = position;
        this.clazz = clazz;
    }

    public NavBarFragments get(int i) {
        // Looks up by declaration index, which equals each position field: get(2) returns CAPTURE,
        // while -1 or 5 return null.
        return i >= 0 && i < NavBarFragments.values().length ? NavBarFragments.values()[i] : null;
    }

    public int getButtonId() {
        return buttonId;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public Class getClazz() {
        return clazz;
    }
}

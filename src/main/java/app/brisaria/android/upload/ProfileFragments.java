/*
 * Each constant pairs a fragment class with a fixed index, and the indexes 0 to 2 follow the
 * declaration order.
 */
package app.brisaria.android.upload;

import app.brisaria.android.feed.FeedDetailFragment;
import app.brisaria.android.profile.CurrentUserProfileFeedsFragment;
import app.brisaria.android.tabs.ExploreFragment;

/**
 * The Profile tab's screens; getIndex() is the screen's place in its row in TabbedMainActivity.
 */
public enum ProfileFragments {
    PROFILE(CurrentUserProfileFeedsFragment.class, 0),
    /**
     * The photo detail screen reuses the Explore tab's fragment class.
     */
    PHOTO_ITEM_DETAIL(ExploreFragment.class, 1),
    FEED_ITEM_DETAIL(FeedDetailFragment.class, 2);

    private final Class clazz;
    private final int index;

    ProfileFragments(Class clazz, int index) {
        this.clazz = clazz;
        this.index = index;
    }

    public Class getClazz() {
        return clazz;
    }

    public int getIndex() {
        return index;
    }
}

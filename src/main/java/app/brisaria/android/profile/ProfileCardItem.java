package app.brisaria.android.profile;

import app.brisaria.android.cards.CardItem;

/**
 * Header card of a profile: the profile and the email to show with it.
 */
public class ProfileCardItem extends CardItem {

    private final Profile profile;

    public ProfileCardItem(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getEmail() {
        return profile == null ? null : profile.getEmail();
    }
}

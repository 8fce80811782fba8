/*
 * Wraps one profile sequence feature as a card item; the constructor rejects null, so getFeature
 * never returns null.
 */
package app.brisaria.android.profile;

import app.brisaria.android.cards.CardItem;

/**
 * Card containing capture info from profile
 */
public class ProfileCaptureCardItem extends CardItem {

	private final ProfileSequences.Feature feature;

	public ProfileCaptureCardItem(ProfileSequences.Feature feature) {
		if (feature == null) {
			throw new IllegalArgumentException("Feature is null");
		}
		this.feature = feature;
	}

	public ProfileSequences.Feature getFeature() {
		return feature;
	}

}

/*
 * Fills profile cards in a card list. A position-0 null entry gets an empty-state layout, and
 * every other position gets the sequence card layout. Binding dispatches on the item's type. A
 * profile card shows the name, about text, counts, optional email and an avatar. A capture card
 * shows the sequence's capture date and a thumbnail loaded by Glide.
 */
package app.brisaria.android.profile;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardClickListener;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.cards.CardView;

import com.bumptech.glide.Glide;

public class ProfileCardAdapter extends CardAdapter {

	private static final String TAG = ProfileCardAdapter.class.getCanonicalName();
	private Profile profile;

	public ProfileCardAdapter(Activity context, int cardWidth, CardClickListener cardClickListener) {
		super(context, cardWidth, cardClickListener);
	}

	@Override
	protected void setCardToView(CardItem item, View view) {
		// Items of any other type are left as the view already shows them.
		if (item instanceof ProfileCardItem) {
			setCardToView((ProfileCardItem) item, view);
		} else if (item instanceof ProfileCaptureCardItem) {
			setCardToView((ProfileCaptureCardItem) item, view);
		}
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	/**
	 * A card without a profile is left unfilled.
	 */
	private void setCardToView(ProfileCardItem item, View view) {
		final Profile profile = item.getProfile();
		if (profile == null) {
			return;
		}
		if (profile.getAbout() != null) {
			TextView profile_about = (TextView) view.findViewById(R.id.profile_about);
			// The about text is wrapped in quotes, so hi is shown as "hi"; without about text the
			// view keeps what it had.
			TabbedMainActivity.setText(profile_about, "\"" + profile.getAbout() + "\"");
		}
		TextView profile_username = (TextView) view.findViewById(R.id.profile_username);
		TabbedMainActivity.setText(profile_username, profile.getName());

		TextView profile_distance = (TextView) view.findViewById(R.id.profile_distance_count);
		TabbedMainActivity.setText(profile_distance, Integer.toString(profile.getDistance()));

		TextView profile_sequence = (TextView) view.findViewById(R.id.profile_sequences_count);
		TabbedMainActivity.setText(profile_sequence, Integer.toString(profile.getSequenceCount()));

		TextView profile_photos = (TextView) view.findViewById(R.id.profile_photos_count);
		TabbedMainActivity.setText(profile_photos, Integer.toString(profile.getImages()));

		TextView profile_email = (TextView) view.findViewById(R.id.profile_email);
		// The email comes from the card item, not from the profile, and its view is hidden when
		// the item has none.
		if (item.getEmail() != null) {
			TabbedMainActivity.setText(profile_email, item.getEmail());
			TabbedMainActivity.setViewVisibility(this.context, profile_email, true);
		} else {
			TabbedMainActivity.setViewVisibility(this.context, profile_email, false);
		}
		ImageView avatar = (ImageView) view.findViewById(R.id.card_image);
		// The avatar URL is built from the profile key; the profile's avatarURL field is not used
		// here.
		Glide.with(this.context)
				.load(Utils.getAvatarUrlForUserKey(profile.getKey()))
				.into(avatar);
	}

	private void setCardToView(ProfileCaptureCardItem item, View view) {
		final ProfileSequences.Feature feature = item.getFeature();
		// The thumbnail URI comes from filling ProfileFragment.THUMBNAIL_URI with the feature's
		// first image key.
		final String uri = String.format(ProfileFragment.THUMBNAIL_URI,
				feature.getProperties().getFirstImageKey());

		ImageView image = (ImageView) view.findViewById(R.id.card_image);
		TextView captureDate = (TextView) view.findViewById(R.id.card_date);
		TabbedMainActivity.setText(captureDate, TabbedMainActivity.dateToString(feature.getProperties().getCaptureTime()));
		// If the layout has no image view, only the date is set and a debug line is logged.
		if (image != null) {
			Glide.with(this.context)
					.load(Uri.parse(uri))
					.into(image);
		} else {
			BrisariaLogger.d(TAG, "Could not find image view");
		}
	}

	@Override
	public int getItemViewType(int position) {
		// A null first entry marks the empty state. Only position 0 is checked, so nulls elsewhere
		// still get the normal card type.
		if (position == 0 && list.get(0) == null) {
			return ProfileCards.EMPTY.getType();
		}
		return ProfileCards.CARD.getType();
	}

	@Override
	public CardView onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		final ProfileCards card = ProfileCards.getCard(viewType);
		switch (card) {
			case EMPTY:
				return createCardView(viewGroup, R.layout.card_profile_empty);
			case CARD:
				return createCardView(viewGroup, R.layout.card_profile_sequence);
		}
		// Reached only if a new enum value is added without a layout case here.
		throw new IllegalArgumentException("Not implemented card: " + card);
	}


	/**
	 * Maps card kinds to the view type ints that RecyclerView passes back to onCreateViewHolder,
	 * where EMPTY is 1 and CARD is 2.
	 */
	public enum ProfileCards {
		EMPTY(1),
		CARD(2);

		private final int type;

		ProfileCards(int type) {
			this.type = type;
		}

		/**
		 * Searches the values linearly. An int that matches no card, such as 3, throws instead of
		 * returning null.
		 */
		public static ProfileCards getCard(int type) {
			for (ProfileCards card : values()) {
				if (card.getType() == type) {
					return card;
				}
			}
			throw new IllegalArgumentException("Invalid card type " + type);
		}

		public int getType() {
			return type;
		}
	}
}

/*
 * Binds each card's views from a CardItem along one of two branches. A stats card is filled from
 * the UserStats given to setUserStats. Any other card is a FeedItem, whose level-1 card supplies
 * the description, date, avatar and preview image. Every call sets the visibility of the avatar,
 * image and date, so a view never keeps settings from the other kind of card.
 */
package app.brisaria.android.feed;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.brisaria.R;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardClickListener;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.profile.ProfileFragment;

import com.bumptech.glide.Glide;

/**
 * Feed cards: the pending-work stats card and one card per level-1 feed item, new items tinted.
 */
public class FeedCardAdapter extends CardAdapter {

    /**
     * Read only when a stats card is bound, so it must be set before such a card is shown.
     */
    private UserStats userStats;

    public FeedCardAdapter(Activity context, int cardLayoutId, CardClickListener clickListener, TabbedMainActivity mainActivity) {
        super(context, cardLayoutId, clickListener);
    }

    public void setUserStats(UserStats userStats) {
        this.userStats = userStats;
    }

    @Override
    protected void setCardToView(CardItem item, View card) {
        TextView title = card.findViewById(R.id.card_title_text);
        TextView description = card.findViewById(R.id.card_description);
        TextView date = card.findViewById(R.id.card_date);
        ImageView avatar = card.findViewById(R.id.card_avatar_image);
        ImageView image = card.findViewById(R.id.card_image);
        boolean isStats = item instanceof UserStatsCardItem;
        // Visibility is set in both directions on every bind, which hides these views for the
        // stats card and restores them for feed items.
        avatar.setVisibility(isStats ? View.GONE : View.VISIBLE);
        image.setVisibility(isStats ? View.GONE : View.VISIBLE);
        date.setVisibility(isStats ? View.GONE : View.VISIBLE);
        if (isStats) {
            card.setBackgroundColor(ContextCompat.getColor(context, R.color.content_card_new));
            title.setText(R.string.content_stats_title);
            // The third count adds pending SD and HD images. For example, 3 blurs, 1 edit, 4 SD
            // and 2 HD fill the text with 3, 1 and 6.
            description.setText(context.getString(R.string.content_stats_text, userStats.getBlurs().getPending(),
                    userStats.getEdits().getPending(), userStats.getImages().getPending_sd() + userStats.getImages().getPending_hd()));
            return;
        }
        FeedItem feedItem = (FeedItem) item;
        FeedItem.FeedItemLevel1Card level1 = feedItem.getLevel1().getCard();
        // New items get the same tint as the stats card and the "new" title; other items get the
        // panel colour and an empty title.
        card.setBackgroundColor(ContextCompat.getColor(context, feedItem.isNew ? R.color.content_card_new : R.color.content_panel));
        title.setText(feedItem.isNew ? context.getString(R.string.content_new) : "");
        description.setText(level1.getDescription());
        date.setText(TabbedMainActivity.dateToString(level1.getTimestamp()));
        Glide.with(context).load(Utils.getAvatarUrlForUserKey(level1.getAvatar_user_key())).into(avatar);
        if (level1.getPreview_image_key() != null) {
            // The preview key fills the placeholder of THUMBNAIL_URI to form the thumbnail
            // address; without a key, no image is loaded.
            Glide.with(context).load(String.format(ProfileFragment.THUMBNAIL_URI, level1.getPreview_image_key())).into(image);
        }
    }
}

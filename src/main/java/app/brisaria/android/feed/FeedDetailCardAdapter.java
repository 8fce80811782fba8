/*
 * Binds one FeedItem.Section per card. The header and subheader go to their own views, and every
 * optional text part is gathered in a fixed order into one description joined by newlines. If
 * there is an image key, it is loaded as a thumbnail. Missing parts are skipped rather than shown
 * as empty lines.
 */
package app.brisaria.android.feed;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.cards.CardAdapter;
import app.brisaria.android.cards.CardClickListener;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.profile.ProfileFragment;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a feed item: header, subheader, one image and the section's text parts.
 */
public class FeedDetailCardAdapter extends CardAdapter {

    public FeedDetailCardAdapter(FeedDetailFragment fragment, int cardLayoutId, CardClickListener clickListener) {
        super(fragment.getActivity(), cardLayoutId, clickListener);
    }

    @Override
    protected void setCardToView(CardItem item, View card) {
        FeedItem.Section section = (FeedItem.Section) item;
        ((TextView) card.findViewById(R.id.card_title_text)).setText(section.header);
        ((TextView) card.findViewById(R.id.section_subheader)).setText(section.subheader);

        // Parts are added in this order: text lines, info lines as "description: value", the
        // more-images text, grid captions, the large-image caption, then the call to action.
        List<String> parts = new ArrayList<>();
        if (section.text != null && section.text.lines != null) {
            parts.addAll(section.text.lines);
        }
        if (section.info_text != null && section.info_text.lines != null) {
            for (FeedItem.Info.Line line : section.info_text.lines) {
                // JSON numbers arrive as Double: whole ones are shown without a fraction
                Object value = line.value instanceof Double && (Double) line.value % 1 == 0 ? (Object) ((Double) line.value).longValue() : line.value;
                // For example, a value of 3.0 is shown as "3", while 2.5 stays "2.5".
                parts.add(line.description + ": " + value);
            }
        }
        // An empty more-images text adds no blank line.
        if (section.info_images != null && section.info_images.more != null && !section.info_images.more.isEmpty()) {
            parts.add(section.info_images.more);
        }
        if (section.image_grid != null && section.image_grid.captions != null) {
            parts.addAll(section.image_grid.captions);
        }
        if (section.large_image != null && section.large_image.caption != null) {
            parts.add(section.large_image.caption);
        }
        if (section.cta != null) {
            // The call to action goes on one line: its value, a space, then its link.
            parts.add(section.cta.value + " " + section.cta.link);
        }
        ((TextView) card.findViewById(R.id.card_description)).setText(TextUtils.join("\n", parts));

        // The section's own image takes precedence over the large image; with neither, the image
        // view is hidden.
        String imageKey = section.image != null ? section.image.image_key
                : section.large_image != null ? section.large_image.key : null;
        ImageView image = card.findViewById(R.id.card_image);
        image.setVisibility(imageKey == null ? View.GONE : View.VISIBLE);
        if (imageKey != null) {
            Glide.with(context).load(String.format(ProfileFragment.THUMBNAIL_URI, imageKey)).into(image);
        }
    }
}

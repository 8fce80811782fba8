/*
 * Base card that fills a description, a formatted date and, for the signed-in user's own posts, an
 * avatar from views in its inner layout. Feed cards extend it and call its setupInnerViewElements
 * first.
 */
package app.brisaria.android.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.MainActivity;
import app.brisaria.android.activity.ReviewSequencesActivity;
import app.brisaria.android.activity.Utils;

import com.joooonho.SelectableRoundedImageView;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.Date;

public class FooterCard extends Card {

	protected TextView descView, dateView;
	protected String description;
	protected SelectableRoundedImageView avatarView;
	protected Date date;
	protected String username;

	public FooterCard(Context context, int innerLayoutId,
			final String username, final String desc, final Date date) {
		super(context, innerLayoutId);
		
		this.username = username;
		this.description = desc;
		this.date = date;
	}
	
   @Override
    public void setupInnerViewElements(final ViewGroup parent, final View view) {
		descView = (TextView)parent.findViewById(R.id.card_description_text);
		descView.setText(description);
		descView.setTypeface(Utils.montserrat);
		
		dateView = (TextView)parent.findViewById(R.id.card_date_text);
		// Uses the shared date format of ReviewSequencesActivity, so dates match that screen.
		dateView.setText(ReviewSequencesActivity.dateFormat.format(date));
		dateView.setTypeface(Utils.montserrat);
		
		avatarView  = (SelectableRoundedImageView)parent.findViewById(R.id.card_avatar_image);
		// username must be non-null, since equals is called on it. For other users the avatar view
		// keeps whatever the layout shows.
		if(username.equals(MainActivity.getUsername(getContext())))
			avatarView.setImageBitmap(MainActivity.getAvatar());
	}

}

/*
 * Text-only feed card: the title is passed to FooterCard as its description, so it appears in the
 * description view next to the date and avatar.
 */
package app.brisaria.android.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

public class FeedTextCard extends FooterCard {

	public FeedTextCard(Context context,
			int innerLayoutId,
			final String username, 
			final String title,
			final Date date) {
		super(context, innerLayoutId, username,  title, date);
	}

	@Override
	public void setupInnerViewElements(final ViewGroup parent, final View view) {
		super.setupInnerViewElements(parent, view);
	}
}

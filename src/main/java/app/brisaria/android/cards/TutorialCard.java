/*
 * Tutorial card that shows one step's image and caption, read from a raw Map when the card is
 * bound.
 */
package app.brisaria.android.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.Map;

public class TutorialCard extends Card {

	protected ImageView imageView;
	private TextView titleView;
	
	private Map step;

	public TutorialCard(Context context, int innerLayoutId,
			Map step) {
		super(context, innerLayoutId);
		
		this.step = step;
		init();
	}
	
	private void init(){
		// The listener's onClick is empty, so tapping the card does nothing.
		this.setOnClickListener(new OnCardClickListener() {
			
			@Override
			public void onClick(Card card, View view) {
			}
		});
	}
	
   @Override
    public void setupInnerViewElements(final ViewGroup parent, final View view) {
		imageView = (ImageView) parent.findViewById(R.id.tutorial_card_image);
		titleView = (TextView) parent.findViewById(R.id.tutorial_card_title);
		
		// The map must hold an Integer drawable id under imageId and a String under caption. Other
		// types fail the casts, and a missing imageId fails on unboxing.
		imageView.setImageResource((Integer) step.get("imageId"));
		titleView.setText((String) step.get("caption"));
		
	}

}

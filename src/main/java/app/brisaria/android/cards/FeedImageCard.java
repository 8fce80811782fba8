/*
 * Feed card that adds a large image, a title and an optional share button to the footer fields
 * filled by FooterCard. setupInnerViewElements binds the footer first, then loads the image
 * asynchronously with Picasso from the stored Uri.
 */
package app.brisaria.android.cards;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.Utils;

import com.squareup.picasso.Picasso;

import java.util.Date;

public class FeedImageCard extends FooterCard {

	protected ImageView imageView;
	private final String title;
	private Uri imageUri;
	private String shareUri;
	
	public FeedImageCard(Context context, int innerLayoutId,
			final Uri imageUri, final String username, 
			final String title, final String desc, final Date date,
		    final String shareUri) {
		super(context, innerLayoutId, username, desc, date);
		
		this.imageUri = imageUri;
		this.shareUri = shareUri;
		this.username = username;
		this.title = title;
	}
	
   @Override
    public void setupInnerViewElements(final ViewGroup parent, final View view) {
    	super.setupInnerViewElements(parent, view);
		// Views are looked up in the parent, so the inner layout must contain card_image_large,
		// card_title_text and, when sharing, shareButton.
		imageView = (ImageView) parent.findViewById(R.id.card_image_large);
		Picasso.with(getContext())
			.load(imageUri)
			.into(imageView);
		
		TextView title_ = (TextView)parent.findViewById(R.id.card_title_text);
		title_.setText(title);
		
		title_.setTypeface(Utils.superclarendon);
		
		// The share button is made visible only when a share Uri exists; otherwise it keeps its
		// layout visibility. Clicking it opens a system chooser for a plain-text send whose text
		// is the share Uri.
		if(shareUri != null){
			View b = parent.findViewById(R.id.shareButton);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "My Brisaria sequence");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUri);
					getContext().startActivity(Intent.createChooser(sharingIntent, "Share this sequence!"));
				}
			});
		}
	}

}

package app.brisaria.android.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.ProfileFragment;
import app.brisaria.android.activity.Utils;

import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base card that fills the description, date and avatar footer views. Subclasses call super first.
 */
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
		dateView.setText(new SimpleDateFormat("EEE, d MMM, HH:mm").format(date));
		dateView.setTypeface(Utils.montserrat);
		
		avatarView  = (SelectableRoundedImageView)parent.findViewById(R.id.card_avatar_image);
		// username must be non-null. The avatar is set only when the card belongs to the current
		// user; otherwise the view keeps its layout image.
		if(username.equals(BrisariaAccountManager.getInstance().getUsername(getContext())))
			Picasso.with(getContext()).load(getContext().getFileStreamPath(ProfileFragment.AVATAR_FILE)).error(R.drawable.avatar).into(avatarView);
	}

}

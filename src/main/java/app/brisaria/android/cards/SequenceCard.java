/*
 * Card for one recorded sequence directory. On binding it shows the photo count, an optional
 * project name and icon, a thumbnail of the first photo, and that photo's modification date. An
 * upload checkbox mirrors uploadRequested: user clicks update the flag and ask the owning
 * ReviewSequencesActivity to save the upload selection, while setUploadRequested lets the activity
 * push the state back into the view. Clicking the card opens ReviewSequenceActivity for the
 * directory.
 */
package app.brisaria.android.cards;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.ReviewSequenceActivity;
import app.brisaria.android.activity.ReviewSequencesActivity;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.model.Organization;
import app.brisaria.android.sync.Thumbs;

import com.squareup.picasso.Picasso;

import it.gmariotti.cardslib.library.internal.Card;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Card showing a recorded sequence with its first photo and an upload checkbox.
 */
public class SequenceCard extends Card {

    /**
     * Inner layout resource id
     */
    private final int innerLayout;

    protected ImageView imageView;

    private final File sequenceDir;

    public boolean uploadRequested;
    
    private ReviewSequencesActivity context;

    /**
     * Set only once the card is bound, so calling setUploadRequested before binding changes just
     * the flag.
     */
    private CheckBox uploadCheckbox;
    
	public File getSequenceDir() {
		return sequenceDir;
	}

	public boolean isUploadRequested() {
		return uploadRequested;
	}

	public SequenceCard(final ReviewSequencesActivity context, final int innerLayout, final File sequenceDir, boolean uploadRequested) {
        super(context, innerLayout);
        
        this.context = context;
        this.innerLayout = innerLayout;
        this.sequenceDir = sequenceDir;
        this.uploadRequested = uploadRequested;

    }

	@Override
    public void setupInnerViewElements(final ViewGroup parent, final View view) {


    	// A null directory leaves every view in the layout unbound.
    	if(sequenceDir != null){
            File firstPic = new File(Utils.getFirstPic(sequenceDir));
            String sequenceDirName = sequenceDir.getName();
        	
        	List<File> files = Utils.walk(sequenceDir, true);
        	String filesStr;
        	// Gives, for example, "12 photos" for twelve files, or "empty" when there are none.
        	if(files.size() == 0)
        		filesStr = "empty";
        	else
        		filesStr = files.size() + " photos";
        	
        	ImageView projectView = (ImageView)parent.findViewById(R.id.project_icon);
            
        	String projectName = Organization.PublicBrisaria.getName();
        	
        	// The project name follows the "___" delimiter in the directory name
        	if(sequenceDirName.indexOf("___") > 0){
	        	// The delimiter must come after the first character. For a directory named
	        	// seq1___Bridge%20Survey the project becomes Bridge%20Survey. That is URL-decoded
	        	// below to Bridge Survey, giving a title like 12 photos, Project: Bridge Survey.
	        	projectName = sequenceDirName.substring(sequenceDirName.indexOf("___") + "___".length()).trim();
	        	
        	}
        	
    		// A name that matches the public organisation, compared case-insensitively, hides the
    		// project icon. If decoding fails, the icon still shows but the title gets no project
    		// suffix.
    		if(!projectName.equalsIgnoreCase(Organization.PublicBrisaria.getName())){
    			String decoded;
    			try {
					decoded = URLDecoder.decode(projectName, "UTF-8");
					filesStr += ", Project: " + decoded;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
    			projectView.setVisibility(View.VISIBLE);
    		}
    		else{
    			projectView.setVisibility(View.GONE);
    		}

            imageView = (ImageView) parent.findViewById(R.id.card_image_large);
            Picasso.with(getContext()).load(Thumbs.getThumb(context,firstPic))
        		.error(R.drawable.missing_image)
        		.into(imageView);
            
            TextView title = (TextView)parent.findViewById(R.id.card_title_text);
    		title.setText(filesStr);
    		title.setTypeface(Utils.superclarendon);
    		
    		TextView date = (TextView)parent.findViewById(R.id.card_date_text);
    		// The first photo's lastModified is boxed so that the DateFormat formats it as a
    		// millisecond time.
    		date.setText(ReviewSequencesActivity.dateFormat.format((Long)firstPic.lastModified()));
    		
            uploadCheckbox = (CheckBox)parent.findViewById(R.id.card_upload_checkbox);
            uploadCheckbox.setChecked(uploadRequested);
  		    
            uploadCheckbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                	BrisariaLogger.d(TAG, v.toString());
                	boolean checked = ((CheckBox)v).isChecked();
                	// The flag is set before the save call, so the new state is already in place
                	// when the activity saves.
                	uploadRequested = checked;
                	context.saveSequencesToUpload();
                }
            });
            
            this.setOnClickListener(new OnCardClickListener() {
				
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onClick(Card card, View view) {
		    		Intent sequenceIntent = new Intent(context, ReviewSequenceActivity.class);
		    		sequenceIntent.putExtra("sequence_dir", sequenceDir.getAbsolutePath());
		    		
		    		context.startActivity(sequenceIntent);
		    		
				}
			});


        }
    	}

	/**
	 * Calling setChecked from code does not fire the click listener, so this does not trigger
	 * another save.
	 */
	public void setUploadRequested(boolean uploadRequested) {
		this.uploadRequested = uploadRequested;
		if (uploadCheckbox != null) {
			uploadCheckbox.setChecked(uploadRequested);
			uploadCheckbox.invalidate();
		}
	}

}

/*
 * Binds the seven profile views of a UserProfileFragment to its fields and later releases them.
 * The constructor looks each view up by id inside the given root view and casts it to the field's
 * type; ButterKnife's findRequiredViewAsType throws if an id is absent, naming the quoted field in
 * the message. unbind() may run at most once: it drops the held fragment first, so a second call
 * finds it null and throws.
 */
package app.brisaria.android.profile;

import android.view.View;
import android.widget.TextView;

import app.brisaria.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserProfileFragment_ViewBinding implements Unbinder  {
    private UserProfileFragment target;

    public UserProfileFragment_ViewBinding(UserProfileFragment target, View source) {
        this.target = target;
        target.profile_email = Utils.findRequiredViewAsType(source, R.id.profile_email, "field 'profile_email'", TextView.class);
        target.profile_username = Utils.findRequiredViewAsType(source, R.id.profile_username, "field 'profile_username'", TextView.class);
        target.profile_about = Utils.findRequiredViewAsType(source, R.id.profile_about, "field 'profile_about'", TextView.class);
        target.profile_sequences_count = Utils.findRequiredViewAsType(source, R.id.profile_sequences_count, "field 'profile_sequences_count'", TextView.class);
        target.profile_photos_count = Utils.findRequiredViewAsType(source, R.id.profile_photos_count, "field 'profile_photos_count'", TextView.class);
        target.profile_distance_count = Utils.findRequiredViewAsType(source, R.id.profile_distance_count, "field 'profile_distance_count'", TextView.class);
        target.profile_image = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profile_image'", CircleImageView.class);
    }

    @Override
    public void unbind() {
        UserProfileFragment target = this.target;
        // A null target means unbind already ran; clearing the reference before the fields makes a
        // repeat call fail at once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.profile_email = null;
        target.profile_username = null;
        target.profile_about = null;
        target.profile_sequences_count = null;
        target.profile_photos_count = null;
        target.profile_distance_count = null;
        target.profile_image = null;
    }
}

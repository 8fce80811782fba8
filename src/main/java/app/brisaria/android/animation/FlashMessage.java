/*
 * Shows a one-shot text message. The constructor sets the text and starts an animation loaded from
 * a resource id. The listener callbacks show the view at 0.8 alpha when it starts and set it to
 * GONE when it ends.
 */
package app.brisaria.android.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class FlashMessage implements Animation.AnimationListener {

    private TextView textView;
    private Animation animation;

    private String message;

    public FlashMessage(Context context, TextView textView, String message, int animationResourceId) {

        this.textView = textView;
        animation = AnimationUtils.loadAnimation(context,animationResourceId);
        textView.setText(message);

        // The listener is attached before startAnimation, so the start callback that makes the
        // view visible is not missed.
        animation.setAnimationListener(this);
        textView.startAnimation(animation);

    }

    @Override
    public void onAnimationStart(Animation animation) {
        textView.setAlpha(0.8f);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        textView.clearAnimation();
        textView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}

/*
 * Plays an animation loaded from a resource id on a view, with this object as its listener. The
 * view turns VISIBLE when the animation starts and INVISIBLE when it ends. A repeat count of 0 and
 * RESTART mode are set before starting, so the animation plays once.
 */
package app.brisaria.android.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ViewAnimation implements Animation.AnimationListener {

    private Animation animation;
    private View view;

    private int startVisibility = View.VISIBLE;
    private int endVisibility = View.INVISIBLE;

    private int repeatCount = 0;
    private int repeatMode = Animation.RESTART;

    public ViewAnimation(Context context, View view, int animationResourceId) {

        this.view = view;
        animation = AnimationUtils.loadAnimation(context, animationResourceId);
        animation.setAnimationListener(this);

        animation.setRepeatCount(repeatCount);
        animation.setRepeatMode(repeatMode);
        view.startAnimation(animation);

    }

    /**
     * The listener is removed before the animation is cleared, so no later end callback changes
     * the view's visibility. A ViewPropertyAnimator running on the view is cancelled as well.
     */
    public void cancel() {

        if (view != null) {
            animation.setAnimationListener(null);
            view.clearAnimation();
            view.animate().cancel();
        }

    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(startVisibility);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(endVisibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}

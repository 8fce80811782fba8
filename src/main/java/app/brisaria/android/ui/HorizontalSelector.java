/*
 * A two-state slider: on the first draw the children are sorted into a background image, state
 * images and per-state text labels, and onTouch turns a horizontal drag into a shared offset
 * clamped between the state positions. onDraw cross-fades the two state images by that offset, and
 * on release the offset snaps to the nearest state and tells a listener taken from the Context.
 * Measuring merges the intrinsic sizes of the view's own background, bitmap children and text
 * children into bounds, which both sizes the view and places the drawing, so onMeasure must run
 * before onDraw. The label of the state being dragged toward shows during the move and fades out
 * after release through AlphaAnim, which runs on a main-thread Handler.
 */
package app.brisaria.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.brisaria.R;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.camera.CameraLayout;
import app.brisaria.android.ui.HorizontalSelector.StateListener.State;

import java.util.ArrayList;
import java.util.List;

/**
 * State menu with swipe action.
 * The number of states is determined by the number of children/the number of drawables.
 * State changes can be applied programmatically using setSelected(StateListener.State state)
 * Listen for changes with HorizontalSelector.StateListener interface which is optional for the implementing class
 * For updating text, it is recommended to update the TextViews
 *
 */
public class HorizontalSelector extends ViewGroup implements View.OnTouchListener {

    /**
     * Fallback in dp for the distance between the two state positions, used when the layout gives
     * no distance attribute; init converts it to pixels.
     */
    private static final float DEFAULT_DISTANCE = 0;
    private static final String TAG = HorizontalSelector.class.getCanonicalName();
    /**
     * After release the label fades from START_ALPHA (fully opaque) down to END_ALPHA (fully
     * transparent).
     */
    private static final float END_ALPHA = 0f;
    private static final float START_ALPHA = 1f;
    /**
     * Fade duration and delay in ms, used when the attributes are missing.
     */
    private static final int DEFAULT_FADE_DURATION = 0;
    private static final int DEFAULT_FADE_OFFSET = 0;

    /**
     * Used for updating selector text, and state
     */
    public interface StateListener {

        /**
         * Used for resolving state swiped
         */
        public static enum State {
            LEFT(0),
            RIGHT(1);

            /**
             * The value is used as an index into states and selectorText and as the multiplier of
             * stateDistance for the resting offset.
             */
            public final int state;

            State(int state){
                this.state = state;
            }

            /**
             * Returns a state for once of the supported provided states
             * @param value The identifier of the state we want.
             */
            public static State getState(int value){
                // Searches the two constants, so any value other than 0 or 1 throws; callers that
                // compute an index must keep it in that range.
                for(State s : values()){
                    if(value == s.state) return s;
                }
                throw new IllegalArgumentException("Invalid value for state: " + value);
            }

        }

        /**
         * Called only from snapToNearest, when a release lands on a different state; setSelected
         * does not call it.
         */
        void onStateChanged(HorizontalSelector.StateListener.State state);
    }


    /**
     * Set only when the Context implements StateListener, otherwise null and no callbacks are
     * made.
     */
    private StateListener listener;
    /**
     * The first ImageView child; while it is null, onDraw treats the children as not yet
     * collected.
     */
    ImageView background;
    /**
     * The remaining ImageView children in child order; index i is drawn for state i, and onDraw
     * reads indices 0 and 1.
     */
    List<ImageView> states = new ArrayList<>();
    /**
     * TextView children in child order; index i is the label for state i.
     */
    List<TextView> selectorText = new ArrayList<>();
    /**
     * The state the current drag is over; it stays null until the first move, and no label is
     * drawn before then.
     */
    private State moving;
    private int selectorHeight;
    private AlphaAnim textAnim;
    private Handler handler;
    /**
     * The fade duration in ms
     */
    private int textFadeDuration;
    /**
     * The offset in ms
     */
    private int textFadeOffset;

    /** Current state **/
    private State selected = State.LEFT;

    /**
     * Offset of the slider
     * This offset could correspond to STATE_LEFT or STATE_RIGHT
     */
    private volatile int offset = 0;
    /**
     * Pixels between the two state positions; at rest offset equals stateDistance times the
     * selected index.
     */
    private float stateDistance = -1;

    /**
     * Half a state distance, subtracted from offset when the state images are translated.
     */
    private float leftOffset;

    /**
     * x1 keeps the x of ACTION_DOWN; every later event measures its drag from it.
     */
    int x1,x2;

    /**
     * Union of all measured sizes, null until the first measure; it is never reset, so repeated
     * measure passes can only keep it or widen it.
     */
    volatile Rect bounds;

    public HorizontalSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public HorizontalSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public HorizontalSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    /**
     * Styleable values are read by index: 0 is the state distance, 1 the fade duration and 2 the
     * fade delay.
     */
    private void init(Context context, AttributeSet attrs) {
        if(context instanceof StateListener){
            BrisariaLogger.d(TAG, "Implements HorizontalSelector.Statelistener, adding");
            listener = (StateListener)context;
        } else {
            BrisariaLogger.d(TAG, "Caller does not implement HorizontalSelector.Statelistener - there will be no callbacks.");
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HorizontalSelector);
        // Converts the dp default to pixels for the current display density.
        float a = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_DISTANCE, getResources().getDisplayMetrics());
        stateDistance = ta.getDimension(0, a);
        leftOffset = stateDistance/2;
        BrisariaLogger.d(TAG,"Set selector state distance to: " + stateDistance);
        // Bound to the main looper so that AlphaAnim changes the TextView on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        textFadeDuration = ta.getInt(1, DEFAULT_FADE_DURATION);
        textFadeOffset = ta.getInt(2, DEFAULT_FADE_OFFSET);
        ta.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lay out every child over the full area
        BrisariaLogger.v(TAG, "onLayout()");
        // Each child gets this view's own position in its parent unchanged; onDraw draws the
        // children itself with explicit canvas translations.
        for(int i=0; i<getChildCount(); i++)
            getChildAt(i).layout(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size comes only from the merged content bounds.
        internalMeasure();
        BrisariaLogger.v(TAG, "onMeasure() " + bounds.width() + ", " + bounds.height());
        setMeasuredDimension(bounds.width(), bounds.height());
    }


    /**
     * The first rect is kept as the bounds object itself, and later ones widen it. Because of the
     * else-if, only one side per axis can change in a call, but every caller passes a rect at the
     * origin, so in practice only right and bottom grow. Example: bounds (0,0,100,40) plus
     * (0,0,120,30) gives (0,0,120,40).
     */
    private void addBounds(Rect bounds){
        if(this.bounds == null)
            this.bounds = bounds;
        else {
            if(bounds.left < this.bounds.left){
                this.bounds.left = bounds.left;
            } else if(bounds.right > this.bounds.right){
                this.bounds.right = bounds.right;
            }
            if(bounds.top < this.bounds.top){
                this.bounds.top = bounds.top;
            } else if(bounds.bottom > this.bounds.bottom){
                this.bounds.bottom = bounds.bottom;
            }
        }
    }

    /**
     * lp is this selector's own layout params, and its bottomMargin adds space below each label.
     */
    private void internalMeasure(View child, CameraLayout.LayoutParams lp) {
        if(child!=null) {
            if (child instanceof ImageView) {
                // Measure the ImageView
                measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                Drawable d = ((ImageView) child).getDrawable();
                // Only a BitmapDrawable adds to the bounds; an ImageView with any other drawable
                // counts as nothing.
                if(d instanceof BitmapDrawable){
                    int h = ((BitmapDrawable)d).getIntrinsicHeight();
                    BrisariaLogger.d(TAG, "Size: " + ((BitmapDrawable)d).getIntrinsicWidth() + ", " + h);
                    addBounds(new Rect(0,0,((BitmapDrawable)d).getIntrinsicWidth(), h));
                }
            } else if (child instanceof TextView) {
                TextView t = (TextView) child;
                // Measure the TextView
                measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = t.getMeasuredWidth();
                int childHeight = t.getMeasuredHeight();
                // The bottom margin is added to the text height, and drawText shifts the label
                // down by the same margin.
                addBounds(new Rect(0,0,childWidth, childHeight+lp.bottomMargin));
            }
        } else {
            BrisariaLogger.d(TAG,"Child is null");
        }
    }

    /**
     * Sorting depends on child order: the first ImageView becomes the background, and every later
     * ImageView or TextView takes the next state index.
     */
    private void addChild(View child) {
        if (child instanceof ImageView) {
            // The first ImageView is the background, the others are the states
            if(background==null){
                background = (ImageView)child;
            } else {
                states.add((ImageView)child);
            }
        } else if (child instanceof TextView) {
            selectorText.add((TextView)child);
        } else {
            BrisariaLogger.d(TAG, "Child " + child.getClass().getCanonicalName() + " is not supported");
        }
    }


    /**
     * Measure the bitmaps, text etc. and build the collection of all bounds
     */
    private void internalMeasure() {
        // The selector's own background drawable is counted as well.
        if(getBackground() !=null) {
            addBounds(new Rect(0, 0, getBackground().getIntrinsicWidth(), getBackground().getIntrinsicHeight()));
        }
        // The parent must give this view CameraLayout.LayoutParams, or this cast throws
        // ClassCastException.
        CameraLayout.LayoutParams lp = (CameraLayout.LayoutParams)getLayoutParams();
        for(int i=0; i<getChildCount(); i++){
            View child = getChildAt(i);
            internalMeasure(child, lp);
        }
        // Make sure we show the correct state
        setSelected(selected);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // dx is computed before the switch, so on ACTION_DOWN it uses the previous x1 and is
        // ignored.
        final int dx = (int) event.getX()-x1;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                x1 = (int) event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // The snap runs first, so endTouch fades the label of the newly selected state.
                snapToNearest(dx);
                endTouch(selected);
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition(dx);
                setMovingState(dx);
                break;
        }
        // Returns the result of this view's own onTouchEvent for the same event.
        return super.onTouchEvent(event);
    }

    private void setMovingState(int dx) {
        // Integer truncation switches the moving state only after a full state distance. Example:
        // distance 100, LEFT selected, dx 60 gives 0.6, truncated to 0, so LEFT; dx 100 gives 1,
        // so RIGHT.
        moving = State.getState(selected.state+(int) (limitDeltaX(dx)/stateDistance));
        if (textAnim != null) {
            // Stopping the fade restores the label's color and hides it, so only the moving
            // state's label is shown.
            textAnim.stop();
        }
        // Guards against fewer labels than states.
        if (moving.state < selectorText.size()) {
            selectorText.get(moving.state).setVisibility(View.VISIBLE);
        }
    }

    private void endTouch(State state) {
        if (state.state >= selectorText.size()) {
            return;
        }
        final TextView text = selectorText.get(state.state);
        // A single AlphaAnim is reused; setup stops the previous fade, which hides its label,
        // before starting the new one.
        if(textAnim == null){
            textAnim = new AlphaAnim(textFadeDuration,textFadeOffset,START_ALPHA, END_ALPHA, text);
        } else {
            textAnim.setup(textFadeDuration, textFadeOffset, START_ALPHA, END_ALPHA, text);
        }

    }

    private void snapToNearest(int dx) {
        // Limit the movement to the maximum possible
        float temp = (float)limitDeltaX(dx);
        // Rounds to the nearest state. Example: distance 100, LEFT selected, dx 60 gives
        // round(0.6) = 1, so RIGHT; dx 40 stays LEFT; dx -30 is clamped to 0 and stays LEFT.
        State newState = State.getState(selected.state+Math.round(temp/stateDistance));
        if(newState != selected){
            BrisariaLogger.v(TAG, "New selected: " + newState);
            setSelected(newState);
            if (listener != null) {
                listener.onStateChanged(newState);
            }
        } else {
            // setSelected runs even without a change, so the offset goes back to the resting
            // position of the state.
            setSelected(newState);
        }

    }

    /**
     * Public and makes no listener callback; before the first draw states is empty, so the offset
     * is only set once onDraw calls updatePosition(0).
     */
    public void setSelected(State state){
        BrisariaLogger.d(TAG, "Selected : " + state);
        selected = state;
        if(states.size()>0) {
            updatePosition(0);
        }
    }

    private void updatePosition(int dx){
        // Example: RIGHT selected, distance 100, dx -40 is clamped to max(-100, -40) = -40, so
        // offset is 100 - 40 = 60.
        offset = limitDeltaX(dx) + (int) (stateDistance * selected.state);
        // Requests a redraw, so onDraw paints the images at the new offset.
        invalidate();
    }

    /**
     * Limits the movement to the available movement space available and resolves the
     * state
     * @param dx The space/distance to move.
     * @return The limited movement
     */
    private int limitDeltaX(int dx){
        int limitedDx = dx;
        // Keeps selected index + dx/stateDistance between 0 and states.size()-1. Example: two
        // states, distance 100, LEFT selected, dx 250 becomes min(100, 250) = 100; dx -50 becomes
        // max(0, -50) = 0.
        if(limitedDx < 0) {
            // left
            limitedDx = Math.max(-(int)(stateDistance*selected.state), limitedDx);
        } else {
            // right
            limitedDx = Math.min((int)(stateDistance*(states.size()-1-selected.state)), limitedDx);
        }
        return limitedDx;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The children are collected only on the first draw, and the offset is set for the current
        // state at that point.
        if(background == null) {
            for(int i=0; i<getChildCount();i++){
                addChild(getChildAt(i));
            }
            updatePosition(0);
        }
        // At least two state ImageViews after the background are needed here, and each needs a
        // BitmapDrawable for setBitmapAlpha.
        ImageView left = states.get(State.LEFT.state);
        ImageView right = states.get(State.RIGHT.state);
        canvas.save();
        int h = bounds.height();
        // Centers the content bounds vertically against the background drawable's height, using
        // integer division.
        canvas.translate(0,(background.getDrawable().getBounds().height()-h)/2);
        background.draw(canvas);
        // Slides the state images with the drag offset, less half a state distance.
        canvas.translate(offset-leftOffset,0);
        // Cross-fade by position. Example: offset 25, distance 100 gives fraction 0.25, so the
        // left image has alpha (int)(255*0.75) = 191 and the right image (int)(255*0.25) = 63; at
        // 0 and 1 only one image is drawn.
        float fraction = offset/stateDistance;
        if(fraction < 1) {
            setBitmapAlpha(left, 1-fraction);
            left.draw(canvas);
        }
        if(fraction > 0){
            setBitmapAlpha(right, fraction);
            right.draw(canvas);
        }
        canvas.restore();
        // A label is drawn only after a drag has set moving.
        if(selectorText.size()>0 && moving != null) {
            canvas.save();
            drawText(canvas, moving);
            canvas.restore();
        }
    }

    private void drawText(Canvas canvas, State state) {
        if(selectorText.size()>state.state){
            TextView child = selectorText.get(state.state);
            // Labels hidden by AlphaAnim.stop (GONE) are skipped, so a label disappears once its
            // fade ends.
            if(child.getVisibility()==View.VISIBLE){
                CameraLayout.LayoutParams lp = (CameraLayout.LayoutParams)getLayoutParams();
                // Centers the label horizontally in the bounds width and pushes it down by the
                // bottom margin.
                canvas.translate((bounds.width()-child.getMeasuredWidth())/2,lp.bottomMargin);
                child.draw(canvas);
            }
        }
    }

    /**
     * Set alpha of bitmap
     */
    private void setBitmapAlpha(ImageView imageView, float fraction){
        ((BitmapDrawable)imageView.getDrawable()).setAlpha((int) (255 * fraction));
    }

    /**
     * Fades one TextView by rewriting its text color on each main-Handler tick; setup may be
     * called again to retarget it, and stop puts back the color saved at setup.
     */
    private class AlphaAnim implements Runnable {
        TextView view;
        float startAlpha;
        float endAlpha;
        float alpha;
        long start;
        long duration;
        long offset;
        /**
         * Alpha change per second, negative for a fade-out.
         */
        float alphaPerS;
        /**
         * Text color captured at setup, restored by stop.
         */
        int color;
        private static final int MILLIS = 1000;
        /**
         * RGB_MASK and ALPHA_SHIFT build an ARGB int whose color channels are all full and whose
         * alpha is the current value.
         */
        private static final int RGB_MASK = 0x00ffffff;
        private static final int ALPHA_SHIFT = 24;

        /**
         *
         * @param duration The duration for this animation in ms
         * @param offset The offset from now to start the animation in ms
         * @param startAlpha The alpha value to start with (0-1)
         * @param endAlpha The alpha value to end with
         * @param view The view to animate
         */
        public AlphaAnim(int duration, int offset, float startAlpha, float endAlpha, TextView view){
            setup(duration, offset, startAlpha, endAlpha, view);
        }

        public void setup(int duration, int offset, float startAlpha, float endAlpha, TextView view){
            // Ends any fade in progress first, restoring and hiding its label.
            stop();
            view.setVisibility(View.VISIBLE);
            this.view = view;
            this.startAlpha = startAlpha;
            this.endAlpha = endAlpha;
            start = System.currentTimeMillis();
            this.duration = duration;
            this.offset = offset;
            // Example: duration 500 ms from 1 to 0 gives (0-1)/0.5 = -2 alpha per second.
            alphaPerS = (endAlpha - startAlpha) / ((float)duration/MILLIS);
            color = view.getCurrentTextColor();
            // The first tick runs on the main thread; run reschedules itself from there.
            handler.post(this);
            BrisariaLogger.d(TAG, "Started animation " + alphaPerS);
        }

        public void stop(){
            if(view!=null) {
                // Locks on the view so a stop does not clear view while run is using it.
                synchronized (view) {
                    view.setTextColor(color);
                    view.setVisibility(View.GONE);
                    view = null;
                    BrisariaLogger.d(TAG, "Stopping animation, color restored to " + color);
                }
            }
        }

        @Override
        public void run() {
            if(view == null) {
                return;
            }
            synchronized (view) {
                // Milliseconds elapsed after the start delay; it is not positive while the delay
                // is still running.
                long t = System.currentTimeMillis()-start-offset;
                float s = t/(float)MILLIS;
                if(s > 0) {
                    // Example: delay 200, duration 500, 450 ms after setup: s = 0.25, a = 1 - 0.5
                    // = 0.5, alpha becomes (int)(0.5*255) = 127.
                    float a = startAlpha + s * alphaPerS;
                    alpha = Math.max(0, a);
                    // The color channels come from RGB_MASK alone, so the fading text is white;
                    // the original color returns in stop.
                    int transRGB = RGB_MASK | ((int) (alpha * 255) << ALPHA_SHIFT);
                    view.setTextColor(transRGB);
                    invalidate();
                    if (a > 0) {
                        // Reposts about every 16 ms until alpha reaches zero, then stop restores
                        // the color and hides the label.
                        handler.postDelayed(this, 16); // 60Hz
                    } else {
                        stop();
                    }
                } else {
                    // The start delay has not passed yet, so it reposts itself and checks again.
                    handler.postDelayed(this, (int)(s*MILLIS));
                }
            }
        }
    }
}

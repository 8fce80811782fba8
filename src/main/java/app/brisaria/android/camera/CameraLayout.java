/*
 * Positions every child of the camera screen from per-child XML attributes. A horizontal band
 * (top, middle, bottom and two in-between lines) picks the y line, a vertical bar (start, end,
 * middle, left, right or the preview edge) picks the x line, and an optional state set decides
 * visibility. Bar and cue-bar widths are read once in the constructor. On each layout they are
 * swapped for a 180-degree rotation, turned into absolute lines inside cached screen bounds, and
 * each visible child is centred or left-anchored on those lines. setState and setRotation only
 * change what the next layout pass does. Touches and map-view resizes leave as EventBus posts.
 */
package app.brisaria.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import app.brisaria.R;
import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.events.CameraLayoutTouchEvent;
import app.brisaria.android.ui.HorizontalSelector;

import com.mapbox.mapboxsdk.maps.MapView;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Lays out all views in the camera activity.
 *
 * Can lay out with anchor and whether to be visible for each state
 */
public class CameraLayout extends RelativeLayout implements View.OnTouchListener {
    private static final String TAG = CameraLayout.class.getCanonicalName();

    /**
     * Height in dp, converted to pixels in init when the window uses a translucent navigation bar
     * outside landscape.
     */
    private static final int NAVIGATION_BAR_HEIGHT = 48;

    /**
     * Bar offsets and cue-bar widths in pixels as read from XML in init, before any rotation swap
     * is applied.
     */
    private int horizontal_bar_top;
    private int horizontal_bar_bottom;
    private int vertical_bar_end;
    private int vertical_bar_start;
    private int vertical_bar_left;
    private int vertical_bar_right;
    private int cuebar_left_width;
    private int cuebar_right_width;
    /**
     * Copies of the cue-bar widths and bar offsets after fetchRotatedValues has applied the
     * current rotation; the bar position math reads these, not the raw XML values.
     */
    int cuebarLeftWidth;
    int cuebarRightWidth;
    int barStart;
    int barEnd;
    /**
     * Inner edges of the left and right cue bars plus the extra vertical_bar_left/right offsets,
     * each measured inward from its own side of the screen bounds.
     */
    int barLeft;
    int barRight;
    /**
     * Width between the two cue bars, e.g. bounds 0..1080 with cue bars 100 and 150 give 830;
     * MIDDLE children wider than this are clamped to it.
     */
    int centerWidth;
    private HorizontalSelector modeSelector;
    /**
     * This view's own layout params, cached on the first layout; the cast means the parent must
     * hand out FrameLayout params, and their margins feed every bar position.
     */
    FrameLayout.LayoutParams params;

    /**
     * Usable area in this view's coordinates, padding removed and shifted right by the visible
     * frame's left inset; null forces onLayout to rebuild it.
     */
    private Rect screenBounds;
    /**
     * Children whose stateVisible set lacks this state are set GONE on the next layout.
     */
    CameraActivity.State currentState = CameraActivity.State.NORMAL;

    public CameraLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CameraLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CameraLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * @return The dimension or 0 if dimen does not exist
     */
    private int getAttributeDimension(TypedArray attr, int id, int defaultValue) {
        int dimension = 0;
        try {
            dimension = attr.getDimensionPixelSize(id, defaultValue);
        } catch (IllegalArgumentException e) {
            BrisariaLogger.d(TAG, "Exception getting dimension at id " + id);
        }
        return dimension;
    }

    /**
     * Called lazily from onLayout because the indicator child only exists after inflation, which
     * follows the constructor; it also registers this view as its own touch listener.
     */
    private void initSelector() {
        modeSelector = (HorizontalSelector) findViewById(R.id.camera_current_mode_indicator);
        setOnTouchListener(this);
    }

    private void init(Context context, AttributeSet attrs) {
        // Eight bar and cue-bar dimensions are read, each defaulting to 0 px, and the TypedArray
        // is recycled once they are read.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CameraLayoutParent);
        vertical_bar_end = getDimension(attr, R.styleable.CameraLayoutParent_vertical_bar_end, 0);
        vertical_bar_start = getDimension(attr, R.styleable.CameraLayoutParent_vertical_bar_start, 0);
        vertical_bar_left = getDimension(attr, R.styleable.CameraLayoutParent_vertical_bar_left, 0);
        vertical_bar_right= getDimension(attr, R.styleable.CameraLayoutParent_vertical_bar_right, 0);
        horizontal_bar_bottom = getDimension(attr, R.styleable.CameraLayoutParent_horizontal_bar_bottom, 0);
        horizontal_bar_top = getDimension(attr, R.styleable.CameraLayoutParent_horizontal_bar_top, 0);
        cuebar_left_width = getDimension(attr, R.styleable.CameraLayoutParent_cuebar_left_width, 0);
        cuebar_right_width = getDimension(attr, R.styleable.CameraLayoutParent_cuebar_right_width, 0);

        attr.recycle();
        BrisariaLogger.d(TAG, "Fetched margins for end, start, bottom top: " + vertical_bar_end + ", " + vertical_bar_start
                + ", " + horizontal_bar_bottom + ", " + horizontal_bar_top);

        int rotation = Utils.getNaturalOrientation((WindowManager) context.getSystemService(Context.WINDOW_SERVICE),
                getResources().getConfiguration());

        // The layout editor does not supply an Activity context, so the Activity cast and the
        // window flag check are skipped there.
        if (!isInEditMode()) {
            // Both must hold: the translucent-navigation bit set in the window flags and a natural
            // orientation other than landscape; the height then becomes 48 dp in pixels.
            if ((((Activity) getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                    == WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION && rotation != Configuration.ORIENTATION_LANDSCAPE)
            navigationBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NAVIGATION_BAR_HEIGHT,
                    getResources().getDisplayMetrics());
        }
    }

    /**
     * Keeps fractional pixels until the int cast truncates them, and treats the default as dp, so
     * a default of 0 stays 0 px.
     */
    private int getDimension(TypedArray attr, int id, int defaultValue) {
        return (int) attr.getDimension(id, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultValue,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each visible child is measured against the full parent spec with no used space, and
        // their too-small states are merged.
        int childState = 0;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // Measure the child.
            measureChildWithMargins(child, widthMeasureSpec, 0,
                    heightMeasureSpec, 0);
            childState = combineMeasuredStates(childState, child.getMeasuredState());
        }

        // With a desired size of 0, resolveSizeAndState yields the spec size only under EXACTLY
        // and 0 under AT_MOST or UNSPECIFIED, so the view fills its parent only when given an
        // exact size.
        setMeasuredDimension(resolveSizeAndState(0, widthMeasureSpec, childState),
                resolveSizeAndState(0, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (modeSelector == null) {
            initSelector();
        }
        // Must be set before fetchRotatedValues, which reads its margins.
        if (params == null) params = (FrameLayout.LayoutParams) getLayoutParams();
        Rect rect = new Rect();
        // The visible display frame is in window coordinates; only its left inset is used, to
        // shift the bounds past whatever covers the left edge.
        getWindowVisibleDisplayFrame(rect);
        // Bounds are recomputed when none are cached, when the layout changed size or position,
        // or when the visible frame's left edge has moved. setRotation clears them to force a
        // recompute. A zero right or bottom edge returns before any child is placed.
        if ((screenBounds != null && rect.left == screenBounds.left && !changed) || r <= 0 || b <= 0) {
            if (r == 0 || b == 0) {
                return;
            }
        } else {
            // A positive left inset moves the left bound right by that inset; right and bottom are
            // this view's size minus padding, so bounds are relative to this view.
            if (rect.left > 0) {
                screenBounds = new Rect(getPaddingLeft() + rect.left, getPaddingTop(),
                        r - l - getPaddingRight(), b - t - getPaddingBottom());
            } else {
                screenBounds = new Rect(getPaddingLeft(), getPaddingTop(),
                        r - l - getPaddingRight(), b - t - getPaddingBottom());
            }

            BrisariaLogger.d(TAG, "Created screen bounds: "+ screenBounds);
            centerWidth = screenBounds.right -  cuebar_right_width - (screenBounds.left + cuebar_left_width);
            BrisariaLogger.d(TAG, "centerWidth "+centerWidth);
        }

        int count = getChildCount();

        // Place all children
        fetchRotatedValues(rotation);

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // A null stateVisible leaves the child's visibility as it is; otherwise visibility is
            // forced from currentState on every pass.
            if (lp.stateVisible != null) {
                if (!lp.stateVisible.contains(currentState)) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setVisibility(View.VISIBLE);
                }
            }

            // Hidden children are skipped without being laid out, so they keep their last frame.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Sizes come from the last measure pass, and for a ViewAnimator from its displayed
            // child.
            int height = getChildHeight(child);
            int width = getChildWidth(child);
            // layoutY and layoutX return the child's top-left corner, with the child centred on
            // the computed lines unless the anchor says otherwise.
            int top = layoutY(lp, width, height);
            int left = layoutX(lp, width, height);
            if (lp != null && lp.vertical != null) {
                switch (lp.vertical) {
                    case MIDDLE:
                        // Example: width 1000 with centerWidth 830 shifts left by 85 and clamps
                        // width to 830, so the child's centre stays where it was.
                        if (width > centerWidth) {
                            left += (width - centerWidth) >>> 1;
                            width = centerWidth;
                        }
                        // Set size of map view to the center width
                        if (child instanceof MapView) {
                            // The MapView's params width is overwritten and broadcast on every
                            // layout pass that reaches it, so listeners can receive repeated
                            // events with the same width.
                            lp.width = centerWidth;
                            EventBus.getDefault().post(new MapViewLayoutChanged(lp));
                        }
                }
            }
            // Both top and bottom are shifted by topMargin, so topMargin moves the child down
            // without changing its height.
            int right = left + width;
            int bottom = (top + height) + lp.topMargin;
            top += lp.topMargin;

            child.layout(left, top, right, bottom);
        }
    }

    /**
     * ZERO uses the XML values as given; ONE_EIGHTY swaps the left and right cue-bar widths and
     * the start and end offsets so each side follows the rotated screen. The parent params'
     * margins are subtracted at the end and added at the start.
     */
    private void fetchRotatedValues(Rotation rotation) {
        switch (rotation) {
            case ZERO:
                cuebarLeftWidth = cuebar_left_width;
                cuebarRightWidth = cuebar_right_width;
                barEnd = vertical_bar_end - params.rightMargin;
                barStart = vertical_bar_start + params.leftMargin;
                break;
            case ONE_EIGHTY:
                cuebarLeftWidth = cuebar_right_width;
                cuebarRightWidth = cuebar_left_width;
                barEnd = vertical_bar_start + params.leftMargin;
                barStart = vertical_bar_end - params.rightMargin;
                break;
        }
        // Example: barStart 0, cuebarLeftWidth 100 and vertical_bar_left 20 give barLeft 120.
        barLeft = barStart + cuebarLeftWidth + vertical_bar_left;
        barRight = barEnd + cuebarRightWidth + vertical_bar_right;
    }

    /**
     * Without an anchor the child is centred on the x line, e.g. width 200 and no margins give
     * -100; with anchor LEFT its left edge sits on the line, moved by leftMargin only.
     */
    private int getXAnchor(int width, LayoutParams lp) {
        if (lp.anchor == null) {
            return -(width >>> 1) + lp.leftMargin - lp.rightMargin;
        }
        switch (lp.anchor) {
            case LEFT:
                return lp.leftMargin;
        }
        return lp.leftMargin;
    }


    /**
     * Under ONE_EIGHTY only START and END swap; MIDDLE, LEFT, RIGHT and CAMERA_PREVIEW keep their
     * meaning.
     */
    private LayoutParams.Vertical getBarAfterRotation(LayoutParams.Vertical bar, Rotation rotation) {
        switch (rotation) {
            case ZERO:
                return bar;
            case ONE_EIGHTY:
                switch (bar) {
                    case START:
                        bar = LayoutParams.Vertical.END;
                        break;
                    case END:
                        bar = LayoutParams.Vertical.START;
                        break;
                }
                return bar;
        }
        throw new IllegalArgumentException("Not implemented");
    }

    /**
     * Returns an absolute x line in this view's coordinates. Example with bounds 0..1080, barStart
     * and barEnd 0, cue bars 100 and 150: START gives 50, the left cue bar's centre; END gives
     * 1005; MIDDLE gives 100 + |930 - 100| / 2 = 515, the centre of the gap between the cue bars.
     */
    private int getBarPosition(LayoutParams.Vertical bar, Rotation rotation) {
        bar = getBarAfterRotation(bar, rotation);
        switch (bar) {
            case MIDDLE:
                return barStart + cuebarLeftWidth + Math.abs((screenBounds.right - barEnd - cuebarRightWidth)
                        -(screenBounds.left + barStart + cuebarLeftWidth)) / 2 + screenBounds.left;
            case START:
                return (cuebarLeftWidth >>> 1) + screenBounds.left + barStart;
            case END:
                return screenBounds.right - barEnd - (cuebarRightWidth >>> 1);
            case LEFT:
                return screenBounds.left + barLeft + params.leftMargin;
            case RIGHT:
                return screenBounds.right - barRight - params.rightMargin;
            // CAMERA_PREVIEW lines up with the inner edge of the left cue bar, moved by the
            // parent's left margin.
            case CAMERA_PREVIEW:
                return screenBounds.left + params.leftMargin + cuebarLeftWidth;
        }
        throw new IllegalArgumentException("Not implemented");
    }

    private int layoutX(LayoutParams lp, int width, int height) {
        int left = 0;
        int xAnchor = getXAnchor(width, lp);

        if (lp.vertical != null) {
            left = getBarPosition(lp.vertical, rotation);

            switch (lp.vertical) {
                case MIDDLE:
                case START:
                case END:
                case LEFT:
                case RIGHT:
                    break;
                case CAMERA_PREVIEW:
                    // Before the child has a measured size, 0 is returned without the anchor
                    // offset.
                    if (width <= 0|| height <= 0) {
                        BrisariaLogger.d(TAG, "Does not have size of preview yet.");
                        return 0;
                    }
                    break;
                default:
                    // The switch only validates the bar; every listed bar takes the same path of
                    // bar position plus anchor offset.
                    throw new IllegalArgumentException("Not implemented " + lp.vertical);
            }
            left += xAnchor;
        } else {
            // Without a vertical bar, x starts at the left bound plus the parent params' left
            // margin, then the anchor offset.
            left += screenBounds.left + params.leftMargin + xAnchor;
        }
        return left;
    }

    /**
     * Picks a horizontal line and centres the child on it: horizontalOffset lifts it by half its
     * height plus bottomMargin.
     */
    private int layoutY(LayoutParams lp, int width, int height) {
        int top;
        // Half the bounds height, not offset by screenBounds.top; it serves as the middle line.
        int parentHeight = (screenBounds.bottom - screenBounds.top) >>> 1;
        int horizontalOffset;
        if (lp.horizontal != null) {
            horizontalOffset = -(height >>> 1) - lp.bottomMargin;
            switch (lp.horizontal) {
                case BOTTOM:
                    top = screenBounds.bottom - params.bottomMargin - horizontal_bar_bottom;
                    break;
                case MIDDLE:
                    return parentHeight + horizontalOffset;
                case TOP:
                    top = screenBounds.top + params.topMargin + horizontal_bar_top;
                    break;
                case UPPER:
                    top = parentHeight;
                    top -= (((screenBounds.bottom - params.bottomMargin - this.horizontal_bar_bottom) - top) >>> 1);
                    return top + horizontalOffset;
                case LOWER:
                    top = parentHeight;
                    top += (((screenBounds.bottom - params.bottomMargin - this.horizontal_bar_bottom) - top) >>> 1);
                    return top + horizontalOffset;
                default:
                    throw new IllegalArgumentException("Not implemented " + lp.horizontal);
            }

            top += horizontalOffset;
        } else {
            // With no horizontal band the child's top is 0 moved up by bottomMargin.
            top = 0;
            top -= lp.bottomMargin;
        }

        return top;
    }

    /**
     * These overrides make every child carry CameraLayout.LayoutParams, which onLayout casts to
     * without checking.
     */
    @Override
    public CameraLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * init runs in the constructor body after field initializers, so the value it sets here is not
     * overwritten by this initializer.
     */
    private int navigationBarHeight = 0;

    /**
     * Per-child placement read from the CameraLayoutLP attributes: band, bar, anchor and the
     * states the child shows in.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private Horizontal horizontal;
        private Vertical vertical;
        private Anchor anchor;
        private Set<CameraActivity.State> stateVisible;

        public LayoutParams(Context context, AttributeSet attrs) {

            super(context, attrs);
            TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CameraLayoutLP);

            // The constant passed to getAttribute only chooses which enum's lookup runs and is
            // never returned, so a missing or unmatched attribute leaves the field null.
            horizontal = (Horizontal) getAttribute(attr, R.styleable.CameraLayoutLP_horizontal, Horizontal.BOTTOM);
            vertical = (Vertical) getAttribute(attr, R.styleable.CameraLayoutLP_vertical, Vertical.END);
            // The stack attribute is a flag int, 0 when absent, turned into a state set by
            // CameraActivity.State.getStates.
            stateVisible = CameraActivity.State.getStates(getFlag(attr, R.styleable.CameraLayoutLP_stack, 0));
            anchor = (Anchor) getAttribute(attr, R.styleable.CameraLayoutLP_anchor, Anchor.LEFT);
            attr.recycle();
        }

        /**
         * Parses the attribute string as decimal or as 0x/0X hex, e.g. "0x03" gives 3, then maps
         * it through the enum's valueOf. A malformed number throws NumberFormatException, an
         * IllegalArgumentException, which is logged and yields null.
         */
        private Object getAttribute(TypedArray attr, int id, LayoutEnum value) {
            Object layoutValue = null;
            String attrValue = attr.getString(id);
            if (attrValue != null) {
                try {
                    if (attrValue.startsWith("0x") || attrValue.startsWith("0X")) {
                        layoutValue = value.valueOf(Integer.valueOf(attrValue.substring(2), 16));

                    } else {
                        layoutValue = value.valueOf(Integer.valueOf(attrValue));
                    }
                } catch (IllegalArgumentException e) {
                    BrisariaLogger.d(TAG, "Exception getting valueOf " + attrValue);
                }
            }
            return layoutValue;
        }

        private int getFlag(TypedArray attr, int id, int defaultVal) {
            return attr.getInt(id, defaultVal);
        }

        /**
         * Each enum's valueOf is an instance method used as a lookup from the parsed int to a
         * constant, returning null for an unknown int.
         */
        public enum Anchor implements LayoutEnum {
            LEFT(0x01);
            final int value;

            Anchor(int value) {
                this.value = value;
            }

            @Override
            public Object valueOf(int flag) {
                for (Anchor v : Anchor.values()) {
                    if (flag == v.value) {
                        return v;
                    }
                }
                return null;
            }
        }

        public enum Vertical implements LayoutEnum {
            END(0x0),
            START(0x01),
            MIDDLE(0x02),
            LEFT(0x03),
            RIGHT(0x04),
            CAMERA_PREVIEW(0x05);
            final int value;

            Vertical(int value) {
                this.value = value;
            }

            @Override
            public Object valueOf(int flag) {
                for (Vertical v : Vertical.values()) {
                    if (flag == v.value) {
                        return v;
                    }
                }
                return null;
            }
        }

        public enum Horizontal implements LayoutEnum {
            MIDDLE(0x0),
            TOP(0x01),
            BOTTOM(0x02),
            UPPER(0x03),
            LOWER(0x04);
            final int value;

            Horizontal(int value) {
                this.value = value;
            }

            public Object valueOf(int flag) {
                for (Horizontal v : Horizontal.values()) {
                    if (flag == v.value) {
                        return v;
                    }
                }
                return null;
            }
        }

        /**
         * Lets getAttribute parse the int once and map it with any of the three enums.
         */
        public interface LayoutEnum {
            public Object valueOf(int value);
        }

        /**
         * Params built in code or copied carry no band, bar, anchor or state set, so all four stay
         * null.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }
    }

    /**
     * Consumes every touch on this view by returning true and forwards it on the EventBus.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        EventBus.getDefault().post(new CameraLayoutTouchEvent(v, event));
        return true;
    }

    private int getChildHeight(View child) {
        return getChildInstance(child).getMeasuredHeight();
    }

    private int getChildWidth(View child) {
        return getChildInstance(child).getMeasuredWidth();
    }

    /**
     * For a ViewAnimator the displayed child's measured size stands in for the animator's own.
     */
    private View getChildInstance(View layout) {
        if (layout instanceof ViewAnimator) {
            ViewAnimator parentLayout = ((ViewAnimator) layout);
            layout = parentLayout.getChildAt(parentLayout.getDisplayedChild());
        }
        return layout;
    }

    /**
     * Takes effect on the next layout pass; this method does not request one.
     */
    public void setState(CameraActivity.State state) {
        currentState = state;
    }

    Rotation rotation = Rotation.ZERO;

    /**
     * Only 0 and 180 degrees exist, matching the two cases the rotation helpers handle.
     */
    public enum Rotation {
        ZERO(0),
        ONE_EIGHTY(180);
        public final int rotation;

        Rotation(int rotation) {
            this.rotation = rotation;
        }
    }

    /**
     * Clearing screenBounds makes the next onLayout rebuild the bounds and centre width; no layout
     * is requested here.
     */
    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
        this.screenBounds = null;
    }

    /**
     * EventBus payload carrying the MapView's params after onLayout has set their width to
     * centerWidth.
     */
    public static class MapViewLayoutChanged {
        private LayoutParams lp;

        public MapViewLayoutChanged(LayoutParams lp) {
            this.lp = lp;
        }

        public LayoutParams getLp() {
            return lp;
        }

        public void setLp(LayoutParams lp) {
            this.lp = lp;
        }
    }
}

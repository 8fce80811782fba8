/*
 * TextureView that sizes itself to the camera preview and fits the camera frames inside itself
 * with a transform matrix. setPreviewSize must be called before configureTransform.
 * configureTransform builds the matrix for the current view size and preview rotation under the
 * caller's lock, then re-measures and requests layout so onMeasure applies the stored preview
 * size.
 */
package app.brisaria.android.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.capture.Configuration;
import app.brisaria.android.capture.Dimension;

public class PreviewTextureView extends TextureView {

    /**
     * Last non-negative rotation passed to configureTransform, reused when a negative one is
     * passed.
     */
    private int screenRotation;
    public static final int MAX_PREVIEW_WIDTH = 1920;
    public static final int MAX_PREVIEW_HEIGHT = 1080;
    private static final String TAG = PreviewTextureView.class.getCanonicalName();

    private float mAspectRatio = 0.5625f;
    private static final float ASPECT_DIFF = 0.29f;

    private Matrix matrix;
    private float pivotY;
    private float pivotX;
    private Dimension previewSize;

    public PreviewTextureView(Context context) {
        this(context, null);
    }

    public PreviewTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        BrisariaLogger.d(TAG, "onMeasure() gotten size: " + width + ", " + height);
        // Without a preview size the spec sizes are used as they are. When the spec is taller than
        // the preview, each axis is scaled by spec over preview, which lands back on the spec size
        // give or take float truncation: spec 1080x2000 with preview 1080x1920 stays 1080x2000.
        // Otherwise the view takes the preview's exact size.
        if (previewSize != null) {
            if (height > previewSize.getHeight()) {
                float hScale = (float) height / previewSize.getHeight();
                float wScale = (float) width / previewSize.getWidth();
                height = (int) (previewSize.getHeight() * hScale);
                width = (int) (previewSize.getWidth() * wScale);
                BrisariaLogger.d(TAG, "hScale = " + hScale + "wScale = " + wScale);
            } else {
                height = previewSize.getHeight();
                width = previewSize.getWidth();
            }
            BrisariaLogger.d(TAG, "Set measured dimension to " + width + ", " + height);
        } else {
            BrisariaLogger.d(TAG, "onMeasure() does not have size of preview yet.");
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Rejecting null lets onMeasure and configureTransform rely on a set size.
     */
    public void setPreviewSize(Dimension size) {
        if (size == null) {
            throw new IllegalArgumentException("Size of preview can not be null");
        }
        this.previewSize = new Dimension(size);
        BrisariaLogger.d(TAG, "Set size of preview: " + size);
    }

    /**
     * Configures the {@link android.graphics.Matrix} transformation of this view for the given
     * preview size and screen rotation. {@link #setPreviewSize(Dimension)} must be called first.
     *
     * @param screenRotation The screen rotation, negative to reuse the last one
     */
    public void configureTransform(Object lock, Configuration configuration, Dimension size, int screenRotation) {
        if (this.previewSize == null) {
            throw new IllegalArgumentException("Size of preview has not been set, must call setPreviewSize() " +
                    "before calling this method.");
        }
        // A negative rotation reuses the stored one, so the transform can be rebuilt after a
        // resize without passing the rotation again.
        if (screenRotation >= 0) {
            this.screenRotation = screenRotation;
        } else {
            screenRotation = this.screenRotation;
        }
        synchronized (lock) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            BrisariaLogger.d(TAG, "size: " + viewWidth + ", " + viewHeight);
            matrix = new Matrix();
            matrix.reset();
            int previewRotation = configuration.getPreviewRotation(screenRotation);
            int originalWidth = size.getWidth();
            int originalHeight = size.getHeight();
            pivotX = viewWidth >>> 1;
            pivotY = viewHeight >>> 1;
            // For a 90 or 270 degree preview rotation width and height swap, so the texture is
            // first scaled by original height over view width and original width over view height
            // about the centre, then rotated about the centre.
            if (previewRotation == 90 || previewRotation == 270) {
                float textureScaleAdjustedX = (float) originalWidth / viewHeight;
                float textureScaleAdjustedY = (float) originalHeight / viewWidth;
                BrisariaLogger.d(TAG, "Texture rotated " + previewRotation
                        + " scale adjusted: " + textureScaleAdjustedY + ", " + textureScaleAdjustedX);
                matrix.setScale(textureScaleAdjustedY, textureScaleAdjustedX, pivotX, pivotY);
                matrix.postRotate(previewRotation, pivotX, pivotY);
            }

            // Scale to original size
            float newScale = Math.min(((float)(viewWidth - originalWidth)/originalWidth),
                    ((float)(viewHeight - originalHeight)/originalHeight));
            // Adding 1 turns the result into min(viewWidth/originalWidth,
            // viewHeight/originalHeight), the largest scale at which the frame still fits.
            // Example: view 1080x600 and size 1920x1080 give min(0.5625, 0.556) = 0.556, a preview
            // of about 1067x600 and translateX (1067 - 1080) / 2 = -6.
            newScale += 1; // convert to origin ratio
            matrix.postScale(newScale, newScale, pivotX, pivotY);
            int previewHeight = (int) (originalHeight* newScale);
            int previewWidth = (int) (originalWidth* newScale + 0.5f);
            // Only x is shifted, by half the difference between scaled and view width; y is not
            // translated.
            int translateX = (previewWidth - viewWidth)/2;
            matrix.postTranslate(translateX, 0f);
            setTransform(matrix);
            BrisariaLogger.d(TAG, "Set preview rotation to " + previewRotation + ", screenrotation: " + screenRotation
                    + ", preview size: " + size + " adjusted with scale " + newScale
                    + " result preview: " + previewWidth + ", " + previewHeight
                    + " translated " + translateX);
        }

        // Need to inform the view about new relative size
        measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
        // The measure call above passes bare mode constants whose size part is 0, so onMeasure
        // takes the preview size; requestLayout then lets the parent place the view at that size.
        requestLayout();
    }
}

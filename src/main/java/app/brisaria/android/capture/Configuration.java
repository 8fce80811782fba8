/*
 * Holds per-device capture configuration and picks output, thumbnail and preview sizes from lists
 * that a subclass supplies through the abstract size and capability methods. The subclass gathers
 * supported focus and AWB modes through addSupportedFocusMode and addSupportedAWBMode. The mode
 * setters reject any mode outside those lists before storing it in a ConfigPreferences object,
 * which is what toJson and readFromJson exchange and what createCaptureSettings copies into a new
 * CaptureSettings. Each choose method both returns its pick and stores it in a field that the
 * matching getter later returns.
 */
package app.brisaria.android.capture;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.capture.CaptureSettings.AFMode;
import app.brisaria.android.capture.CaptureSettings.AWBMode;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class: Configuration
 * Base configuration / Capture settings
 */
public abstract class Configuration {

    /**
     * Minimum megapixel ratio between the best size matching the wanted aspect and the best size
     * of any aspect under the threshold; below it, chooseOutputDimension takes the larger,
     * non-matching size.
     */
    public static final float OUTPUT_SIZE_ASPECT_THRESHOLD = 0.7f;
    private static final String TAG = Configuration.class.getCanonicalName();
    /**
     * Tolerances on the absolute difference of width/height aspects: the thumbnail search tries
     * 0.09 first and 0.15 only when the first pass ends on a zero-height size.
     */
    public static final float DEFAULT_THUMBNAIL_RATIO_DIFF = 0.09f;
    public static final float LARGE_THUMBNAIL_RATIO_DIFF = 0.15f;
    public static final float FOUR_BY_THREE = 4f/3;
    public static final float DEFAULT_PREVIEW_RATIO_DIFF = 0.09f;
    public static final float DEFAULT_OUTPUT_RATIO_DIFF = 0.5f;
    public static final int MAX_THUMBNAIL_WIDTH = 480;
    public static final int MAX_THUMBNAIL_HEIGHT = 290;
    public static final byte DEFAULT_JPEG_QUALITY = 90;
    public static final byte DEFAULT_THUMBNAIL_QUALITY = 80;

    /**
     * Starts as 0x0 so getThumbnailDimension returns a zero size rather than null before a
     * thumbnail is chosen; 0x0 is the same value disableThumbnail and the height cap use for no
     * thumbnail.
     */
    protected Dimension thumbnailDimension = new Dimension(0, 0);
    protected FocusCalibration focusCalibration;
    protected Dimension previewDimension;
    protected Byte thumbnailQuality = DEFAULT_THUMBNAIL_QUALITY;
    protected Byte jpegQuality = DEFAULT_JPEG_QUALITY;

    private Dimension outputDimension;
    private File baseBrisariaDirectory;
    /**
     * One shared formatter instance is handed out by getCaptureDateFormat, with underscores
     * between fields down to milliseconds.
     */
    private SimpleDateFormat captureDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
    private boolean shutterSound = false;
    private int pictureRotation;
    private Integer offset = 0;
    /**
     * Filled only through addSupportedFocusMode and addSupportedAWBMode, and setFocusMode and
     * setAWBMode check against these lists, so a subclass must add its modes before any mode is
     * set.
     */
    private List<AFMode> focusModes = new ArrayList<>();
    private List<AWBMode> awbModes = new ArrayList<>();
    /**
     * The current focus and AWB modes live here rather than in fields, because this object is what
     * toJson writes and readFromJson replaces.
     */
    private ConfigPreferences preferences = new ConfigPreferences();
    protected static final String PREFERENCE_CONFIGURATION = "configuration";
    protected static final String FOCUSMODE = "focus_mode";

    /**
     * Set only through setPreviewSize and kept apart from previewDimension, which
     * choosePreviewDimension fills.
     */
    private Dimension previewSize;

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * Numeric codes map to constants through getFocusCalibration; each constant stores its own
     * code, so declaration order does not matter.
     */
    public enum FocusCalibration {
        APROXIMATE(1),
        CALIBRATED(2),
        UNCALIBRATED(0);

        private final int value;

        private FocusCalibration(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants: 2 gives CALIBRATED, while a code no constant carries,
         * such as 3, gives null, so callers must handle null.
         */
        public static FocusCalibration getFocusCalibration(int value) {
            for (FocusCalibration calib : FocusCalibration.values()) {
                if(value == calib.value) {
                    return calib;
                }
            }
            return null;
        }
    }

    public enum Capabillities {
        MANUAL_SENSOR
    }

    /**
     * Get supported focus modes
     * @return List of supported focus modes
     */
    public List<AFMode> getSupportedFocusModes() {
        // Returns the live list, not a copy, so a caller's changes alter what setFocusMode
        // accepts.
        return focusModes;
    }

    /**
     * Get supported awb modes
     * @return List of supported awb modes
     */
    public List<AWBMode> getSupportedAWBModes() {
        return awbModes;
    }

    /**
     * Get current focus mode
     * @return Current focus mode
     */
    public AFMode getFocusMode() {
        return preferences.getFocusMode();
    }

    /**
     * Set current focus mode
     */
    public void setFocusMode(AFMode focusMode) {
        // Checks the list as stored, where FIXED may already have been replaced by
        // FIXED_NOT_MANUAL, so on a device without a manual sensor passing FIXED throws.
        if (focusModes.contains(focusMode)) {
            preferences.setFocusMode(focusMode);
        } else {
            throw new IllegalArgumentException("Focus mode not supported: " + focusMode);
        }
    }

    /**
     * Get current awb mode
     */
    public AWBMode getAWBMode() {
        return preferences.getAWBMode();
    }

    /**
     * Set current awb mode
     */
    public void setAWBMode(AWBMode awbMode) {
        if (awbModes.contains(awbMode)) {
            preferences.setAWBMode(awbMode);
        } else {
            throw new IllegalArgumentException("AWB mode not supported: " + awbMode);
        }
    }

    /**
     * Add supported focus mode
     */
    protected void addSupportedFocusMode(AFMode supportedMode) {
        // Null is ignored rather than added to the list.
        if (supportedMode == null) {
            return;
        }

        // This calls the abstract isSupported, so the subclass must be able to answer it by the
        // time it adds modes.
        if (supportedMode == AFMode.FIXED && !isSupported(Capabillities.MANUAL_SENSOR)) {
            supportedMode = AFMode.FIXED_NOT_MANUAL;
        }
        // There is no duplicate check, so adding the same mode twice stores it twice.
        focusModes.add(supportedMode);
    }

    /**
     * Add supported awb mode
     */
    protected void addSupportedAWBMode(AWBMode supportedAWB) {
        if (supportedAWB == null) {
            return;
        }
        awbModes.add(supportedAWB);
    }

    /**
     * Check if capability supported (e.g. manual sensor)
     */
    public abstract boolean isSupported(Capabillities capabillity);

    /**
     * Return list of devices thumbnail sizes
     */
    public abstract ArrayList<Dimension> getThumbnailSizes();

    /**
     * Return thumbnail size list with sizes in ascending order
     */
    public ArrayList<Dimension> getThumbnailSizesAscending() {
        // Sorts by pixel area through Dimension.sortAscending, which builds a new list and leaves
        // the subclass list in its own order.
        return Dimension.sortAscending(getThumbnailSizes());
    }

    /**
     * Get picture sizes supported by device
     */
    public abstract ArrayList<Dimension> getOutputSizes(int cameraId);

    /**
     * Get preview sizes supported by camera
     */
    public abstract ArrayList<Dimension> getPreviewSizes();

    /**
     * Calculate rotation difference between the sensor and the device
     */
    public abstract int getSensorToDeviceRotation(int cameraId, int deviceRotation);

    /**
     * Get the preview rotation
     */
    public abstract int getPreviewRotation(int cameraId);

    /**
     * Choose thumbnail size from list supported by device
     */
    public Dimension chooseThumbnailDimension(Dimension outputSize, float ratioDiff) {
        // Walks the thumbnail sizes from the smallest area and stops at the first whose aspect
        // differs from the output's by less than ratioDiff. For a 4000x3000 output (aspect 1.333),
        // 256x144 (1.778, diff 0.444) is skipped and 320x240 (1.333, diff 0) is taken.
        Dimension chosen = null;
        BrisariaLogger.d(TAG, "Choosing thumbnail with diff: "+ratioDiff + ", for output: "+outputSize);
        List<Dimension> thumbnailSizes = getThumbnailSizesAscending();
        for (int i = 0; chosen == null && i < thumbnailSizes.size(); i++) {
            Dimension size = thumbnailSizes.get(i);
            if(size.isSameAspect(outputSize, ratioDiff)) {
                chosen = size;
                continue;
            }
            BrisariaLogger.d(TAG, "Discarded thumbnail with size " + size + ", not within aspec " + outputSize.getAspect());
        }
        // Fallback when nothing matched is the smallest entry by area; get(0) requires at least
        // one thumbnail size.
        if(chosen == null) chosen = thumbnailSizes.get(0);
        thumbnailDimension = chosen;
        return chosen;
    }

    /**
     * Choose thumbnail with default ratio
     */
    public Dimension chooseThumbnailDimension(Dimension outputSize) {
        // A zero height can only come from the fallback in the other overload, because a
        // zero-height size has an aspect of infinity or NaN and never passes the under-tolerance
        // test. The second pass widens the tolerance to 0.15.
        Dimension chosen = chooseThumbnailDimension(outputSize, DEFAULT_THUMBNAIL_RATIO_DIFF);
        if(chosen.getHeight() == 0) {
            chosen = chooseThumbnailDimension(outputSize, LARGE_THUMBNAIL_RATIO_DIFF);
        }
        // A match taller than 290 is replaced by 0x0, meaning no thumbnail.
        if(chosen.getHeight() > MAX_THUMBNAIL_HEIGHT) {
            BrisariaLogger.d(TAG, "Thumbnail too large - skip");
            chosen = new Dimension(0,0);
        }
        // Reassigned because the inner call already stored its own pick, which the height cap may
        // have replaced.
        thumbnailDimension = chosen;
        BrisariaLogger.d(TAG, "Chosen thumbnailsize: " + thumbnailDimension);
        return thumbnailDimension;
    }

    /**
     * A negative threshold picks the largest output size of any aspect. Otherwise it takes the
     * largest size at or under the megapixel threshold whose aspect is within tolerance, and
     * weighs it against the largest size under the threshold of any aspect. It returns null,
     * leaving outputDimension unchanged, when no size meets both limits.
     */
    public Dimension chooseOutputDimension(int cameraId, float outputSizeThreshold, float aspect, float tolerance) {
        if(outputSizeThreshold < 0f) {
            BrisariaLogger.d(TAG, "Choosing highest resolution picture.");
            outputDimension = getLastDimension(getOutputSizesAscending(cameraId));
        } else {
            Dimension withinSpecs = getLastDimension(getOutputSizesAscending(cameraId, outputSizeThreshold, aspect, tolerance));
            if(withinSpecs == null) {
                return null;
            }
            Dimension notPreferred = getLastDimension(getOutputSizesAscending(cameraId, outputSizeThreshold));
            if(withinSpecs == null) {
                withinSpecs = getOutputSizesAscending(cameraId).get(0);
                BrisariaLogger.d(TAG, "Could not find any matching outputsize, selecting first in list: " + withinSpecs);
            }
            // With threshold 13: if the best aspect match is 2592x1944 (5.04 MP) and the best
            // overall is 4160x2340 (9.73 MP), 5.04/9.73 = 0.52 is below 0.7, so 4160x2340 wins. A
            // 3264x2448 match (7.99 MP) gives 0.82 and keeps the match.
            if(getMPix(withinSpecs)/getMPix(notPreferred) < OUTPUT_SIZE_ASPECT_THRESHOLD) {
                BrisariaLogger.d(TAG, "Skipping size " + withinSpecs + ", in favor for: " + notPreferred);
                outputDimension = notPreferred;
            } else {
                outputDimension = withinSpecs;
            }
        }
        BrisariaLogger.d(TAG, "Chosen output dimension: " + outputDimension + " with aspect " + outputDimension.getAspect());
        return outputDimension;
    }

    /**
     * The lists passed here are sorted by ascending area, so the last element is the largest; a
     * null or empty list gives null.
     */
    private Dimension getLastDimension(List<Dimension> list) {
        if(list != null && list.size() > 0) return list.get(list.size()-1);
        return null;
    }

    /**
     * Choose preview size from list supported by device
     */
    public Dimension choosePreviewDimension(Dimension viewSize, Dimension outputSize) {
        // Splits preview sizes into four groups: aspect matches (within 0.09 of the output) that
        // fit inside the view, aspect matches larger than the view, non-matches no wider than the
        // view, and non-matches wider than it. It tries them in order: the largest fitting match,
        // then the largest fitting non-match, then the smallest oversized match, then the smallest
        // oversized non-match.
        BrisariaLogger.d(TAG, "Choosing preview dimension for viewsize: " + viewSize + " (with aspect " + viewSize.getAspect() + ")");
        ArrayList<Dimension> previewSizes = Dimension.sortAscending(getPreviewSizes());
        List<Dimension> greaterMatchingAspect = new ArrayList<>();
        List<Dimension> smallerOrEqualMatchingAspect = new ArrayList<>();
        List<Dimension> smallerOrEqual = new ArrayList<>();
        List<Dimension> other = new ArrayList<>();

        for (Dimension dimension : previewSizes) {
            // Sizes above 1920x1080 only count as not matching the aspect
            if(dimension.getWidth() <= 1920 && dimension.getHeight() <= 1080
                    && dimension.isSameAspect(outputSize, DEFAULT_PREVIEW_RATIO_DIFF)) {
                if(dimension.getWidth() <= viewSize.getWidth() && dimension.getHeight() <= viewSize.getHeight()){
                    BrisariaLogger.d(TAG, "Smaller or equal: " + dimension);
                    smallerOrEqualMatchingAspect.add(dimension);
                } else {
                    greaterMatchingAspect.add(dimension);
                    BrisariaLogger.d(TAG, "Greater: " + dimension);
                }
            } else {
                // Non-matching sizes are split by width alone, so with a 1920x1080 view a
                // 1920x1440 size still counts as smaller or equal.
                if(dimension.getWidth() > viewSize.getWidth()) {
                    BrisariaLogger.d(TAG, "Greater no aspect match: " + dimension);
                    other.add(dimension);
                } else {
                    BrisariaLogger.d(TAG, "Smaller or equal no aspect match: " + dimension);
                    smallerOrEqual.add(dimension);
                }
            }

        }
        if (smallerOrEqualMatchingAspect.size() > 0) {
            // A new Dimension serves only as an area comparator; compare ignores its own width and
            // height.
            previewDimension = Collections.max(smallerOrEqualMatchingAspect, new Dimension());
        } else if (smallerOrEqual.size() > 0) {
            BrisariaLogger.d(TAG, "No smaller or equal with matching aspect, choosing smaller or equal regardless of aspect " + viewSize);
            previewDimension = Collections.max(smallerOrEqual, new Dimension());
        } else if(greaterMatchingAspect.size() > 0){
            BrisariaLogger.d(TAG, "No smaller or equal regardless of aspect, choosing greater with matching aspect " + viewSize);
            // viewSize is passed only as the comparator, so this picks the smallest area, not the
            // size closest to the view.
            previewDimension = Collections.min(greaterMatchingAspect, viewSize);
        } else {
            BrisariaLogger.d(TAG, "Last resort - choosing greater regardless of aspect " + viewSize);
            // Reached when all other groups are empty; with no preview sizes at all this list is
            // empty too, and Collections.min throws NoSuchElementException.
            previewDimension = Collections.min(other, viewSize);
        }
        BrisariaLogger.d(TAG, "Chosen preview size: " + previewDimension);
        return previewDimension;
    }

    private float getMPix(Dimension dimension) {
        // The cast to float happens before multiplying, so large sizes do not overflow int;
        // 4000x3000 gives 12.0.
        return (float) dimension.getWidth() * dimension.getHeight() / 1000000f;
    }

    /**
     * Get format used to format capture date.
     */
    public SimpleDateFormat getCaptureDateFormat() {
        return captureDateFormat;
    }

    /**
     * Return list of output sizes sorted in ascending order
     */
    public List<Dimension> getOutputSizesAscending(int cameraId) {
        return Dimension.sortAscending(getOutputSizes(cameraId));
    }

    /**
     * Keeps sizes at or under threshold megapixels whose aspect is within tolerance, both limits
     * inclusive, in ascending area order. For aspect 4/3 and tolerance 0.01, 1920x1080 (1.778) is
     * dropped.
     */
    public List<Dimension> getOutputSizesAscending(int cameraId, float threshold, float aspect, float tolerance) {
        List<Dimension> sizes = Dimension.sortAscending(getOutputSizes(cameraId));
        List<Dimension> resolutions = new ArrayList<>();
        for (Dimension dimension : sizes) {
            if(getMPix(dimension) <= threshold && dimension.isWithinAspect(aspect, tolerance)) {
                BrisariaLogger.d(TAG, "Adding outputsize " + dimension + " with aspect " + dimension.getAspect() + ", size " +getMPix(dimension));
                resolutions.add(dimension);
            } else {
                BrisariaLogger.d(TAG, "Skipping outputsize " + dimension + " outside range: " + threshold +", " + aspect+ ", " + tolerance);
            }
        }
        return resolutions;
    }
    /**
     * Return list of output sizes sorted in ascending order, without dimensions larger than outputSizeThreshold
     */
    public List<Dimension> getOutputSizesAscending(int cameraId, float outputSizeThreshold) {
        // The same megapixel filter without the aspect test, so sizes of any aspect pass.
        List<Dimension> sizes = Dimension.sortAscending(getOutputSizes(cameraId));
        List<Dimension> resolutions = new ArrayList<>();
        for (Dimension dimension : sizes) {
            if(getMPix(dimension) <= outputSizeThreshold) {
                resolutions.add(dimension);
            } else {
                BrisariaLogger.d(TAG, "Skipping outputsize " + dimension + " above " + outputSizeThreshold + " mpix");
            }
        }
        return resolutions;
    }

    /**
     * Create capture settings object from current configuration
     */
    public CaptureSettings createCaptureSettings() {
        // Builds a new object on each call from the stored preferences, with focus distance always
        // reset to 0.
        CaptureSettings captureSettings = new CaptureSettings();
        captureSettings.setAFMode(preferences.getFocusMode());
        captureSettings.setAWBMode(preferences.getAWBMode());
        captureSettings.setFocusDistance(0f);

        return captureSettings;
    }

    /**
     * Write preferences to json
     */
    public String toJson() {
        // Only the preferences object is serialized; sizes, rotation, qualities and the other
        // fields are not part of the JSON.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(preferences);
    }

    /**
     * Read configuration parameters from json
     */
    public void readFromJson(String json) {
        Gson gson = new GsonBuilder().create();

        // Replaces the preferences object wholesale; modes read this way are not checked against
        // the supported lists the way the setters check them.
        preferences = gson.fromJson(json, ConfigPreferences.class);
    }

    public File getStorageDirectory() {
        return baseBrisariaDirectory;
    }

    public void setStorageDirectory(File baseBrisariaDirectory) {
        this.baseBrisariaDirectory = baseBrisariaDirectory;
    }

    public Dimension getOutputDimension() {
        return outputDimension;
    }

    public void setOutputDimension(Dimension outputDimension) {
        this.outputDimension = outputDimension;
    }

    public Dimension getThumbnailDimension() {
        return thumbnailDimension;
    }

    public int getPictureRotation() {
        BrisariaLogger.d(TAG, String.format("getPictureRotation %s, %s", this, pictureRotation));
        return pictureRotation;
    }

    public void setPictureRotation(int pictureRotation) {
        BrisariaLogger.d(TAG, String.format("setPictureRotation to: %s, %s", pictureRotation, this));
        this.pictureRotation = pictureRotation;
    }

    /**
     * chooseThumbnailDimension stores the list entry itself, so zeroing in place also changes that
     * entry and any other holder of the same reference.
     */
    public void disableThumbnail() {
        if(thumbnailDimension != null) {
            thumbnailDimension.setWidth(0);
            thumbnailDimension.setHeight(0);
        } else {
            thumbnailDimension = new Dimension(0, 0);
        }
    }

    public Byte getThumbnailQuality() {
        return thumbnailQuality;
    }

    public void setThumbnailQuality(Byte thumbnailQuality) {
        this.thumbnailQuality = thumbnailQuality;
    }

    public Byte getJpegQuality() {
        return jpegQuality;
    }

    /**
     * After this, methods that read the focus mode list or the preferences can no longer be used
     * on this instance.
     */
    public void destroy() {
        focusModes = null;
        preferences = null;
    }

    public FocusCalibration getFocusCalibration() {
        return focusCalibration;
    }

    public void setPreviewSize(int width, int height) {
        this.previewSize = new Dimension(width, height);
    }

    public Dimension getPreviewSize() {
        return previewSize;
    }

    public boolean isShutterSound() {
        return shutterSound;
    }

    public void setShutterSound(boolean shutterSound) {
        this.shutterSound = shutterSound;
    }
}

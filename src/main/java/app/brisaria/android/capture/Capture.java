/*
 * Holds one image capture through its lifecycle: the device and settings it was triggered with,
 * creation time, payload, target file, capture properties, a state that starts at TRIGGERED, and a
 * saved flag. setProperties must be called before createFile, which builds the JPEG name from the
 * properties' capture time and storage directory.
 */
package app.brisaria.android.capture;

import java.io.File;
import java.text.SimpleDateFormat;

public class Capture {
    /**
     * The trailing Z appends the zone offset, such as +0100, which the EXIF pattern below leaves
     * out.
     */
    public static String captureDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS_Z";
    public static String captureEXIFDateFormatString = "yyyy_MM_dd_HH_mm_ss_SSS";

    String id;
    private final long createdAt;
    private final CaptureDevice device;
    private Object data;
    private File file;
    private CaptureProperties properties;
    private CaptureState state = CaptureState.TRIGGERED;
    private boolean saved = false;
    private CaptureSettings settings;

    /**
     * Same pattern as captureEXIFDateFormatString, kept as one shared static instance.
     */
    public static SimpleDateFormat legacyCaptureDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");

    public Capture(CaptureSettings settings, CaptureDevice device) {
        this.settings = settings;
        // Epoch milliseconds at construction; this is separate from the properties' time of
        // capture, which names the file.
        this.createdAt = System.currentTimeMillis();
        this.device = device;
    }

    /**
     * Builds only the File object and does not touch the disk; throws NullPointerException if
     * properties are unset. Each call formats with a new SimpleDateFormat in the default locale
     * and time zone.
     */
    public File createFile() {
        file = new File(properties.getStorageDirectory(),
                new SimpleDateFormat(captureDateFormatString).format(properties.getTimeOfCapture()) + ".jpg");
        return file;
    }

    public File getFile() {
        return file;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public CaptureDevice getDevice() {
        return device;
    }

    public CaptureProperties getProperties() {
        return properties;
    }

    public void setProperties(CaptureProperties properties) {
        this.properties = properties;
    }

    public CaptureSettings getSettings() {
        return settings;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public CaptureState getState() {
        return state;
    }

    public void setState(CaptureState state) {
        this.state = state;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}

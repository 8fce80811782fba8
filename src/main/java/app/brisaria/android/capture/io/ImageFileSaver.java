package app.brisaria.android.capture.io;

import android.graphics.ImageFormat;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.exif.ExifUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Saves one JPEG Image taken from an ImageReader. Any other format makes run() throw
 * IllegalArgumentException.
 */
public class ImageFileSaver extends FileSaver {

    private static final String TAG = ImageFileSaver.class.getCanonicalName();
    /**
     * The image to save.
     */
    private final Image image;

    /**
     * The reference counted image reader.
     */
    private final RefCountedAutoCloseable<ImageReader> imageReader;

    /**
     * capture must not be null, because its id and location are read here.
     */
    public ImageFileSaver(Capture capture,
                          Image image,
                          File file,
                          RefCountedAutoCloseable<ImageReader> imageReader,
                          Set<CaptureDevice.CaptureListener> listeners) {
        super(capture, file, listeners);
        BrisariaLogger.d(TAG, String.format("new ImageFileSaver %s, image=%s, file=%s, loc=%s", capture.getId(), image, file,capture.getProperties().getLocation()));
        this.image = image;
        this.imageReader = imageReader;
    }

    /**
     * The image is closed in finally whether or not the save succeeds. A save failure is logged
     * and reported to the listeners, not rethrown. imageReader.close() is reached only after the
     * JPEG branch completes, so the throw for another format never reaches it.
     */
    @Override
    public void run() {

        Capture capture = getCapture();

        BrisariaLogger.d(TAG, String.format("Saving capture id: %s, started %s ms after capture trigger, to %s", capture.getId(), System.currentTimeMillis() - capture.getCreatedAt(), getFile().getAbsolutePath()));

        int format = image.getFormat();

        switch (format) {
            case ImageFormat.JPEG: {
                try {
                    // A JPEG arrives in a single plane. The array is sized to the buffer's
                    // remaining bytes, so get() fills it exactly.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    try {
                        saveData(data);
                    } catch (Exception e) {
                        BrisariaLogger.e(TAG, "couldn't save " + image, e);
                        callOnSaveFailed(capture, e);
                    }
                } finally {
                    image.close();
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid image format: " + format);
            }
        }
        imageReader.close();
        BrisariaLogger.d(TAG, "Saved capture id: " + capture.getId());
    }

    /**
     * The bytes are already copied into data, so the image can be closed before writing. run()
     * closes it again in its finally block. Location tags are written after the base class has
     * written the file, and listeners are notified last. A capture without a location gets no GPS
     * tags.
     */
    @Override
    protected void saveData(byte[] data) throws IOException {
        image.close();

        BrisariaLogger.d(TAG, String.format("saveData %s", data.length));
        super.saveData(data);

        Location location = getCapture().getProperties().getLocation();

        if(location != null){
            ExifUtils.updateEXIFLocationTagsForImageUsingSanselan(location, null, getCapture().getFile());
        }
        callOnImageSaved(getCapture());
    }
}

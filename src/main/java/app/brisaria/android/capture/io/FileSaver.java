/*
 * Base Runnable that writes one capture's bytes to a file and reports the result to a shared set
 * of capture listeners. A subclass's run() supplies the bytes through saveData, which writes them
 * over the file. The subclass then calls callOnImageSaved after any further edits to the file, or
 * callOnSaveFailed when writing throws. The capture may be null; logging then names the file
 * instead of the capture id. Listeners are called on whatever thread runs the saver, in the set's
 * iteration order.
 */
package app.brisaria.android.capture.io;

import android.media.ExifInterface;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.exif.ExifUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class FileSaver implements Runnable {

    private final static String TAG = FileSaver.class.getCanonicalName();

    private final File file;

    private final Capture capture;

    /**
     * The caller's set is stored as given, so later changes to it affect who is notified; null
     * entries are skipped.
     */
    private final Set<CaptureDevice.CaptureListener> listeners;

    public FileSaver(Capture capture, File file, Set<CaptureDevice.CaptureListener> listeners) {
        this.file = file;
        this.capture = capture;
        this.listeners = listeners;
        if(capture != null){
            BrisariaLogger.d(TAG, "Created FileSaver for capture id: " + capture.getId());
        }else {
            BrisariaLogger.d(TAG, "Created FileSaver for file: " + file);
        }
    }

    /**
     * Overwrites the file with data. The stream is closed in finally even if the write throws. An
     * IOException reaches the caller, and onSaveFailed is not called here. The subclass notifies
     * listeners (callOnImageSaved) once the file is complete, EXIF included.
     */
    protected void saveData(byte[] data) throws IOException {
        BrisariaLogger.d(TAG, String.format("saveData %s, file %s", data.length, file.getAbsolutePath()));
        // Declared outside the try so finally can reach it; it stays null if the FileOutputStream
        // constructor throws, and closeOutput tolerates that.
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            output.write(data);
            if(capture != null){
                // Elapsed time is now minus the capture's creation time; for example, created at
                // 1000 and saved at 1450 gives 450 ms.
                BrisariaLogger.d(TAG, "Saved image " + file + ", total ms from trigger:" + (System.currentTimeMillis() - capture.getCreatedAt()));
            }else {
                BrisariaLogger.d(TAG, "Saved image " + file);
            }
        } finally {
            closeOutput(output);
        }
    }

    /**
     * The EXIF creation date is read only for logging, and so is the orientation. Listeners
     * receive the capture argument, not the field.
     */
    protected void callOnImageSaved(Capture capture) {
        Date date = ExifUtils.getDateCreatedFor(getFile());
        long timeMillis = date.getTime();
        BrisariaLogger.d(TAG, String.format("Image time: %s, , zone: %s, UTC: %s", new DateTime(timeMillis), new DateTime(timeMillis).getZone(), new DateTime(timeMillis, DateTimeZone.UTC)));
        if(capture != null){
            try {
                // Orientation is read from capture.getFile(), which need not be the file this
                // saver wrote; a read failure is printed and notification still goes ahead.
                String absolutePath = capture.getFile().getAbsolutePath();
                ExifInterface exifInterface = new ExifInterface(absolutePath);
                // Returns the default 0 when the file has no orientation tag.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                BrisariaLogger.d(TAG, String.format("image orientation = %s for file %s", orientation, absolutePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (CaptureDevice.CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onImageSaved(capture);
            }
        }
    }

    protected void callOnSaveFailed(Capture capture, Exception exception) {
        for (CaptureDevice.CaptureListener listener : listeners) {
            if (listener != null) {
                listener.onSaveFailed(capture, exception);
            }
        }
    }

    public Capture getCapture() {
        return capture;
    }

    public File getFile() {
        return file;
    }

    /**
     * Close failures are printed, not thrown, so an error from close never replaces an exception
     * already leaving saveData's try block.
     */
    protected static void closeOutput(OutputStream outputStream) {
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

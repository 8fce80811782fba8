/*
 * Writes one captured JPEG byte array to the capture's file on a pool thread and then, if the
 * capture carries a location, adds GPS EXIF tags to that file. The result goes to the listeners
 * through the FileSaver base: a success call after both steps, or a failure call with the
 * exception. CameraCaptureDevice builds one per picture and queues it on its write executor.
 */
package app.brisaria.android.camera.legacy;

import android.content.Context;
import android.location.Location;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.io.FileSaver;
import app.brisaria.android.exif.ExifUtils;

import java.io.File;
import java.util.Set;

public class ByteImageFileSaver extends FileSaver {
	private static final String TAG = ByteImageFileSaver.class.getCanonicalName();
	private byte[] bytes;
	private final Integer offset;

	public ByteImageFileSaver(Capture capture, byte[] bytes, File file, Context context, Set<CaptureDevice.CaptureListener> listeners, Integer offset) {
		super(capture, file, listeners);
		this.bytes = bytes;
		this.offset = offset;
	}

	@Override
	public void run() {
		Capture c = getCapture();
		BrisariaLogger.d(TAG, "Saving capture id: " + c.getId() + ", started "
				+ (System.currentTimeMillis() - c.getCreatedAt()) + " ms after capture trigger");

		try {
			saveData(bytes);
			// The location is read after the bytes are written, because the EXIF update rewrites
			// the file on disk.
			Location location = getCapture().getProperties().getLocation();
			if (location != null) {
				ExifUtils.updateEXIFLocationTagsForImageUsingSanselan(location, null, getCapture().getFile());
			}
			callOnImageSaved(c);
		} catch (Exception e) {
			// Failures in saving or tagging are printed and reported to the listeners, so the pool
			// thread ends normally.
			e.printStackTrace();
			callOnSaveFailed(c, e);
		}

	}
}

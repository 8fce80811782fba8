/*
 * Stateless static helpers used when setting up a Camera2 camera. Some query a CameraManager per
 * id to select a camera or test its hardware level, propagating CameraAccessException; others do
 * pure arithmetic on sizes and rotations, such as picking an output Size for an aspect ratio and
 * bounds.
 */
package app.brisaria.android.camera2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.camera.utils.CompareSizesByArea;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera2 related Utility functions.
 */
public class Camera2Utils {
    private static final String TAG = Camera2Utils.class.getCanonicalName();
    private static final double ASPECT_RATIO_TOLERANCE = 0.005;

    /**
     * Linear scan; a null array yields false instead of throwing.
     */
    public static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * displayRotation is added to or subtracted from the sensor orientation directly, so it must
     * be in degrees; naturalOrientation only appears in the log.
     */
    public static int sensorToDeviceRotation(int naturalOrientation, CameraCharacteristics c, int displayRotation) {
        int sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

        boolean currentFacing = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        int res = 0;
        if (currentFacing) {
            // Front lens: sensor 270 with display 0 gives (360 - 270) % 360 = 90; the outer modulo
            // turns a sum of 0 or 360 back into 0 instead of 360.
            res = (360 - ((sensorOrientation + displayRotation) % 360)) % 360;
        } else {
            // Other lenses: sensor 90 with display 270 gives (90 - 270 + 360) % 360 = 180; adding
            // 360 keeps the operand non-negative, as Java's % keeps the dividend's sign.
            res = (sensorOrientation - displayRotation + 360) % 360;
        }

        BrisariaLogger.d(TAG, String
                .format("naturalOrienation %s, rotation %s, screenOrientation %s, sensororientation: %s front lens %s",
                        naturalOrientation, res, displayRotation, sensorOrientation, currentFacing));

        return res;
    }

    /**
     * aspectRatio must hold width then height, width non-zero. Candidates must fit maxWidth by
     * maxHeight and match the ratio; the smallest covering width by height wins, else the largest
     * smaller one.
     */
    public static Size chooseOptimalSize(final Size[] choices, final int width, final int height, final int maxWidth, final int maxHeight, int[] aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<Size>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<Size>();
        int w = aspectRatio[0];
        int h = aspectRatio[1];

        for (Size option : choices) {
            // The ratio test uses integer arithmetic: with {4, 3}, 640x480 passes because 640*3/4
            // = 480, while 1920x1080 fails because 1920*3/4 = 1440.
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            // With no match the first choice is returned ignoring bounds and ratio; an empty array
            // throws ArrayIndexOutOfBoundsException.
            return choices[0];
        }

    }

    public static float[] createRatios(final Size[] choices) {
        int index = 0;
        float[] ratios = new float[choices.length];
        for (Size size : choices) {
            float ratio = ((float) size.getWidth() / (float) size.getHeight());
            ratios[index] = ratio;
            index++;
        }
        return ratios;
    }

    /**
     * Insertion sort on width only; heights are ignored, and equal widths end up in reverse input
     * order since each is inserted before the first at least as wide.
     */
    public static Size[] sortAscending(Size[] sizes) {
        ArrayList<Size> sorted = new ArrayList<>();
        for (Size size : sizes) {
            insertAscending(sorted, size);
        }
        Size[] result = sorted.toArray(new Size[sizes.length]);
        return result;
    }

    private static void insertAscending(ArrayList<Size> sorted, Size size) {
        // insert before the first element that is at least as wide
        for (int i = 0; i < sorted.size(); i++) {
            if (size.getWidth() <= sorted.get(i).getWidth()) {
                sorted.add(i, size);
                return;
            }
        }
        sorted.add(size);

    }

    /**
     * Compares width times height of each sensor pixel array; the strict comparison keeps the
     * earliest id on ties, and null is returned when ids is empty.
     */
    public static String getLargestPixelArray(CameraManager manager, String[] ids) throws CameraAccessException {
        int size = 0;
        String result = null;
        for (String id : ids) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Size pixelSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            if (pixelSize.getWidth() * pixelSize.getHeight() > size) {
                size = pixelSize.getWidth() * pixelSize.getHeight();
                result = id;
            }
        }
        return result;
    }

    public static String getBackFacingCamera(CameraManager manager, String[] ids) throws CameraAccessException {
        for (String id : ids) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }

        }
        return null;
    }

    public static boolean cameraSupportsCamera2Api(CameraManager manager, String id) throws CameraAccessException {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
        // check the hardware supports
        boolean hardwareSupportsCamera2Api = Camera2Utils.isHardwareLevelSupported(characteristics, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        BrisariaLogger.d(TAG, String.format("camera support level %s, hardware support level >= %s: %s", characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL), "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED", hardwareSupportsCamera2Api));
        return hardwareSupportsCamera2Api;
    }

    /**
     * LEGACY has the numeric value 2 although it offers the least, so a LEGACY device satisfies
     * only a LEGACY request. Other levels compare numerically: required LIMITED (0) on a FULL (1)
     * device gives true, on a LEGACY device false.
     */
    public static boolean isHardwareLevelSupported(CameraCharacteristics c, int requiredLevel) {
        int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // FULL = 1; LEGACY = 2;
        if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return requiredLevel == deviceLevel;
        }
        // deviceLevel is not LEGACY, can use numerical sort
        return requiredLevel <= deviceLevel;
    }


    /**
     * A new SimpleDateFormat per call avoids sharing a formatter that is not thread-safe;
     * Locale.US keeps the digits ASCII.
     */
    public static String generateTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US);
        return sdf.format(new Date());
    }

}

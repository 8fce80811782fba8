/*
 * Reports the sensor orientation of the device's back-facing camera through Camera2, falling back
 * to 90 when no such camera is found or the camera service can't be reached.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Utils {
    private static final String TAG = Camera2Utils.class.getName();

    /*
      Method to check how devices has set up hw orientation
     */
    public static int checkSensorOrientation(CameraActivity activity){
        CameraManager cManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

        // This default is kept when no camera reports LENS_FACING_BACK or when access fails; with
        // several back cameras, the last one listed wins.
        int orientation = 90;
        try {
            for (final String cameraId : cManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
                int cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING);

                if(cOrientation == CameraCharacteristics.LENS_FACING_BACK) {
                    orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    BrisariaLogger.d(TAG, String.format("Camera2 %s, Sensor orientation %s support level %s",
                            cameraId, orientation, characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)));
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return orientation;
    }
}

package app.brisaria.android.camera;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Callback of the repeating preview request; preview frames need no handling.
 */
public class PreviewListener extends CameraCaptureSession.CaptureCallback {
}

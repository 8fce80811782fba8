/*
 * Forwards each callback of a still capture, with its request, to the Camera2CaptureDevice given
 * at construction, so the device's own methods handle start, partial results, completion and
 * failure. The session argument is not passed on.
 */
package app.brisaria.android.camera2.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Hands the still capture callbacks of a session to the capture device.
 */
class BrisariaCaptureCallback extends CameraCaptureSession.CaptureCallback {

    private final Camera2CaptureDevice device;

    BrisariaCaptureCallback(Camera2CaptureDevice device) {
        this.device = device;
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        // Only the request and the sensor timestamp are passed on; the frame number is dropped.
        device.captureStarted(request, timestamp);
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        device.captureProgressed(request, partialResult);
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        device.captureCompleted(request, result);
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        device.captureFailed(request, failure);
    }
}

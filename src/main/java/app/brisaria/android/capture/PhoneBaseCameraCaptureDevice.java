package app.brisaria.android.capture;

import android.app.Activity;

import app.brisaria.android.camera2.PhoneStatus;

/**
 * Class: PhoneBaseCameraCaptureDevice
 * Base camera capture device class for phone with getStatus method
 */
public abstract class PhoneBaseCameraCaptureDevice extends BaseCameraCaptureDevice {

    private static String TAG = PhoneBaseCameraCaptureDevice.class.getCanonicalName();
    protected PhoneStatus phoneStatus;

    protected PhoneBaseCameraCaptureDevice(Activity activity, CaptureDevice.Implementation implementation) {
        super(activity, implementation);
    }

    /**
     * Refresh and return the phone status, if any
     */
    public PhoneStatus getPhoneStatus() {
        // getStatus is called only to refresh the object in place. Its result is discarded, and
        // null is returned when the device has no phone status.
        if (phoneStatus != null) {
            phoneStatus.getStatus();
        }
        return phoneStatus;
    }
}

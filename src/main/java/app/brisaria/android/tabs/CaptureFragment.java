/*
 * Tab that opens the camera screen. onCreateView inflates the capture layout and sets a flag, and
 * the next onResume clears that flag and calls launchCamera, so later resumes without a fresh view
 * do not open the camera again. The camera result goes to the hosting activity under its camera
 * request code.
 */
package app.brisaria.android.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.brisaria.R;
import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.android.capture.DeviceManager;

public class CaptureFragment extends BaseFragment {

    private static final String TAG = CaptureFragment.class.getCanonicalName();
    /**
     * Set only in onCreateView and cleared in onResume before launching, so coming back from the
     * camera screen does not reopen it.
     */
    private boolean startCamera = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BrisariaLogger.d(TAG, "onCreateView()");
        final TabbedMainActivity activity = (TabbedMainActivity)getActivity();
        startCamera = true;
        return inflater.inflate(R.layout.fragment_capture, container, false);
    }

    @Override
    public void onResume() {
        BrisariaLogger.d(TAG, "onResume()");
        super.onResume();
        if (startCamera) {
            startCamera = false;
            launchCamera();
        }
    }

    @Override
    public void onPause() {
        BrisariaLogger.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public String getTitle() {
        // The title and the app bar tag both come from the CAPTURE enum entry; the tag is its
        // constant name "CAPTURE".
        return NavBarFragments.CAPTURE.getTitle();
    }

    @Override
    public String getAppBarTag() {
        return NavBarFragments.CAPTURE.name();
    }

    /**
     * Takes the first key from the device map. next() throws NoSuchElementException if no device
     * is registered. Started like TabbedMainActivity.startCamera, so the result reaches it.
     */
    public void launchCamera() {

        Intent camera = new Intent(getContext(), CameraActivity.class);
        String deviceName = DeviceManager.getInstance().getDevices().keySet().iterator().next();
        camera.putExtra("device_name", deviceName);
        getActivity().startActivityForResult(camera, TabbedMainActivity.CAMERA_REQUEST_CODE);
    }

    @Override
    public void onButtonPressed(View clickedButton) {
        // Presses are only logged here.
        BrisariaLogger.d(TAG, "onButtonPressed() " + clickedButton);
    }
}

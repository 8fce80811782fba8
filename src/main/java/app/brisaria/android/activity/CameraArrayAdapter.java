/*
 * An adapter builds the camera drawer row. It highlights the capture-mode icon that matches the
 * saved preference and wires a toggle that switches the activity between forward and camera
 * direction modes. The four icon views are kept in fields taken from the last inflated row, so
 * setSelectedMode can move the highlight later. Setup happens only when a row is newly inflated; a
 * recycled convertView is returned unchanged.
 */
package app.brisaria.android.activity;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import app.brisaria.R;
import app.brisaria.android.capture.CaptureDevice;

import java.util.List;

/**
 * Adapter for the camera drawer row with capture mode and direction mode controls.
 */
public class CameraArrayAdapter extends ArrayAdapter<String> {
    /**
     * Kept as the concrete activity type because the row reads its compass and calls its
     * direction-mode switch methods.
     */
    private CameraActivity cameraActivity;

    /**
     * These fields refer to the views of the most recently inflated row; they stay null until
     * getView inflates one.
     */
    private ImageView camera_drawer_mode_walk_manual;
    private ImageView camera_drawer_mode_walk_auto;
    private ImageView camera_drawer_mode_ride;
    private ImageView camera_drawer_mode_pano;

    public CameraArrayAdapter(CameraActivity context, List<String> objects) {
        super(context, R.layout.camera_drawer_row, objects);
        this.cameraActivity = context;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A non-null convertView already carries its selection and toggle listener, so it skips
        // all setup below.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.camera_drawer_row, parent, false);

            camera_drawer_mode_walk_manual = (ImageView) rowView.findViewById(R.id.camera_drawer_mode_walk_manual);
            camera_drawer_mode_walk_auto = (ImageView) rowView.findViewById(R.id.camera_drawer_mode_walk_auto);
            camera_drawer_mode_ride = (ImageView) rowView.findViewById(R.id.camera_drawer_mode_ride);
            camera_drawer_mode_pano = (ImageView) rowView.findViewById(R.id.camera_drawer_mode_pano);


            // Reads the stored mode as an int, defaulting to WALKING_AUTO's value when none is
            // saved, and maps it back to a Mode through getMode.
            CaptureDevice.Mode captureMode = CaptureDevice.Mode.getMode(PreferenceManager.getDefaultSharedPreferences(cameraActivity).getInt("current_capture_mode", CaptureDevice.Mode.WALKING_AUTO.value));
            this.setModeSelected(captureMode);

            // setChecked is called before the listener is attached, so matching the toggle to the
            // current mode does not trigger a mode change.
            ToggleButton compassModeToggle = (ToggleButton) rowView.findViewById(R.id.camera_drawer_camera_forward);
            // direction mode 1 is the forward direction mode
            if (cameraActivity.getCompass().getDirectionMode() == 1) {
                compassModeToggle.setChecked(true);
            } else {
                compassModeToggle.setChecked(false);
            }
            compassModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                             @Override
                                                             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                 if (isChecked) {
                                                                     cameraActivity.changeToForwardDirectionMode();
                                                                 } else {
                                                                     cameraActivity.changeToCameraDirectionMode();
                                                                 }
                                                             }
                                                         }
            );
        }

        return rowView;
    }

    /**
     * Only ever sets an icon to selected and never clears one, so callers that change the mode
     * must clear the others first. DISTANCE has no icon of its own and lights the walk-auto icon.
     */
    private void setModeSelected(CaptureDevice.Mode captureMode) {
        switch (captureMode) {
            case WALKING_MANUAL:
                camera_drawer_mode_walk_manual.setSelected(true);
                break;
            case WALKING_AUTO:
                camera_drawer_mode_walk_auto.setSelected(true);
                break;
            case RIDING:
                camera_drawer_mode_ride.setSelected(true);
                break;
            case PANORAMA:
                camera_drawer_mode_pano.setSelected(true);
                break;
            case DISTANCE:
                camera_drawer_mode_walk_auto.setSelected(true);
                break;
        }
    }

    /**
     * The walk-manual field is tested on behalf of all four, since getView assigns them together.
     * Before any row is inflated the call does nothing. Otherwise every icon is cleared and then
     * only the one for the new mode is selected.
     */
    public void setSelectedMode(CaptureDevice.Mode captureMode) {
        // was the item in the stack inflated?
        if (camera_drawer_mode_walk_manual != null) {
            camera_drawer_mode_pano.setSelected(false);
            camera_drawer_mode_ride.setSelected(false);
            camera_drawer_mode_walk_auto.setSelected(false);
            camera_drawer_mode_walk_manual.setSelected(false);

            setModeSelected(captureMode);
        }
    }
}

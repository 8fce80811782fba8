/*
 * Screen for picking the direction offset of a named capture device, with a live preview from that
 * device. onCreate looks the device up by the device_name extra, onResume opens its camera into
 * the mini view, and onPause closes it, so the camera is held only while the screen is visible.
 * Arrow buttons set a fixed offset in degrees, and the switch chooses between a fixed offset and
 * the device compass (offset null). Every change goes through updateOffsetViews, which redraws the
 * buttons, preview arrow, switch and status labels.
 */
package app.brisaria.android.activity;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import app.brisaria.R;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.android.capture.Status;

import autovalue.shaded.com.google.common.common.collect.Lists;

import com.bumptech.glide.Glide;

public class CameraOffsetActivity extends FragmentActivity {
    private static final String TAG = CameraOffsetActivity.class.getCanonicalName();
    private CaptureDevice captureDevice;
    private SwitchCompat switchCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_offset);

        // The looked-up device is used by every later callback, so device_name must name a device
        // DeviceManager knows.
        final String deviceName = getIntent().getStringExtra("device_name");
        captureDevice = DeviceManager.getInstance().getDevice(deviceName);

        switchCompat = (SwitchCompat) findViewById(R.id.use_device_compass);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextureView textureView = (TextureView) findViewById(R.id.miniview);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        CaptureSettings captureSettings = captureDevice.getConfiguration().createCaptureSettings();
        // The low-res preference, whose default comes from a boolean string resource, picks the
        // smaller maximum pixel size cap of 1.2 over 20.0.
        if (prefs.getBoolean("pref_take_lowres_pics", Utils.parseStringResourceAsBoolean(getResources(), R.string.take_lowres_pics))) {
            captureSettings.setMaxPixelSize(1.2f);
        } else {
            captureSettings.setMaxPixelSize(20.0f);
        }
        captureDevice.openCamera(
                this,
                textureView,
                new CaptureDevice.StateListener() {
                    @Override
                    public void onStateChanged(CaptureDevice device, CaptureDevice.State state, int errorCode) {
                        // Once the device reports OPENED, preview rotation is set for rotation 0
                        // using the natural orientation that CameraActivity keeps.
                        if (state == CaptureDevice.State.OPENED) {
                            CameraActivity.updateDevicePreviewRotation(0, CameraActivity.naturalOrientation, captureDevice);
                        }
                    }
                },
                ImageFormat.JPEG,
                captureSettings
        );

        updateOffsetViews();

        ((TextView) findViewById(R.id.title_view)).setText(getString(R.string.offset_direction_dialog_title));
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    private void closeCamera() {
        this.captureDevice.close();
    }

    /**
     * Arrow buttons carry their angle as a string tag, so tag "90" sets offset 90; a view with no
     * tag sets null, which means the compass is used.
     */
    public void setOffset(View view) {
        if (view.getTag() != null) {
            captureDevice.getConfiguration().setOffset(Integer.parseInt((String) view.getTag()));
        } else {
            captureDevice.getConfiguration().setOffset(null);
        }
        updateOffsetViews();
    }

    private void updateOffsetViews() {
        // Disable on checked listener
        switchCompat.setOnCheckedChangeListener(null);

        // All callers here (onResume, click handlers, the switch listener) run on the UI thread,
        // so runOnUiThread runs this block at once. The listener is therefore still detached when
        // setChecked fires and causes no recursive update.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Status status = captureDevice.getStatus();
                final ImageView imageView = (ImageView) findViewById(R.id.miniview_arrow);
                Integer mOffset = captureDevice.getConfiguration().getOffset();

                // There are eight arrows 45 degrees apart, and the view ids arrow_<angle> and
                // drawables ic_arrow_<angle>_preview are looked up by name, so each angle needs
                // both resources. An offset not in this list leaves every button unselected and
                // the preview image unchanged.
                for (int arrow : Lists.newArrayList(0, 45, 90, 135, 180, 225, 270, 315)) {
                    final View btn = findViewById(getResources().getIdentifier("arrow_" + arrow, "id", getPackageName()));

                    if (mOffset != null && mOffset == arrow) {
                        btn.setPressed(true);
                        btn.setSelected(true);
                        Glide.with(CameraOffsetActivity.this)
                                .load(getResources().getIdentifier("ic_arrow_" + arrow + "_preview", "drawable", getPackageName()))
                                .into(imageView);

                    } else {
                        btn.setPressed(false);
                        btn.setSelected(false);
                    }
                }

                // A null offset means the compass is used: the switch is turned on and the compass
                // icon replaces the arrow preview.
                if (mOffset == null) {
                    switchCompat.setChecked(true);
                    Glide.with(CameraOffsetActivity.this)
                            .load(R.drawable.ic_compass)
                            .into(imageView);
                } else {
                    switchCompat.setChecked(false);
                }

                ((TextView) findViewById(R.id.status_battery_label)).setText(status.getBatteryLevel() + "%  " + status.getBatteryTemperature() + " °C");
                ((TextView) findViewById(R.id.status_storage_label)).setText(status.getRemainingStorageInGB() + getString(R.string.gigabytes));
                ((TextView) findViewById(R.id.camera_name)).setText(captureDevice.getName());

            }
        });

        // Enable on checked listener
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on clears the offset so the compass is followed; turning it
                // off starts from 0 degrees, which the redraw then marks as selected.
                if (isChecked) {
                    captureDevice.getConfiguration().setOffset(null);
                } else {
                    captureDevice.getConfiguration().setOffset(0);
                }
                updateOffsetViews();
            }
        });
    }

    /**
     * Close button handler: the camera is closed before finishing, and onPause also calls close as
     * the activity leaves.
     */
    public void finish(View view) {
        this.closeCamera();
        CameraOffsetActivity.this.finish();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }
}

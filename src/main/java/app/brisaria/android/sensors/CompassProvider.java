package app.brisaria.android.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.brisaria.android.activity.BrisariaLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines accelerometer and magnetometer readings into a heading in degrees and passes each new
 * value to the registered listeners.
 */
public class CompassProvider implements SensorEventListener {

    private static final String TAG = CompassProvider.class.getName();
    /**
     * Holds degrees (0, 90, 180 or 270), not a count of steps.
     */
    private int currentScreenOrientationIn90Steps = 0;
    private boolean sensorRegistered = false;
    private float[] mGravs = new float[3];
    private float[] mGeoMags = new float[3];
    private boolean inUpdateValue = false;
    private Float heading = 0f;
    private List<CompassListener> compassListeners = new ArrayList<>();
    private float[] mRotationM = new float[9];
    private boolean useMagneticFieldSensorCompass = true;
    private Context context;

    public CompassProvider(Context context) {
        this.context = context;
    }

    /**
     *
     * @param orientationIn90Steps 0, 90, 180 or 270.
     */
    public void setCurrentScreenOrientationIn90Steps(int orientationIn90Steps) {
        currentScreenOrientationIn90Steps = orientationIn90Steps;
    }

    /**
     * Register a compass listener.
     *
     * @param listener The listener to register
     */
    public void addCompassListener(CompassListener listener) {
        if (!compassListeners.contains(listener)) {
            compassListeners.add(listener);
        }
    }

    /**
     * Unregister a compass listener.
     *
     * @param listener The listener to unregister.
     */
    public void removeCompassListener(CompassListener listener) {
        compassListeners.remove(listener);
    }

    /**
     * (Un)registers any needed sensor listener dependent on the enable parameter.
     *
     * @param enable If true, all needed listeners are registered, otherwise they are unregistered
     */
    public synchronized void registerOrUnregisterCompassListener(boolean enable) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Acts only on a state change: enabling twice or disabling while off does nothing.
        // Disabling resets the heading to 0.
        if (sensorRegistered && !enable) {
            BrisariaLogger.d(TAG, "Disable sensor");
            sm.unregisterListener(this);
            sensorRegistered = false;
            heading = 0f;
        } else if (!sensorRegistered && enable) {
            BrisariaLogger.d(TAG, "Enable sensor");
            if (useMagneticFieldSensorCompass) {
                // check sensor availability
                boolean sensorAvail = true;
                // accelerometer
                Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorAvail = sensorAvail
                        && (s != null && sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI));
                if (!sensorAvail)
                    BrisariaLogger.d(TAG, "Sensor accelerometer could not be enabled");
                // and magnetometer
                s = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                sensorAvail = s != null && sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
                if (!sensorAvail)
                    BrisariaLogger.d(TAG, "Sensor magnetic field could not be enabled");
            } else {
                // check sensor availability
                boolean sensorAvail = true;
                // orientation sensor
                Sensor s = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                sensorAvail = sensorAvail
                        && (s != null && sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI));
                if (!sensorAvail)
                    BrisariaLogger.d(TAG, "Sensor orientation could not be enabled");
            }
            // Set even when no sensor could be registered, so a later enable call does not retry
            // until a disable has happened.
            sensorRegistered = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing to see here ...
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // guard with a boolean flag so that never two updates of the compass
        // value are run at the same time
        if (inUpdateValue)
            return;
        // The flag is checked outside the lock, so an event arriving while another is being
        // handled is dropped rather than queued.
        synchronized (this) {
            // Events delivered after unregistering are ignored.
            if (sensorRegistered == false)
                return;
            inUpdateValue = true;

            try {
                // update heading with new compass information
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mGravs, 0, 3);
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                        break;
                    default:
                        // Other sensor types return without notifying; the finally block still
                        // clears the flag.
                        return;
                }

                if (useMagneticFieldSensorCompass) {
                    // for magnetic field compass we use a matrix and grav
                    // sensors, calculate azimuth
                    if (mGravs == null || mGeoMags == null)
                        return;

                    // Until both sensors have reported, one vector is all zeros, getRotationMatrix
                    // returns false and no heading is published.
                    boolean success = SensorManager.getRotationMatrix(mRotationM, null, mGravs, mGeoMags);
                    if (!success)
                        return;

                    // getOrientation's azimuth is in radians from -π to π, so the heading ranges
                    // from -180 to 180 degrees.
                    heading = (float) Math.toDegrees(SensorManager.getOrientation(mRotationM, new float[3])[0]);
                }

                // notify the listeners
                updateCompassVal();
            } finally {
                // allow for another update run ...
                this.inUpdateValue = false;
            }
        }
    }

    private void updateCompassVal() {
        for (CompassListener compassListener : compassListeners) {
            // Listeners are called on the sensor callback thread while the lock is held.
            compassListener.updateCompassValue(heading);
        }
    }

    /**
     * Get the current heading from the compass (in degrees).
     *
     * @return The heading
     */
    public synchronized Float getHeading() {
        return heading;
    }

    /**
     * As the name says, it pauses any sensor update.
     */
    public void pauseAllUpdates() {
        registerOrUnregisterCompassListener(false);
    }

    public float getBackCameraHeading() {
        // With this tilt the camera is facing downwards, or upwards
        int tilt = (int) Math.round(Math.toDegrees(Math.acos(mRotationM[8])));
        Float originalHeading = getHeading();
        // Maps a -180..180 heading into 0..360; for example, -30 becomes 330. A heading of exactly
        // 0 becomes 360.
        float o = originalHeading > 0 ? originalHeading : 360 + originalHeading;
        // The rotation matrix seems to not continuously change the values but
        // rather mirror them on the x axis
        switch (currentScreenOrientationIn90Steps) {
            case 0:
                // Java's % keeps the sign of the dividend, so the -180..180 heading is shifted by a
                // further 360 to keep the result in 0..360. For example, -120 gives 330.
                return (originalHeading + 450) % 360;
            case 90:
                if (tilt > 90) {
                    return (originalHeading + 180) % 360;
                }
                return o;
            case 180:
                // This value is returned only when tilt is 90 or less.
                o = (originalHeading + 270) % 360;
                if (tilt > 90) {
                    return (originalHeading + 180) % 360;
                }
                return o;
            case 270:
                if (tilt < 90) {
                    return (originalHeading + 180) % 360;
                }
                return o;
            // Any other orientation value returns the heading mapped into 0..360.
            default://no orientation can be found
                return o;
        }
    }

    /**
     * Listener interface which needs to be implemented in order to register a CompassListener
     * at the CompassProvider to get compass direction information updates.
     */
    public interface CompassListener {
        /**
         * Called every time a new value is received from the compass.
         *
         * @param heading The direction in degrees
         */
        void updateCompassValue(float heading);
    }
}

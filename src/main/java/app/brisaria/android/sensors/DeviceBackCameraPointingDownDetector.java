/*
 * Watches the accelerometer and posts an orientation event on the default EventBus for every
 * reading, marking FACE_DOWN when the back camera points toward the ground. Nothing is posted
 * until a sensor is passed to registerAccelerometerSensorListener.
 */
package app.brisaria.android.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.brisaria.android.events.DeviceBackCameraOrientationEvent;

import org.greenrobot.eventbus.EventBus;

public class DeviceBackCameraPointingDownDetector {
    SensorManager sensorManager;
    private SensorEventListener accelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float zAxisAccY = sensorEvent.values[2];
            // Lying flat screen-up puts about 9.8 m/s² of gravity on z, so this fires; 7.5 is
            // roughly cos 40° of that, so tilts up to about 40° from flat still count.
            if (zAxisAccY >= 7.5) {//it looks like 7.6 is also already wrong
                EventBus.getDefault().post(new DeviceBackCameraOrientationEvent(DeviceBackCameraOrientationEvent.Orientation.FACE_DOWN));
            } else {
                EventBus.getDefault().post(new DeviceBackCameraOrientationEvent(DeviceBackCameraOrientationEvent.Orientation.OTHER));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    public DeviceBackCameraPointingDownDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void registerAccelerometerSensorListener(Sensor accelerometer) {
        sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterAccelerometerSensorListener() {
        sensorManager.unregisterListener(accelerometerListener);
    }
}

/*
 * Returns the first accelerometer the SensorManager lists, or null when the device reports none;
 * list order decides which one is picked when several exist.
 */
package app.brisaria.android.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class SensorUtils {
    public static Sensor getAccelerometer(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        return accelerometerList.size() > 0 ? accelerometerList.get(0) : null;
    }
}

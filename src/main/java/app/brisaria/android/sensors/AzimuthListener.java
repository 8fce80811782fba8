package app.brisaria.android.sensors;

/**
 * Interface that is implemented by classes that want to receive azimuth updates from the mobile
 * device's compass.
 */
public interface AzimuthListener {

    /**
     * Invoked when an azimuth value from the mobile device's compass has changed.
     *
     * @param azimuth The compass azimuth bearing.
     */
    void azimuthChanged(float azimuth);
}

/*
 * A plain holder for one device status snapshot: battery level and temperature, CPU temperature,
 * remaining pictures and storage, and optional error and warning texts.
 */
package app.brisaria.android.capture;

/**
 * Class: Status
 * Holds device status
 */
public class Status {
    /**
     * The first four fields are package-private, so other classes in this package can set them
     * without the setters.
     */
    int batteryLevel;
    int remainingPictures;
    String error;
    String warning;
    private float remainingStorageInGB;
    private float batteryTemperature;
    private float cpuTemperature;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getRemainingPictures() {
        return remainingPictures;
    }

    public void setRemainingPictures(int remainingPictures) {
        this.remainingPictures = remainingPictures;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    /**
     * A warning or error counts as present whenever its text is non-null; setting null clears it.
     */
    public boolean hasWarning() {
        return warning != null;
    }

    public boolean hasError() {
        return error != null;
    }

    public float getRemainingStorageInGB() {
        return remainingStorageInGB;
    }

    public void setRemainingStorageInGB(float remainingStorageInGB) {
        this.remainingStorageInGB = remainingStorageInGB;
    }

    public float getBatteryTemperature() {
        return batteryTemperature;
    }

    public void setBatteryTemperature(float batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
    }

    public float getCpuTemperature() {
        return cpuTemperature;
    }

    public void setCpuTemperature(float cpuTemperature) {
        this.cpuTemperature = cpuTemperature;
    }
}

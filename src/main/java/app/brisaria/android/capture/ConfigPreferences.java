/*
 * Gson-mapped holder for white balance and focus mode, read from the JSON keys awb_mode and
 * focus_mode. Gson maps the enums by constant name, and either field stays null when its key is
 * absent.
 */
package app.brisaria.android.capture;

import com.google.gson.annotations.SerializedName;

public class ConfigPreferences {

    public ConfigPreferences() {
    }

    @SerializedName("awb_mode")
    private CaptureSettings.AWBMode awbMode;

    @SerializedName("focus_mode")
    private CaptureSettings.AFMode focusMode;

    public CaptureSettings.AFMode getFocusMode() {
        return focusMode;
    }

    public CaptureSettings.AWBMode getAWBMode() {
        return awbMode;
    }

    public void setFocusMode(CaptureSettings.AFMode newMode) {
        this.focusMode = newMode;
    }

    public void setAWBMode(CaptureSettings.AWBMode newMode) {
        this.awbMode = newMode;
    }

}

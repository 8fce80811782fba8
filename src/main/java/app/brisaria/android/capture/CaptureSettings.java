/*
 * Holds the focus, exposure and white-balance options for a capture, plus a pixel-size cap seeded
 * from MAX_DEFAULT_MPIX. Each option enum pairs its constants with integer codes, and AFMode also
 * carries a legacy string name. The copy constructor gives a capture its own settings that are
 * unaffected by later changes to the source.
 */
package app.brisaria.android.capture;

public class CaptureSettings {

    public enum AFMode {

        /**
         * FIXED and FIXED_NOT_MANUAL share code 0, so getAFMode(0) returns FIXED as the first
         * match. FIXED_NOT_MANUAL can be reached only by referencing it directly.
         */
        FIXED(0, "fixed"),
        FIXED_NOT_MANUAL(0, ""),
        /**
         * The one negative code; getAFMode(-1) returns INFINITY.
         */
        INFINITY(-1, "infinity"),
        AUTO(1, "auto"),
        CONTINUOUS_PICTURE(4, "continuous-picture"),
        EDOF(5, "edof"),
        @Deprecated
        MACRO(2, "macro"),
        @Deprecated
        CONTINUOUS_VIDEO(3, "continuous-video");

        /**
         * mode is the integer code. legacyMode is the string name, and it is empty for
         * FIXED_NOT_MANUAL.
         */
        public final int mode;
        public final String legacyMode;

        AFMode(int mode, String legacyMode) {
            this.mode = mode;
            this.legacyMode = legacyMode;

        }

        /**
         * Scans in declaration order and returns null for unmatched codes such as 6.
         */
        public static AFMode getAFMode(int mode) {
            for (AFMode em : values()) {
                if (em.mode == mode) {
                    return em;
                }
            }
            return null;
        }
    }

    public enum AWBMode {
        OFF(0),
        AUTO(1),
        INCANDESCENT(2),
        FLUORESCENT(3),
        WARM_FLUORESCENT(4),
        DAYLIGHT(5),
        CLOUDY_DAYLIGHT(6),
        TWILIGHT(7),
        SHADE(8);

        public final int mode;

        AWBMode(int mode) {
            this.mode = mode;
        }

        /**
         * Codes 0 to 8 map one-to-one; anything else returns null.
         */
        public static AWBMode getAWBMode(int mode) {
            for (AWBMode awb : values()) {
                if (awb.mode == mode) {
                    return awb;
                }
            }
            return null;
        }
    }

    /**
     * Unlike the other two enums, this one has no lookup from code to constant.
     */
    public enum AEMode {
        OFF(0),
        ON(1),
        ON_AUTO_FLASH(2),
        ON_ALWAYS_FLASH(3),
        ON_AUTO_FLASH_REDEYE(4);

        public final int mode;

        AEMode(int mode) {
            this.mode = mode;
        }
    }

    public final static float LOW_RES_MIPIX = 1.2f;
    public final static float MAX_DEFAULT_MPIX = 20;

    /**
     * New settings start with focus AUTO, focus distance 0, exposure ON, white balance OFF and a
     * cap of MAX_DEFAULT_MPIX.
     */
    private AFMode afMode = AFMode.AUTO;
    private float focusDistance = 0;
    private AEMode aeMode = AEMode.ON;
    private AWBMode awBMode = AWBMode.OFF;
    private float maxPixelSize  = MAX_DEFAULT_MPIX;

    public CaptureSettings() {
    }

    /**
     * Every field is an enum or a primitive, so the copy shares no mutable state with original. A
     * null original throws NullPointerException.
     */
    public CaptureSettings(CaptureSettings original) {
        // clone
        this.focusDistance = original.focusDistance;
        this.afMode = original.afMode;
        this.aeMode = original.aeMode;
        this.awBMode = original.awBMode;
        this.maxPixelSize = original.maxPixelSize;
    }

    public AFMode getAFMode() {
        return afMode;
    }

    public void setAFMode(AFMode afMode) {
        this.afMode = afMode;
    }

    public void setFocusDistance(float focusDistance) {
        this.focusDistance = focusDistance;
    }

    public float getFocusDistance() {
        return focusDistance;
    }

    public AEMode getAEMode() {
        return aeMode;
    }

    public void setAEMode(AEMode aeMode) {
        this.aeMode = aeMode;
    }

    public AWBMode getAWBMode() {
        return awBMode;
    }

    public void setAWBMode(AWBMode awbMode) {
        this.awBMode = awbMode;
    }

    public float getMaxPixelSize() {
        return maxPixelSize;
    }

    public void setMaxPixelSize(float maxPixelSize) {
        this.maxPixelSize = maxPixelSize;
    }

}

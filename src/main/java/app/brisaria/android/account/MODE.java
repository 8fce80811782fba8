/*
 * Login and signup modes, each with an int code. The codes are not in declaration order, and
 * getMode scans all values and returns null for a code with no constant, such as 11.
 */
package app.brisaria.android.account;

public enum MODE {
    NOT_SET(-1),
    SIGNUP_EMAIL(0),
    SIGNUP_FB(1),
    LOGIN_ARCGIS(2),
    LOGIN_EMAIL(10),
    SIGNUP(3),
    LOGIN(4),
    SIGNUP_OSM(5),
    SIGNUP_GOOGLE(6),
    LOGIN_GOOGLE(9),
    LOGIN_OSM(7),
    LOGIN_FB(8);

    public final int value;

    MODE(int value) {
        this.value = value;
    }

    public static MODE getMode(int number) {
        for (MODE mode : MODE.values()) {
            if (mode.value == number) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Only five modes map to a name; the rest, such as LOGIN_FB or LOGIN_EMAIL, yield "not set". A
     * null mode throws NullPointerException at the switch.
     */
    public static String getNameForMode(MODE mode) {
        switch (mode) {
            case SIGNUP_EMAIL:
                return "email";
            case SIGNUP_FB:
                return "fb";
            case SIGNUP_OSM:
            case LOGIN_OSM:
                return "osm";
            case SIGNUP_GOOGLE:
                return "google";
            case LOGIN_ARCGIS:
                return "arcgis";
        }

        return "not set";
    }
}

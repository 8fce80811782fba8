/*
 * Gson model of a user's server-side settings, split into notification, profile, service, viewer
 * and user-segment groups, each held by an inner class with plain getters and setters. The fields
 * carry @Expose, so a Gson configured to honour that annotation maps them. The segment group is
 * keyed by the user_segment name in the JSON. SignupTask fetches an instance after sign-up and
 * passes it on to the login flow.
 */
package app.brisaria.android.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSettings {

    @Expose
    private Notifications notifications;

    @Expose
    private Profile profile;

    @Expose
    private Services services;

    @Expose
    private Viewer viewer;
    
    @SerializedName(UserSettings.USER_SEGMENT)
    @Expose
    private UserSegment userSegment;
    public static final String USER_SEGMENT = "user_segment";
    /**
     * Name of the interest field inside the user segment, matching UserSegment's field name.
     */
    public static final String INTEREST = "interest";

    public UserSettings() {

    }

    public Notifications getNotifications() {
        return notifications;
    }

    public void setNotifications(Notifications notifications) {
        this.notifications = notifications;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Services getServices() {
        return services;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    public Viewer getViewer() {
        return viewer;
    }

    public void setViewer(Viewer viewer) {
        this.viewer = viewer;
    }

    public UserSegment getUserSegment() {
        return userSegment;
    }

    public void setUserSegment(UserSegment userSegment) {
        this.userSegment = userSegment;
    }

    /**
     * Holds the answer to the interest question: -1 for not answered, -2 for skipped, or 0 to 4
     * for the five answers.
     */
    public class UserSegment {
        @Expose
        private int interest;

        /**
         * Both non-answer markers are negative, so any value of ANSWER_1 (0) or more means a real
         * answer was given.
         */
        public static final int NOT_ANSWERED = -1;
        public static final int SKIPPED = -2;

        public static final int ANSWER_1 = 0;
        public static final int ANSWER_2 = 1;
        public static final int ANSWER_3 = 2;
        public static final int ANSWER_4 = 3;
        public static final int ANSWER_5 = 4;

        public int getInterest() {
            return interest;
        }

        public void setInterest(int interest) {
            this.interest = interest;
        }
    }

    /**
     * Viewer display switches; a flag absent from the JSON stays false.
     */
    public class Viewer {

        @Expose
        private boolean enable_higher_res_pano;

        @Expose
        private boolean disable_lines_on_map;

        @Expose
        private boolean disable_automatic_zooming;

        public boolean isEnable_higher_res_pano() {
            return enable_higher_res_pano;
        }

        public void setEnable_higher_res_pano(boolean enable_higher_res_pano) {
            this.enable_higher_res_pano = enable_higher_res_pano;
        }

        public boolean isDisable_lines_on_map() {
            return disable_lines_on_map;
        }

        public void setDisable_lines_on_map(boolean disable_lines_on_map) {
            this.disable_lines_on_map = disable_lines_on_map;
        }

        public boolean isDisable_automatic_zooming() {
            return disable_automatic_zooming;
        }

        public void setDisable_automatic_zooming(boolean disable_automatic_zooming) {
            this.disable_automatic_zooming = disable_automatic_zooming;
        }
    }

    /**
     * One boolean service switch, false unless the JSON sets it.
     */
    public class Services {

        @Expose
        private boolean magp;

        public boolean isMagp() {
            return magp;
        }

        public void setMagp(boolean magp) {
            this.magp = magp;
        }
    }

    /**
     * Free-text profile strings; any that are absent from the JSON stay null.
     */
    public class Profile {

        @Expose
        private String about;
        @Expose
        private String background_color;
        @Expose
        private String start_image;

        public String getAbout() {
            return about;
        }

        public void setAbout(String about) {
            this.about = about;
        }

        public String getBackground_color() {
            return background_color;
        }

        public void setBackground_color(String background_color) {
            this.background_color = background_color;
        }

        public String getStart_image() {
            return start_image;
        }

        public void setStart_image(String start_image) {
            this.start_image = start_image;
        }

    }

    /**
     * Email and push notification settings, kept as ints rather than booleans, so the server's
     * numeric values pass through unchanged.
     */
    public class Notifications {

        @Expose
        private int email;
        @Expose
        private int push;

        public int getPush() {
            return push;
        }

        public void setPush(int push) {
            this.push = push;
        }

        public int getEmail() {
            return email;
        }

        public void setEmail(int email) {
            this.email = email;
        }
    }
}

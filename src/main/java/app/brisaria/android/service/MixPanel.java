package app.brisaria.android.service;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Collections;
import java.util.Map;

/**
 * The app's usage events, sent through Mixpanel. The project token is a placeholder, like the
 * other service credentials in this code.
 */
public class MixPanel {
    private static final String TOKEN = "YOUR_MIXPANEL_TOKEN";

    public static MixpanelAPI instance(Context context) {
        return MixpanelAPI.getInstance(context, TOKEN);
    }

    public static void track(Context context, String event) {
        instance(context).track(event);
    }

    public static void track(Context context, String event, Map<String, Object> properties) {
        instance(context).trackMap(event, properties);
    }

    /**
     * The text goes with the event as its "details" property.
     */
    public static void track(Context context, String event, String details) {
        track(context, event, Collections.<String, Object>singletonMap("details", details));
    }
}

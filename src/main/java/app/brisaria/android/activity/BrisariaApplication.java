package app.brisaria.android.activity;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.mapbox.mapboxsdk.Mapbox;
import com.onesignal.OneSignal;

import app.brisaria.R;
import app.brisaria.android.onesignal.NotificationOpenedHandler;
import timber.log.Timber;

/**
 * The application: keeps the context for the static helpers, holds the server address and client
 * id every API call uses, and starts the libraries the screens rely on.
 */
public class BrisariaApplication extends Application {

    /**
     * The API server, scheme and host without a trailing slash. The system property
     * "brisaria.server" points it elsewhere (e.g. the replacement server on this machine); it is
     * read before any class copies the value.
     */
    public static String DOMAIN = System.getProperty("brisaria.server", "https://a.brisaria.com");

    /** The images server (thumbnails by image key), pointed elsewhere by the same property as DOMAIN. */
    public static String IMAGES_DOMAIN = System.getProperty("brisaria.server", "https://images.brisaria.com");

    public static final String ANDROID_CLIENT_ID = "brisaria-android";

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        FacebookSdk.sdkInitialize(this);
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        OneSignal.startInit(this).setNotificationOpenedHandler(new NotificationOpenedHandler()).init();
    }
}

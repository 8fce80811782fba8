/*
 * Hosts the app's main screen: a bottom bar of ViewSwitcher buttons picks one page from
 * NAVBAR_FRAGMENTS, and FragmentHandler shows that page's fragments in the fragment container.
 * onCreate builds every tab fragment, restores the stored login into MAPLoginManager and registers
 * with EventBus and OneSignal. The rest of the setup (drawer, dialogs, capture device and any
 * pending start link) waits in initDataAndUI until the base class reports granted permissions, and
 * it goes to AuthenticateActivity when no account is set up. Incoming links are parsed by openUri
 * into picture, feed item, profile or capture actions, and unrecognised ones go to another app
 * through a chooser. Dialog callbacks are dispatched by tag, and currentPage with activityResult
 * make a finished camera capture land on the upload tab.
 */
package app.brisaria.android.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.analytics.LoggingKt;
import app.brisaria.android.browser.GeocoderAutoCompleteViewBrisaria;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.capture.CaptureDeviceFactory;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.android.cards.CardItem;
import app.brisaria.android.compat.SequencesConverter;
import app.brisaria.android.drawer.BrisariaNavigationDrawer;
import app.brisaria.android.events.CameraAPIChangedEvent;
import app.brisaria.android.feed.FeedDetailFragment;
import app.brisaria.android.feed.FeedItem;
import app.brisaria.android.feed.FeedListener;
import app.brisaria.android.feed.FeedManager;
import app.brisaria.android.feed.HomeFragment;
import app.brisaria.android.marketplace.MarketplaceFragment;
import app.brisaria.android.profile.CurrentUserProfileFeedsFragment;
import app.brisaria.android.profile.FetchOrgsTask;
import app.brisaria.android.profile.BrisariaUserProfileFragment;
import app.brisaria.android.profile.Profile;
import app.brisaria.android.profile.ProfileCaptureCardItem;
import app.brisaria.android.profile.ProfileFetchTask;
import app.brisaria.android.profile.ProfileListener;
import app.brisaria.android.profile.ProfileManager;
import app.brisaria.android.rest.HttpGetTask;
import app.brisaria.android.rest.StringResponseListener;
import app.brisaria.android.tabs.CardViewFragment;
import app.brisaria.android.tabs.ExploreFragment;
import app.brisaria.android.tabs.FragmentHandler;
import app.brisaria.android.tabs.BrisariaFragment;
import app.brisaria.android.tabs.NavBarFragments;
import app.brisaria.android.ui.AlertDialogFragment;
import app.brisaria.android.ui.DialogListener;
import app.brisaria.android.ui.ListDialogFragment;
import app.brisaria.android.ui.MigrationAlertDialog;
import app.brisaria.android.upload.AppEnabledAsyncTask;
import app.brisaria.android.upload.HomeFragments;
import app.brisaria.android.upload.ProfileFragments;
import app.brisaria.android.upload.UploadFragments;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager, drawer, back stack, dialog, push subscription and app-enabled listener
 * interfaces itself, so every one of those callbacks arrives on this activity. The
 * permission-gated setup runs from the no-argument onPermissionsGranted override.
 */
public class TabbedMainActivity extends RuntimePermissionsActivity implements ViewPager.OnPageChangeListener,
        DrawerLayout.DrawerListener, FragmentManager.OnBackStackChangedListener, DialogListener, OSSubscriptionObserver,
        AppEnabledAsyncTask.AppEnableCallback {
    /**
     * These dialog tags are passed to showAlert as fragment tags, and the dialog callbacks switch
     * on the same strings to pick an action.
     */
    private static final String LEAVE_DIALOG = "LEAVE";
    private static final String LOGOUT_DIALOG = "LOGOUT";
    private static final String OSC_DIALOG = "OSC";
    private static final String TAG = TabbedMainActivity.class.getCanonicalName();
    public static final String OBJECT_TYPE = "object_type";
    public static final String OBJECT_KEY = "object_key";
    public static String appName = "brisaria_android";
    public static final int CAMERA_REQUEST_CODE = 1;
    public static final String IMAGE_KEY = "image_key";
    /**
     * Formats with a full month name, an unpadded day, a four-digit year and 24-hour time, using
     * the default locale, so month names follow the device language.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy HH:mm");
    public static String versionName;
    /**
     * Starts true and is overwritten by onServerResponse when the AppEnabledAsyncTask started in
     * each onResume answers.
     */
    public static boolean appEnabled = true;
    private static final String MIGRATION_DIALOG = "MIGRATION";

    /**
     * One row per bottom-bar position, filled by createFragments. Element 0 of a row is the root
     * that selectPage shows; the Upload and Profile rows hold extra screens looked up by their own
     * index enums. The outer length is fixed at 5, so a position of 5 or more would throw.
     */
    private BrisariaFragment[][] NAVBAR_FRAGMENTS = new BrisariaFragment[5][];
    /**
     * The index in this array is used as the page position everywhere: pagerClicked counts through
     * it, selectPage reads PAGER_BUTTONS[position], and setupPagerButtons fills pagerSwitchers in
     * the same order. createFragments, by contrast, stores rows at getPosition(), so the enum
     * order and getPosition() must agree.
     */
    private static final NavBarFragments[] PAGER_BUTTONS = NavBarFragments.values();
    private static final int START_PAGE = 0;
    /**
     * Null means no page is selected yet. onResume then selects START_PAGE, a cancelled camera
     * result resets it to null, and openPicture forces it to EXPLORE.
     */
    private NavBarFragments currentPage;

    BrisariaNavigationDrawer drawer;

    AlertDialogFragment logoutDialog;
    AlertDialogFragment leaveDialog;
    ListDialogFragment oscDialog;
    AlertDialogFragment migrationDialog;

    View fragmentContainer;
    private ViewSwitcher[] pagerSwitchers;
    /**
     * Holds the camera result between onActivityResult and the next onResume, which switches to
     * the upload tab and clears it.
     */
    Intent activityResult;
    private PackageInfo packageInfo;
    private FragmentHandler fragmentHandler;
    private BrisariaAccountManager brisariaAccountManager;
    /**
     * Set by onNewIntent for any non-VIEW intent whose action is not MAIN; it stops onResume from
     * jumping to START_PAGE.
     */
    private boolean openedFromIntent = false;
    /**
     * A link from the launching intent, held until initDataAndUI can route it and then reset to
     * null.
     */
    private Uri startLink;
    public SharedPreferences preferences;
    private int versionCode;

    /**
     * Returns true when DeviceManager already holds at least one device or a built-in one was
     * created. It returns false only when creation throws CameraException, after trying to show an
     * alert.
     */
    public static boolean createBuiltInCaptureDevice(Activity activity, SharedPreferences preferences) {
        // Only whether the device map is empty is checked; no key is read here.
        Iterator<String> deviceIterator = DeviceManager.getInstance().getDevices().keySet().iterator();
        if (!deviceIterator.hasNext()) {
            //No preconfigured capture device found, create new
            try {
                CaptureDeviceFactory.createBuiltinCaptureDevice(activity, preferences);
            } catch (CameraException e) {
                try {
                    // Any failure while building the alert is swallowed, so false is still
                    // returned.
                    Utils.buildAlert(BrisariaApplication.getAppContext(), R.string.unable_to_open_camera, R.string.ok);
                } catch (Exception ex) {
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Posts the change through runOnUiThread, so callers on worker threads can use it. Hiding uses
     * GONE, so the view also gives up its layout space.
     */
    public static void setViewVisibility(Activity activity, final View view, final boolean visible) {
        if (view != null) {
            activity.runOnUiThread(() -> {
                if (visible) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            // A null view is only logged, never thrown on.
            BrisariaLogger.d(TAG, "setViewVisibility() view is null");
        }
    }

    /**
     * Unlike setViewVisibility, this runs on the caller's thread; the platform expects view
     * changes on the UI thread.
     */
    public static void setDisplayedChild(final ViewFlipper viewFlipper, final int child) {
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(child);
        } else {
            BrisariaLogger.d(TAG, "setDisplayedChild() view is null");
        }
    }

    public static void setDisplayedChild(final ViewSwitcher viewSwitcher, final int child) {
        if (viewSwitcher != null) {
            viewSwitcher.setDisplayedChild(child);
        } else {
            BrisariaLogger.d(TAG, "setDisplayedChild() view is null");
        }
    }

    /**
     * A null text leaves the current text in place, while a null view is only logged.
     */
    public static void setText(TextView textView, final String text) {
        if (textView != null) {
            if (text != null) {
                textView.setText(text);
            }
        } else {
            BrisariaLogger.d(TAG, "Could not set text '" + text + "' the textview is null");
        }
    }

    /**
     * Takes milliseconds since the epoch and formats them with the shared dateFormat.
     */
    public static String dateToString(long date) {
        return dateFormat.format(new Date(date));
    }

    private boolean hasAccount() {
        // Depends on brisariaAccountManager having been assigned in onCreate.
        return brisariaAccountManager.hasSetUpAccount(this);
    }

    protected void onStop() {
        super.onStop();

    }

    public void onStart() {
        super.onStart();
    }

    public void onCreate(Bundle savedInstanceState) {
        BrisariaLogger.d(TAG, "onCreate()");
        // The platform requires window features to be requested before setContentView, which runs
        // a few steps below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
        // Runs before super.onCreate and also fills versionName and versionCode as a side effect.
        printPhoneInfo();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_drawer);
        // The fragments must exist before onResume's first selectPage, which reads
        // NAVBAR_FRAGMENTS.
        createFragments();
        // Sets up crash reporting and assigns preferences, which initDataAndUI later passes to
        // createBuiltInCaptureDevice.
        init(savedInstanceState);

        // The account manager field is assigned only when the singleton is non-null.
        BrisariaAccountManager tempAccountManager = BrisariaAccountManager.getInstance();
        if (tempAccountManager != null) {
            brisariaAccountManager = tempAccountManager;

            String username = brisariaAccountManager.getUsername(this);
            String userEmail = brisariaAccountManager.getEmail(this);
            String userKey = brisariaAccountManager.getUserUUID(this);
            String jwtToken = brisariaAccountManager.getParameter(BrisariaApplication.getAppContext(),
                    "PARAM_JWT_TOKEN");
            // The session is restored into MAPLoginManager only when a JWT is stored; without one,
            // no current user is set.
            if (jwtToken != null) {
                MAPLoginManager.getInstance().setCurrentUser(this, new MAPUser(username, userKey, jwtToken));
            }
        }

        // The handler is created only once; selectPage, the dialogs, back handling and the detail
        // screens all go through it.
        if (fragmentHandler == null) {
            fragmentHandler = new FragmentHandler(this, this);
        }
        // A link that starts the app (browser, opened push) is routed as when it reaches the running
        // app, once initDataAndUI has created the capture device.
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            startLink = getIntent().getData();
        }

        // Paired with unregister in onDestroy. Because onMessage is a sticky subscriber, a
        // CameraAPIChangedEvent posted before this point is delivered as soon as registration
        // happens.
        EventBus.getDefault().register(this);
        OneSignal.addSubscriptionObserver(this);
        convertOldSequencesAtFirstRun();
        // A builder with no detections enabled replaces whatever VM policy was in effect, so no VM
        // policy checks remain active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    /**
     * Runs the sequence conversion while the SHOULD_RUN preference is absent or true, then stores
     * false so later launches skip it. If convertSequences throws, the flag is not written and the
     * conversion is tried again on the next launch.
     */
    private void convertOldSequencesAtFirstRun() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean shouldRun = sharedPreferences.getBoolean("SHOULD_RUN", true);
        if (shouldRun) {
            SequencesConverter sequencesConverter = new SequencesConverter();
            sequencesConverter.convertSequences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("SHOULD_RUN", false);
            editor.apply();
        }
    }

    /**
     * Called from onPermissionsGranted. The PlatformOpened event is logged on every call, before
     * the account check.
     */
    private void initDataAndUI() {

        boolean hasAccount = hasAccount();
        LoggingKt.logBusinessEvent(this, BusinessEvent.PlatformOpened.INSTANCE);

        // Without an account, the app goes to the login screen and this activity finishes, so the
        // drawer, dialogs and capture device are never created.
        if (!hasAccount) {
            startActivity(new Intent(this, AuthenticateActivity.class));
            finish();
        } else {

            new FetchOrgsTask().execute(this);
            createNavigationDrawer();
            createLogoutDialog();
            createLeaveDialog();
            createOSCDialog();
            // When no email is stored locally, the profile is fetched first so the migration
            // message can include the address. Each callback ends in
            // createAndDisplayMigrationDialog, and errors pass null so the dialog is still built,
            // with an empty address.
            if (brisariaAccountManager.getEmail(this) == null) {
                ProfileFetchTask profileFetchTask = new ProfileFetchTask(ProfileListener.Action.PROFILE, new ProfileListener() {
                    @Override
                    public void onLoaded(ProfileListener.Action action, Object result) {
                        Profile profile = (Profile) result;
                        createAndDisplayMigrationDialog(profile);
                    }

                    @Override
                    public void onNextFetched(String uri) {
                    }

                    @Override
                    public void onError(ProfileListener.Action action, int responseCode) {
                        createAndDisplayMigrationDialog(null);
                    }

                    @Override
                    public void onException(ProfileListener.Action action, Exception exception) {
                        createAndDisplayMigrationDialog(null);
                    }
                });
                // The user's UUID is formatted into the profile URL, and the JWT is passed as the
                // second task argument.
                profileFetchTask.execute(String.format(ProfileManager.PROFILE_URL,
                        BrisariaAccountManager.getInstance().getUserUUID(this)),
                        BrisariaServerFacade.getJwt(this));
            } else {
                // The drawer was created above, and showMigrationDialog needs it because it calls
                // drawer.closeDrawer.
                createAndDisplayMigrationDialog(null);
            }
            // The device is created before the start link is routed, so a capture link finds a
            // device. Clearing startLink afterwards keeps a repeated call from opening the link
            // again.
            createBuiltInCaptureDevice(this, preferences);
            if (startLink != null) {
                openUri(startLink);
                startLink = null;
            }
        }

    }

    private void createAndDisplayMigrationDialog(Profile profile) {
        // The dialog is rebuilt on every call, so the latest email is always in its message, but
        // it is shown only when the account manager says the migration dialog is due.
        createUserMigrationDialog(profile);
        if (BrisariaAccountManager.getInstance().showMigrationDialog(this)) {
            showMigrationDialog(getCurrentFocus());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so later getIntent() calls see this newest one.
        setIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            openUri(data);
        } else {
            // For non-VIEW intents, an image key extra opens that picture, and a Home fragment on
            // screen is flagged to refresh.
            String imageID = intent.getStringExtra(IMAGE_KEY);
            if (fragmentHandler != null && fragmentHandler.getCurrentFragment() instanceof HomeFragment) {
                ((HomeFragment) fragmentHandler.getCurrentFragment()).setPendingRefresh(true);
            }
            if (imageID != null) {
                BrisariaLogger.d(TAG, "onNewIntent " + imageID);
                openPicture(getResources().getString(R.string.image), null, imageID, false);
            }
            // Any action other than MAIN, including one without an image key, suppresses the
            // default page choice in onResume.
            if (intent.getAction() != null && !Intent.ACTION_MAIN.equals(intent.getAction()))
                openedFromIntent = true;
        }
    }

    /**
     * Routes a link by its path segments. For example, "/app?pKey=K" opens picture K,
     * "/app/user/jane" opens jane's profile, "/map/im/K" and "/photo/K" open picture K, "/feed/42"
     * loads feed item 42, and "/capture" starts the camera. Returns false only when the path has
     * no segments; every other branch returns true, even after forwarding to a browser.
     */
    public boolean openUri(Uri uri) {
        List<String> params = uri.getPathSegments();
        if (params.size() > 0) {
            if (params.get(0).equals("app")) {
                // A bare "app" segment needs a pKey or feedItem query parameter; if it has
                // neither, control falls through to the forwarding below.
                if (params.size() == 1) {
                    String imageKey = uri.getQueryParameter("pKey");
                    if (imageKey != null) {
                        openPicture(getString(R.string.image), null, imageKey, false);
                        return true;
                    } else {
                        String feedItemId = uri.getQueryParameter("feedItem");
                        if (feedItemId != null) {
                            loadFeedItem(feedItemId);
                            return true;
                        }
                    }
                } else if (params.size() > 1 && params.get(1).equals("user") && params.size() > 2) {
                    openUserProfileView(params.get(2));
                    return true;
                }
                // Any other shape of "app" link, such as "/app/x", is sent to another app.
                forwardToBrowser(uri);
            } else {
                if (params.size() > 1) {
                    if (params.size() > 2 && (params.get(0).equals("map") && params.get(1).equals("im"))) {
                        // Passing null for openCommentsView keeps the detail fragment's previous
                        // comments setting (see openPicture).
                        openPicture(getResources().getString(R.string.image), null, params.get(2), null);
                    } else if (params.get(0).equals("feed_item") || params.get(0).equals("feed")) {
                        loadFeedItem(params.get(1));
                    } else if (params.size() > 1 && params.get(0).equals("comment")) {
                        // A comment link without an image_key query parameter does nothing, yet
                        // the method still returns true.
                        String imageKey = uri.getQueryParameter("image_key");
                        if (imageKey != null) {
                            openPicture(getResources().getString(R.string.image), null, imageKey, true);
                        }
                    } else if (params.size() > 1 && (params.get(0).equals("photo") || params.get(0).equals("image"))) {
                        openPicture(getResources().getString(R.string.image), null, params.get(1), null);
                    } else if (params.size() > 1 && params.get(0).equals("user")) {
                        openUserProfileView(params.get(1));
                    } else {
                        forwardToBrowser(uri);
                    }
                } else if (params.size() == 1) {
                    if (params.get(0).equals("capture")) {
                        startCamera(null);
                        return true;
                    } else if (uri.getHost() != null && uri.getHost().equals("photo")) {
                        // photo/{imageKey}
                        openPicture(getResources().getString(R.string.image), null, params.get(0), null);
                        return true;
                    }
                    forwardToBrowser(uri);
                } else {
                    forwardToBrowser(uri);
                }
            }
            return true;
        } else {
            forwardToBrowser(uri);
        }
        return false;
    }

    /**
     * Offers the link to every activity that can view it as HTML, except this app's own package,
     * so it does not loop back here. The first match becomes the chooser target and the rest are
     * added as initial intents.
     */
    private void forwardToBrowser(Uri uri) {
        Intent gotoBrowser = new Intent();
        gotoBrowser.setAction(Intent.ACTION_VIEW);
        gotoBrowser.setDataAndType(uri, "text/html");
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(gotoBrowser, 0);
        List<Intent> availableIntents = new ArrayList<Intent>();
        String packageName = getApplicationContext().getPackageName();
        for (ResolveInfo info : infos) {
            String p = info.activityInfo.packageName;
            // Each match is turned into an explicit intent for that package and activity.
            if (!packageName.equals(p)) {
                Intent i2 = new Intent("android.intent.action.VIEW");
                i2.setDataAndType(gotoBrowser.getData(), gotoBrowser.getType());
                i2.setPackage(gotoBrowser.getPackage());
                i2.setComponent(new ComponentName(p, info.activityInfo.name));
                availableIntents.add(i2);
            }
        }
        // When no other app can open the link, nothing is started and this activity stays open;
        // otherwise it finishes after launching the chooser.
        if (availableIntents.size() > 0) {
            Intent chooser = Intent.createChooser(availableIntents.remove(0), getString(R.string.brisaria_app_cant_open_this_link));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, availableIntents.toArray(new Parcelable[]{}));
            startActivity(chooser);
            finish();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        BrisariaLogger.d(TAG, "onResume()");
        // The views and switchers are looked up again on every resume, and both calls throw if the
        // layout lacks them.
        setupViews();
        setupPagerButtons();
        // A camera result takes priority over the default page, and selectPage returns early when
        // the upload tab is already current.
        if (activityResult != null) {
            activityResult = null;
            selectPage(NavBarFragments.UPLOAD.getPosition());
        } else if (currentPage == null && !openedFromIntent) {
            selectPage(START_PAGE);
        }
        // Rechecks on every resume whether the app is enabled; the answer arrives in
        // onServerResponse.
        new AppEnabledAsyncTask(this).execute();
    }

    @Override
    protected void onPermissionsGranted() {
        // All account-dependent setup is held back until the base class reports the permissions as
        // granted.
        initDataAndUI();
    }

    /**
     * Reattaches the current fragment so it redraws, then refreshes the bottom-bar highlight for
     * the given position.
     */
    private void redrawPage(int currentSelected) {
        if (fragmentHandler != null) {
            fragmentHandler.reattach(fragmentHandler.getCurrentFragment());
        }
        selectNavBarIcon(currentSelected);
    }

    // Creates the drawer
    private void createNavigationDrawer() {
        // Passes this activity twice, presumably once as context and once as the drawer listener,
        // since the class implements DrawerLayout.DrawerListener.
        drawer = new BrisariaNavigationDrawer(this, this);
    }

    public void onDestroy() {
        BrisariaLogger.d(TAG, "onDestroy()");
        super.onDestroy();
        // unregister from eventbus
        EventBus.getDefault().unregister(this);
        OneSignal.removeSubscriptionObserver(this);
        // The drawer is null when initDataAndUI never ran, for example when the activity went to
        // the login screen.
        if (drawer != null) {
            drawer.destroy();
        }
    }

    // -----------------------------------------------------------------------------
    // Starting and handling results from other activities
    // -----------------------------------------------------------------------------

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BrisariaLogger.d(TAG, "onActivityResult() " + requestCode + ", " + resultCode + " : " + data);
        // Answers the startActivityForResult call in startCamera. A successful capture switches to
        // the upload tab now and is also kept for onResume.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                activityResult = data;
                selectPage(NavBarFragments.UPLOAD.getPosition());
            } else {
                // A cancelled capture clears the page, so the next onResume selects START_PAGE
                // again unless openedFromIntent is set.
                currentPage = null;
            }
        }
    }

    // -----------------------------------------------------------------------------
    // Dialogs
    // -----------------------------------------------------------------------------

    private void createLogoutDialog() {
        // OK leads to logoutUser through onDialogOk, and cancel dismisses the dialog through
        // onDialogCancel.
        logoutDialog = AlertDialogFragment.newInstance(LOGOUT_DIALOG,
                getString(R.string.logout), getString(R.string.logout_confirm),
                R.layout.alert_dialog, getString(R.string.logout), getString(R.string.button_cancel));
        logoutDialog.setListener(this);
    }

    private void createLeaveDialog() {
        // OK finishes the activity through onDialogOk.
        leaveDialog = AlertDialogFragment.newInstance(LEAVE_DIALOG,
                getString(R.string.leave_app), getString(R.string.quit_confirm),
                R.layout.alert_dialog, getString(R.string.leave), getString(R.string.button_cancel));
        leaveDialog.setListener(this);
    }

    private void createOSCDialog() {
        // onDialogOk has no case for this tag, so its OK is handed to the current fragment when
        // that fragment is a DialogListener.
        oscDialog = ListDialogFragment.newInstance(OSC_DIALOG,
                getString(R.string.leave_app), getString(R.string.quit_confirm),
                R.layout.alert_dialog, getString(R.string.ok), getString(R.string.button_cancel));
        oscDialog.setListener(this);
    }

    private void createUserMigrationDialog(Profile profile) {
        // The locally stored email takes priority over the fetched profile's; when neither exists,
        // the message gets an empty string.
        String userEmail = brisariaAccountManager.getEmail(this);
        if (profile != null && userEmail == null) {
            userEmail = profile.getEmail();
        }
        String message = String.format(getString(R.string.migration_dlg_message), userEmail == null ? "" : userEmail);
        // The positive button clears the migration flag in onDialogOk, the negative one opens
        // UpdateEmailActivity in onDialogCancel, and the neutral one calls openBlog in
        // onDialogNeutral.
        migrationDialog = MigrationAlertDialog.newInstance(MIGRATION_DIALOG,
                getString(R.string.migration_dlg_title), message,
                R.layout.migration_dialog, getString(R.string.migration_dlg_pos_btn_text),
                getString(R.string.migration_dlg_neg_btn_text), getString(R.string.migration_dlg_neutral_btn_text));
        migrationDialog.setListener(this);
    }

    // -----------------------------------------------------------------------------
    // Initialization of the activity after creation
    // -----------------------------------------------------------------------------

    private void setupViews() {
        fragmentContainer = findViewById(R.id.fragment_container);
        if (fragmentContainer == null) {
            throw new IllegalArgumentException("Could not find fragment container");
        }
    }

    /**
     * Builds the fragments for every tab, mostly through NavBarFragments, UploadFragments and
     * ProfileFragments class references and newInstance(), so each class needs an accessible
     * no-argument constructor. The Explore, Marketplace and Profile detail fragments get
     * setMainActivity(this) so they can call back into this activity.
     */
    private void createFragments() {
        try {
            ((ExploreFragment) NavBarFragments.EXPLORE.getClazz().newInstance()).setMainActivity(this);

            ExploreFragment exploreFragment = (ExploreFragment) NavBarFragments.EXPLORE.getClazz().newInstance();
            exploreFragment.setMainActivity(this);
            exploreFragment.setTitle(getString(R.string.explore));
            NAVBAR_FRAGMENTS[NavBarFragments.EXPLORE.getPosition()] = new BrisariaFragment[]{exploreFragment};

            MarketplaceFragment marketplaceFragment = new MarketplaceFragment();
            marketplaceFragment.setMainActivity(this);
            NAVBAR_FRAGMENTS[NavBarFragments.MARKETPLACE.getPosition()] = new BrisariaFragment[]{marketplaceFragment};

            NAVBAR_FRAGMENTS[NavBarFragments.CAPTURE.getPosition()] = new BrisariaFragment[]{(BrisariaFragment) NavBarFragments.CAPTURE.getClazz().newInstance()};

            // The row order is LIST_SEQUENCES, REVIEW_SEQUENCE, REVIEW_IMAGE, and selectPage shows
            // the list as the root.
            NAVBAR_FRAGMENTS[NavBarFragments.UPLOAD.getPosition()] = new BrisariaFragment[]{
                    (BrisariaFragment) UploadFragments.LIST_SEQUENCES.getClazz().newInstance(),
                    (BrisariaFragment) UploadFragments.REVIEW_SEQUENCE.getClazz().newInstance(),
                    (BrisariaFragment) UploadFragments.REVIEW_IMAGE.getClazz().newInstance()};

            ExploreFragment profilePhotoItemDetailFragment = (ExploreFragment) ProfileFragments.PHOTO_ITEM_DETAIL.getClazz().newInstance();
            profilePhotoItemDetailFragment.setMainActivity(this);

            FeedDetailFragment itemDetailFragment = (FeedDetailFragment) ProfileFragments.FEED_ITEM_DETAIL.getClazz().newInstance();
            itemDetailFragment.setMainActivity(this);

            // openPicture and openFeedDetailView look up the detail fragments in this row by
            // ProfileFragments.getIndex() and cast them, so those indexes must point at these
            // slots.
            NAVBAR_FRAGMENTS[NavBarFragments.PROFILE.getPosition()] = new BrisariaFragment[]{
                    (BrisariaFragment) ProfileFragments.PROFILE.getClazz().newInstance(),
                    profilePhotoItemDetailFragment,
                    itemDetailFragment};
        } catch (IllegalAccessException e) {
            // Reflection failures are rethrown unchecked, so onCreate stops instead of continuing
            // with empty rows.
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The SHA-1 digest of each signing certificate of package "app.brisaria" is logged in Base64.
     * Base64.DEFAULT appends a line break. Any failure here is printed and ignored.
     */
    private void init(Bundle bundle) {
        // Crash reporting is set up before the signature logging below, so failures after this
        // point can be reported.
        Fabric.with(this, new Crashlytics());
        try {
            PackageInfo info = getPackageManager().getPackageInfo("app.brisaria", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String sKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                BrisariaLogger.d(TAG, "KeyHash:" + sKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // logoutUser and the capture device setup read this field, so init must run before
        // initDataAndUI.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void printPhoneInfo() {
        // General phone information
        try {
            // Apart from logging, this is where the static versionName and the versionCode field
            // get their values; when the package is not found, both keep their defaults of null
            // and 0.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;

            BrisariaLogger.d(TAG, String.format("*********** Phone Info ***********"));
            BrisariaLogger.d(TAG, String.format("Brisaria versionName       : %s", versionName));
            BrisariaLogger.d(TAG, String.format("Brisaria versionCode       : %s", versionCode));
            BrisariaLogger.d(TAG, String.format("Android name                : %s", Build.VERSION.CODENAME));
            BrisariaLogger.d(TAG, String.format("Android version             : %s", Build.VERSION.SDK_INT));
            BrisariaLogger.d(TAG, String.format("Android device              : %s", Build.DEVICE));
            BrisariaLogger.d(TAG, String.format("Android device model        : %s", Build.MODEL));
            BrisariaLogger.d(TAG, String.format("Android device manufacturer : %s", Build.MANUFACTURER));
            BrisariaLogger.d(TAG, String.format("**********************************"));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setupPagerButtons() {
        // Rebuilt on each resume. Slot i matches PAGER_BUTTONS[i], and a missing button id throws,
        // which stops the resume.
        pagerSwitchers = new ViewSwitcher[PAGER_BUTTONS.length];
        int count = 0;
        for (NavBarFragments pagerButton : PAGER_BUTTONS) {
            pagerSwitchers[count] = (ViewSwitcher) findViewById(pagerButton.getButtonId());
            if (pagerSwitchers[count] == null) {
                throw new IllegalArgumentException("Could not find switcher with id " + pagerButton.getButtonId());
            }
            count++;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        BrisariaLogger.d(TAG, "onOptionsItemSelected() " + item.getItemId() + ", " + item.getTitle());
        // Returns true for every item, so each one counts as handled even though no action is
        // taken.
        return true;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        BrisariaLogger.d(TAG, "onPageScrolled() " + position);
    }

    public void onPageSelected(int position) {
        BrisariaLogger.d(TAG, "onPageSelected() " + position);
        // Swiping the pager and tapping a bar button both go through selectPage.
        selectPage(position);
    }

    private void selectPage(int position) {
        BrisariaLogger.d(TAG, "selectPage " + position);
        // Selecting the page that is already current keeps its fragment stack untouched. Because
        // openPicture sets currentPage to EXPLORE, tapping Explore right after opening a picture
        // also returns here.
        if (currentPage == PAGER_BUTTONS[position]) {
            BrisariaLogger.d(TAG, "Not updating page, already current " + currentPage);
            return;
        }
        // Clears the previous tab's stack before the new root is shown.
        fragmentHandler.clearStack();

        currentPage = PAGER_BUTTONS[position];
        setNavBarVisibility(true);
        setAppBarVisibility(true);
        // The row's first fragment is displayed with its own app bar tag.
        fragmentHandler.displayFragment(NAVBAR_FRAGMENTS[position][0], NAVBAR_FRAGMENTS[position][0].getAppBarTag(), false);

        // CAPTURE has no case, so selecting it logs no tab event.
        switch (currentPage) {
            case MARKETPLACE:
                LoggingKt.logBusinessEvent(this, new BusinessEvent.TabViewInteraction(R.string.marketplace_interacted));
                break;
            case EXPLORE:
                LoggingKt.logBusinessEvent(this, new BusinessEvent.TabViewInteraction(R.string.explore_interacted));
                break;
            case PROFILE:
                LoggingKt.logBusinessEvent(this, new BusinessEvent.TabViewInteraction(R.string.profile_interacted));
                break;
            case UPLOAD:
                LoggingKt.logBusinessEvent(this, new BusinessEvent.UploadTabInteracted(false, false));
                break;
        }

        // Reads the orientation from the fragment that displayFragment has just made current.
        setRequestedOrientation(fragmentHandler.getCurrentFragment().getScreenOrientation());
        setAppBarTitle();
        setAppBarBackIcon(false);
        selectNavBarIcon(position);

    }

    private void selectNavBarIcon(int currentPosition) {
        int count = 0;
        for (NavBarFragments pagerButton : PAGER_BUTTONS) {
            // Before setupPagerButtons has run, pagerSwitchers is null and no icon changes. Child
            // 1 is shown for the selected position and child 0 for the others.
            if (pagerSwitchers != null) {
                if (currentPosition == count) {
                    pagerSwitchers[count].setDisplayedChild(1);
                } else {
                    pagerSwitchers[count].setDisplayedChild(0);
                }
            }
            count++;
        }
    }

    public void setAppBarTitle() {
        // Every call resets the app bar to title mode: the search box is hidden and cleared, the
        // title is shown and the search icon is hidden.
        setSearchBarVisible(false);
        setAppBarTitleVisible(true);
        setSearchIconVisible(false);

        BrisariaFragment fragment = fragmentHandler.getCurrentFragment();
        if (fragment == null) {
            setAppBarTitle("");
        }

        // First see if the fragment has a title to display
        if (fragment != null) {
            // The fragment adjusts component visibility after the title is set, so its own choices
            // override the reset above.
            setAppBarTitle(fragment.getTitle());
            fragment.adjustComponentVisibility();
        }
    }

    public void setAppBarTitleVisible(final boolean visible) {
        if (visible) {
            setViewVisibility(findViewById(R.id.app_bar_title), true);
        } else {
            setViewVisibility(findViewById(R.id.app_bar_title), false);
        }
    }

    protected void setAppBarTitle(final String title) {
        // A null title keeps whatever text the title view already shows.
        if (title == null) {
            return;
        }
        setText((TextView) findViewById(R.id.app_bar_title), title);

    }

    public void setAppBarVisibility(final boolean visible) {
        setViewVisibility(findViewById(R.id.app_bar), visible);
    }

    public void setNavBarVisibility(final boolean visible) {
        setViewVisibility(findViewById(R.id.navigation_bar), visible);
    }

    public void setAppBarForFragment(UploadFragments uploadFragment, BrisariaFragment fragment) {
        // The sequence list hides the back icon and both review screens show it; fragment is used
        // only in the exception message.
        switch (uploadFragment) {
            case LIST_SEQUENCES:
                setAppBarTitle();
                setAppBarBackIcon(false);
                break;
            case REVIEW_SEQUENCE:
                setAppBarTitle();
                setAppBarBackIcon(true);
                break;
            case REVIEW_IMAGE:
                setAppBarTitle();
                setAppBarBackIcon(true);
                break;
            default:
                throw new IllegalArgumentException("Not implemented " + fragment);
        }
    }

    public void setAppBarBackIcon(final boolean visible) {
        // The back button and the context view take turns, so exactly one of them is shown.
        setViewVisibility(findViewById(R.id.app_bar_back), visible);
        setViewVisibility(findViewById(R.id.app_bar_context), !visible);
    }

    public void setViewVisibility(View view, final boolean visible) {
        setViewVisibility(this, view, visible);
    }

    public void onPageScrollStateChanged(int state) {
        BrisariaLogger.d(TAG, "onPageScrollStateChanged() " + state);
    }

    // -----------------------------------------------------------------------------
    // Interface capture
    // -----------------------------------------------------------------------------

    public void pagerClicked(View view) {
        BrisariaLogger.d(TAG, "pagerClicked() " + view.getId());
        int count = 0;
        // The clicked view id is matched against each button id, and the match's index in
        // PAGER_BUTTONS becomes the page position; an unknown id is ignored.
        for (NavBarFragments pagerButton : PAGER_BUTTONS) {
            if (view.getId() == pagerButton.getButtonId()) {
                selectPage(count);
                return;
            }
            count++;
        }
    }

    public void appbarClicked(View view) {
        BrisariaLogger.d(TAG, "appbarClicked() " + view.getId());
    }

    public void setSearchBarVisible(boolean visible) {
        if (visible) {
            setViewVisibility(findViewById(R.id.app_bar_search), true);
            setViewVisibility(findViewById(R.id.app_bar_title), false);
        } else {
            ((GeocoderAutoCompleteViewBrisaria) findViewById(R.id.app_bar_search)).setText("");
            setViewVisibility(findViewById(R.id.app_bar_search), false);
            setViewVisibility(findViewById(R.id.app_bar_title), true);
        }
    }

    public void setSearchIconVisible(boolean visible) {
        if (visible) {
            setViewVisibility(findViewById(R.id.app_bar_search_icon), true);
        } else {
            setViewVisibility(findViewById(R.id.app_bar_search_icon), false);
        }
    }

    public void startCamera(View button) {
        BrisariaLogger.d(TAG, "startCamera()");

        Intent intent = new Intent(this, CameraActivity.class);

        // Only the first device key is sent to CameraActivity. With no devices, a toast is shown
        // and the camera does not start.
        Iterator<String> deviceIterator = DeviceManager.getInstance().getDevices().keySet().iterator();
        if (!deviceIterator.hasNext()) {
            toast(getString(R.string.no_camera_configured_to_open));
        } else {
            intent.putExtra("device_name", deviceIterator.next());
            // The result returns through onActivityResult with CAMERA_REQUEST_CODE.
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }

    }

    public void toggleDrawer(View button) {
        // Does nothing until initDataAndUI has created the drawer.
        if (drawer != null) {
            runOnUiThread(() -> drawer.toggleDrawer());
        }
    }

    public void showLogoutDialog(View button) {
        if (logoutDialog.isActive()) {
            BrisariaLogger.d(TAG, "Logoutdialog is active, not showing again.");
        }
        // The logout dialog is rebuilt before every show, and it is shown whether or not
        // isActive() reported true.
        createLogoutDialog();
        showAlert(logoutDialog, LOGOUT_DIALOG);
        // Like the other show*Dialog methods, this needs the drawer and the dialog from
        // initDataAndUI.
        drawer.closeDrawer();
    }

    public void showLeaveDialog(View button) {
        if (leaveDialog.isActive()) {
            BrisariaLogger.d(TAG, "Leavedialog is active, not showing again.");
        }
        showAlert(leaveDialog, LEAVE_DIALOG);
        drawer.closeDrawer();
    }

    public void showMigrationDialog(View button) {
        if (migrationDialog.isActive()) {
            BrisariaLogger.d(TAG, "MigrationDialog is active, not showing again.");
        }
        showAlert(migrationDialog, MIGRATION_DIALOG);
        drawer.closeDrawer();
    }

    public void showOSCDialog(View button) {
        if (oscDialog.isActive()) {
            BrisariaLogger.d(TAG, "Oscdialog is active, not showing again.");
        }
        showAlert(oscDialog, OSC_DIALOG);
        drawer.closeDrawer();
    }

    public void showAlert(AlertDialogFragment dialog, String tag) {
        // Display is left to FragmentHandler under the given tag, the same tag the dialog
        // callbacks later receive.
        fragmentHandler.showAlert(dialog, tag);
    }

    public void uploadClicked(View view) {
        // A click is forwarded only when the current entry's underlying fragment is a
        // CardViewFragment.
        if (fragmentHandler != null) {
            BrisariaFragment fragment = fragmentHandler.getCurrentFragment();
            if (fragment != null) {
                Fragment appFragment = fragment.getFragment();
                BrisariaLogger.d(TAG, "fragmentClicked() on " + appFragment);

                if (appFragment != null && appFragment instanceof CardViewFragment) {
                    ((CardViewFragment) appFragment).onFragmentClicked(view);
                }
            }
        }
    }

    public void backClicked(View view) {
        BrisariaLogger.d(TAG, "backClicked()");
        // Routes the app bar back button through the same logic as the system back key.
        onBackPressed();
    }

    public void onBackPressed() {
        BrisariaLogger.d(TAG, "onBackPressed()");
        // Close the drawer if it is open
        if (drawer != null && drawer.getState() == BrisariaNavigationDrawer.State.OPENED) {
            drawer.closeDrawer();
            return;
        }
        // Let the current fragment, then the back stack handle it; otherwise show the "leave app dialog"
        if (fragmentHandler != null && fragmentHandler.getCurrentFragment() != null
                && !fragmentHandler.getCurrentFragment().onBackPressed() && !fragmentHandler.back()) {
            showLeaveDialog(null);
        }
    }

    public void onButtonClicked(View view) {
        BrisariaLogger.d(TAG, "onButtonClicked() " + view.getId());
        // Relay to the current fragment or implement here
        fragmentHandler.getCurrentFragment().onButtonPressed(view);
        if (view.getId() == R.id.uploading_cancel) {
            BrisariaLogger.d(TAG, "Cancel upload in progress");
        } else {
            BrisariaLogger.d(TAG, "Not implemented for view: " + view.getId());
        }
    }

    public void onCardClicked(BrisariaFragment fragment, CardItem cardItem, boolean isLiked) {
        // A feed item without level2 data is ignored. Comment-type items open the picture with the
        // comments view, and other items open the feed detail view.
        if (cardItem instanceof FeedItem) {
            FeedItem feedItem = (FeedItem) cardItem;
            if (feedItem.getLevel2() != null) {
                String objectType = feedItem.getLevel2().getCard().getObject_type();
                if (objectType != null && objectType.equals("comment")) {
                    openPicture(getResources().getString(R.string.comments), null, feedItem.getLevel2().getCard().getImage_key(), true);
                } else {
                    openFeedDetailView(feedItem, isLiked);
                }
            }
        } else if (cardItem instanceof ProfileCaptureCardItem) {
            // Profile capture cards open their first image in the picture detail view.
            openPicture(getString(R.string.title_profile), null, ((ProfileCaptureCardItem) cardItem).getFeature().getProperties().getFirstImageKey(), false);
        }
    }

    public void onBackStackChanged() {
        // The upload screens add themselves over the handler's fragment: the topmost one counts.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Falls back to FragmentHandler's current fragment when the container's top fragment is
        // not a BrisariaFragment.
        BrisariaFragment fragment = top instanceof BrisariaFragment ? (BrisariaFragment) top : fragmentHandler.getCurrentFragment();
        if (fragment != null) {
            BrisariaLogger.d(TAG, "onBackStackChanged() current AppBarTag " + fragment.getAppBarTag());
            String fragmentTag = fragment.getAppBarTag();

            // Review and detail screens show the back icon, while the sequence list, profile and
            // home hide it. Any other tag, or a null one, leaves the app bar as it is.
            if ((fragmentTag != null) && (fragmentTag.equals(UploadFragments.REVIEW_IMAGE.name()))) {
                setAppBarForFragment(UploadFragments.REVIEW_IMAGE, fragment);
            } else if ((fragmentTag != null) && (fragmentTag.equals(UploadFragments.REVIEW_SEQUENCE.name()))) {
                setAppBarForFragment(UploadFragments.REVIEW_SEQUENCE, fragment);
            } else if ((fragmentTag != null) && (fragmentTag.equals(UploadFragments.LIST_SEQUENCES.name()))) {
                setAppBarForFragment(UploadFragments.LIST_SEQUENCES, null);
            } else if ((fragmentTag != null) && (fragmentTag.equals(ProfileFragments.FEED_ITEM_DETAIL.name()))) {
                setAppBarTitle();
                setAppBarBackIcon(true);
            } else if ((fragmentTag != null) && (fragmentTag.equals(ProfileFragments.PHOTO_ITEM_DETAIL.name()))) {
                setAppBarTitle();
                setAppBarBackIcon(true);
            } else if ((fragmentTag != null) && (fragmentTag.equals(ProfileFragments.PROFILE.name()))) {
                setAppBarTitle();
                setAppBarBackIcon(false);
            } else if ((fragmentTag != null) && (fragmentTag.equals(HomeFragments.HOME.name()))) {
                setAppBarTitle();
                setAppBarBackIcon(false);
            }
        }

    }

    public void onDrawerOpened(View view) {
        BrisariaLogger.d(TAG, "onDrawerOpened()");
        if (drawer != null) {
            // Mirrors the drawer state into BrisariaNavigationDrawer, which onBackPressed checks
            // before closing the drawer.
            drawer.setDrawerState(BrisariaNavigationDrawer.State.OPENED);
        }
    }

    public void onDrawerClosed(View view) {
        BrisariaLogger.d(TAG, "onDrawerClosed()");
        if (drawer != null) {
            drawer.setDrawerState(BrisariaNavigationDrawer.State.CLOSED);
        }
    }

    public void onDrawerStateChanged(int state) {
        BrisariaLogger.d(TAG, "onDrawerStateChange() " + state);
    }

    public void onDrawerSlide(View view, float arg) {
    }

    public void openFeedDetailView(FeedItem feedItem, boolean isLiked) {
        // Reuses the single feed detail fragment from the Profile row, so opening another item
        // replaces what it showed.
        FeedDetailFragment fragment = (FeedDetailFragment)NAVBAR_FRAGMENTS[NavBarFragments.PROFILE.getPosition()][ProfileFragments.FEED_ITEM_DETAIL.getIndex()];
        fragment.setFeedItem(feedItem);
        setAppBarBackIcon(true);
        fragmentHandler.displayFragment(fragment, fragment.getAppBarTag(), true);
        LoggingKt.logBusinessEvent(this, new BusinessEvent.FeedItemOpened(feedItem.getKey(), isLiked, false));
    }

    public void loadFeedItem(String feedItemKey) {
        // The loaded item is posted to the UI thread and handled like a card tap with isLiked
        // false; errors and exceptions are only logged.
        FeedManager.getInstance().loadFeedItem(feedItemKey, BrisariaServerFacade.getJwt(this),
                new FeedListener() {
                    @Override
                    public void onLoaded(Action action, final Object result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCardClicked(null, (FeedItem) result, false);
                            }
                        });
                    }

                    @Override
                    public void onError(Action action, int reason) {
                        BrisariaLogger.d(TAG, action + ", " + reason);
                    }

                    @Override
                    public void onException(Action action, Exception e) {
                        BrisariaLogger.e(TAG, action.name(), e);
                    }
                });
    }

    public void openUserProfileView(String userName) {
        // Looks up the user by username, parses the first element of the returned JSON array into
        // a Profile with Gson, and opens that profile on the UI thread. An empty array makes
        // get(0) throw JSONException, which is logged.
        HttpGetTask profileGetTask = new HttpGetTask(new StringResponseListener() {
            @Override
            public void onStringResponse(String body) {
                try {
                    JSONArray obj = new JSONArray(body);
                    JSONObject prof = null;
                    if (obj != null && (prof = (JSONObject) obj.get(0)) != null) {
                        Gson gson = new Gson();
                        final Profile response = gson.fromJson(prof.toString(), Profile.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openProfileView(response.getName(), response.getKey());
                            }
                        });
                    }
                } catch (JSONException e) {
                    BrisariaLogger.d(TAG, "Error getting profile: " + e.getMessage());
                }
            }

            @Override
            public void onError(int code) {
                BrisariaLogger.d(TAG, "Error getting profile: " + code);
            }

            @Override
            public void onException(Exception e) {
                BrisariaLogger.d(TAG, "Exception getting profile: " + e.getMessage());
            }
        });
        profileGetTask.execute(String.format(Utils.HTTPS_A_BRISARIA_COM_V3 + "/users?usernames=%s&client_id=" + BrisariaApplication.ANDROID_CLIENT_ID, userName));
    }

    public void openProfileView(String userName, String userKey) {
        // The name is compared with the logged-in username, ignoring case. For example "Jane"
        // matches a stored "jane" and opens the current user's own feed screen.
        if (userName.equalsIgnoreCase(BrisariaAccountManager.getInstance().getUsername(this))) {
            CurrentUserProfileFeedsFragment fragment = new CurrentUserProfileFeedsFragment();
            //Show top page
            fragment.setMainActivity(this);
            // The username is used as the display tag in both branches.
            fragmentHandler.displayFragment(fragment, userName, true);

        } else {
            BrisariaUserProfileFragment fragment = new BrisariaUserProfileFragment();
            //Show top page
            fragment.setMainActivity(this);
            fragment.setUsername(userName);
            fragment.setUserKey(userKey);
            fragmentHandler.displayFragment(fragment, userName, false);
        }
    }

    public void openPicture(String title, LatLng targetLatLng, String targetImageKey, Boolean openCommentsView) {
        // Reuses the single photo detail fragment. A null location or a null openCommentsView
        // keeps the value from the previous opening, while the title and image key are always
        // replaced.
        ExploreFragment detailFragment = (ExploreFragment) NAVBAR_FRAGMENTS[NavBarFragments.PROFILE.getPosition()][ProfileFragments.PHOTO_ITEM_DETAIL.getIndex()];
        if (targetLatLng != null) {
            detailFragment.setTargetLocation(targetLatLng);
        }
        detailFragment.setTitle(title);
        detailFragment.setTargetImageKey(targetImageKey);
        if (openCommentsView != null) {
            detailFragment.setOpenCommentsView(openCommentsView);
        }
        // The tag is forced to PHOTO_ITEM_DETAIL so that onBackStackChanged shows the back icon
        // for this screen.
        detailFragment.setAppBarTag(ProfileFragments.PHOTO_ITEM_DETAIL.name());
        fragmentHandler.displayFragment(detailFragment, detailFragment.getAppBarTag(), true);

        // The detail screen counts as Explore, so a later selectPage for Explore returns early.
        currentPage = NavBarFragments.EXPLORE;
        LoggingKt.logBusinessEvent(this, new BusinessEvent.ImageSelected(true, targetImageKey, false));
    }

    public void onDialogCancel(String tag, View view) {
        BrisariaLogger.d(TAG, "onDialogCancel() " + tag);
        int dialogCanceled;
        // The tag is first mapped to a number and the number then picks the action; unknown tags
        // do nothing.
        switch(tag) {
            case LOGOUT_DIALOG:
                dialogCanceled = 0;
                break;
            case LEAVE_DIALOG:
                dialogCanceled = 1;
                break;
            case OSC_DIALOG:
                dialogCanceled = 2;
                break;
            case MIGRATION_DIALOG:
                dialogCanceled = 3;
                break;
            default:
                dialogCanceled = -1;
        }
        switch(dialogCanceled) {
            case 0:
                if (logoutDialog != null && logoutDialog.isActive()) {
                    logoutDialog.dismiss();
                }
                break;
            case 1:
                if (leaveDialog != null && leaveDialog.isActive()) {
                    leaveDialog.dismiss();
                }
                break;
            case 2:
                if (oscDialog != null && oscDialog.isActive()) {
                    oscDialog.dismiss();
                }
                break;
            case 3:
                // The migration dialog's negative button opens the email update screen without
                // dismissing the dialog.
                startActivity(new Intent(this, UpdateEmailActivity.class));
                break;
            default:
        }
    }

    public void onDialogNeutral(String tag, View view) {
        int dialogCanceled;
        switch(tag) {
            case MIGRATION_DIALOG:
                // Only the migration dialog has a neutral action; every other tag is ignored.
                dialogCanceled = 0;
                break;
            default:
                dialogCanceled = -1;
        }
        switch(dialogCanceled) {
            case 0:
                openBlog();
                break;
            default:
        }
    }

    private void openBlog() {
        // Opens a fixed web page in whatever app handles VIEW intents for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://blog.brisaria.com/update/2021/04/08/call-for-updates.html"));
        startActivity(browserIntent);
    }

    public void onDialogOk(String tag, View view) {
        int dialogOkAction;
        switch(tag) {
            case MIGRATION_DIALOG:
                dialogOkAction = 0;
                break;
            case LOGOUT_DIALOG:
                dialogOkAction = 1;
                break;
            case LEAVE_DIALOG:
                dialogOkAction = 2;
                break;
            default:
                dialogOkAction = -1;
        }
        switch(dialogOkAction) {
            case 0:
                // Writes "false" into the account's PARAM_MIGRATION user data, and does so only
                // while the migration dialog is active, before dismissing it.
                if (migrationDialog != null && migrationDialog.isActive()) {
                    AccountManager accountManager = AccountManager.get(BrisariaApplication.getAppContext());
                    accountManager.setUserData(BrisariaAccountManager.getInstance().getAccount(this),
                            "PARAM_MIGRATION",
                            String.valueOf(false));
                    migrationDialog.dismiss();
                }
                break;
            case 1:
                logoutUser();
                break;
            case 2:
                // OK on the leave dialog closes this activity.
                finish();
                break;
            default:
                // All options exhausted, let the current fragment handle the listener it it has one
                BrisariaFragment focusFragment = fragmentHandler.getCurrentFragment();
                if (focusFragment instanceof DialogListener) {
                    ((DialogListener) focusFragment).onDialogOk(tag, view);
                } else {
                    BrisariaLogger.d(TAG, "Fragment not instance of " + DialogListener.class.getCanonicalName());
                }

        }
    }

    public void onCancel(String tag) {
        // Let the current fragment handle the listener if it has one
        BrisariaFragment focusFragment = fragmentHandler.getCurrentFragment();
        if (focusFragment instanceof DialogListener) {
            ((DialogListener) focusFragment).onCancel(tag);
        } else {
            BrisariaLogger.d(TAG, "Fragment not instance of " + DialogListener.class.getCanonicalName());
        }
    }

    public void logoutUser() {
        // The push subscription is turned off before the account manager logs out with the stored
        // preferences.
        OneSignal.setSubscription(false);
        brisariaAccountManager.logout(this, preferences);
    }

    public void onSearchIconClicked(View view) {
        // Switches the app bar into search mode and shows the back button in place of the context
        // view.
        setSearchBarVisible(true);
        setSearchIconVisible(false);
        setAppBarTitleVisible(false);
        setAppBarBackIcon(true);
    }

    public void toast(String txt) {
        // Posted to the UI thread with the application context, so it can be called from any
        // thread.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(),
                txt,
                Toast.LENGTH_LONG).show());
    }

    @Subscribe(sticky = true)
    public void onMessage(CameraAPIChangedEvent cameraAPIChangedEvent) {
        // Clears all devices and their preferences before creating the built-in device again, so
        // the new camera API takes effect.
        DeviceManager.getInstance().getDevices().clear();
        DeviceManager.getInstance().getDevicePreferences().clear();
        createBuiltInCaptureDevice(this, preferences);
        // Removing the sticky event stops it from being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(cameraAPIChangedEvent);
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges osSubscriptionStateChanges) {
        // An alert appears only on a change between unsubscribed and subscribed, in either
        // direction; alert failures are ignored.
        if (!osSubscriptionStateChanges.getFrom().getSubscribed() && osSubscriptionStateChanges.getTo().getSubscribed()) {
            try {
                Utils.buildAlert(this, R.string.subscribe_notifications, R.string.ok);
            } catch (Exception e) {
            }
            BrisariaLogger.d(TAG, "onOSPermissionChanged to subscribe: " + osSubscriptionStateChanges);
        } else if (osSubscriptionStateChanges.getFrom().getSubscribed() && !osSubscriptionStateChanges.getTo().getSubscribed()) {
            try {
                Utils.buildAlert(this, R.string.unsubscribe_notifications, R.string.ok);
            } catch (Exception e) {
            }
            BrisariaLogger.d(TAG, "onOSPermissionChanged to unsubscribe: " + osSubscriptionStateChanges);
        }
        osSubscriptionStateChanges.getTo().getUserId();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onServerResponse(Boolean enabled) {
        // Stores the answer from AppEnabledAsyncTask in the static flag that other code can read.
        appEnabled = enabled;
    }

    public void openPlayStore(View view) {
        // Opens the app's store listing in whatever app handles the VIEW intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brisaria.app"));
        startActivity(browserIntent);
    }
}

/*
 * Hosts the app's navigation drawer and offers static account helpers for the signed-in device
 * account, its JWT and username. init sets up crash reporting, the Facebook SDK, preferences, the
 * built-in capture device, analytics and logging. It then either sends a signed-out user to the
 * authentication screen or builds the full section list. getAccount, getJwt, getUsername and
 * refreshTokens share the static AccountManager, preferences and tokensRefreshed flag, so
 * preferences must be set before the first account lookup. onResume refreshes the review and
 * upload badges, and sendLogs shares a logcat dump.
 */
package app.brisaria.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.brisaria.R;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureDeviceFactory;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.android.service.BadgeUtils;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.service.MixPanel;
import app.brisaria.android.StorageUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.mikepenz.iconics.IconicsDrawable;

import io.fabric.sdk.android.Fabric;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;

public class MainActivity extends MaterialNavigationDrawer implements MaterialAccountListener {
    private final static String TAG = MainActivity.class.getName();
    // Account manager
    private static AccountManager mAccountManager;
    /**
     * Static so that the background token refresh can write pref_current_projects; init sets it
     * before any account lookup can start that refresh.
     */
    private static SharedPreferences preferences;
    /**
     * init sets this to whether an account existed. While it is false, every getAccount call made
     * while online starts another token refresh.
     */
    private static boolean tokensRefreshed;
    /**
     * Holds the bundled drawable until init replaces it with the app-private avatar file when one
     * exists; other code reads it through getAvatar.
     */
    private static Bitmap avatar;
    /**
     * Assigned in init; logout and sendLogs call it, so they depend on init having run first.
     */
    public static BrisariaLogger brisariaLogger;
    private LocationManager locationManager;
    private MaterialSection profileSection;
    private MaterialSection uploadSection;
    private MaterialSection reviewSection;
    /**
     * Stays 0 if the package lookup in init fails, and that 0 is then sent in the Explore URL.
     */
    private int versionCode;

    public static Bitmap getAvatar() {
        return avatar;
    }

    /**
     * Overrides the drawer setup hook. The order matters: preferences must exist before the
     * capture device factory and the account lookup use them.
     */
    @Override
    public void init(Bundle bundle) {

        Fabric.with(this, new Crashlytics());
        FacebookSdk.sdkInitialize(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The DeviceManager singleton outlives this activity, so the built-in device is created
        // only once. A CameraException shows a blocking alert and init carries on without the
        // device.
        if (DeviceManager.getInstance().getDevice("builtin") == null) {
            try {
                createBuiltinCaptureDevice();
            } catch (CameraException e1) {
                buildAlert(R.string.unable_to_open_camera, R.string.ok);
            }
        }

        // The first hasSetUpAccount call may start a token refresh because the flag is still
        // false. Once an account is found the flag becomes true, so the second call just below
        // does not refresh again.
        this.tokensRefreshed = hasSetUpAccount();
        if (hasSetUpAccount()) {
            MixPanel.track(MainActivity.this, "Used Brisaria", "Photos left: " + Utils.getAllPics(this, false).size());
        } else {
            MixPanel.track(this, "Used Brisaria Not Logged In");
        }

        // Logs a Base64 SHA digest of each signing certificate of the package; any failure, such
        // as an unknown package or algorithm, is only printed.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "app.brisaria",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash:" + Base64.encodeToString(md.digest(),
                        Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Utils.initTypefaces(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The trace preference decides whether the logger writes a trace file, which sendLogs can
        // attach instead of the logcat dump.
        brisariaLogger = BrisariaLogger.getInstance(preferences.getBoolean("pref_key_write_trace", false));
        brisariaLogger.d(TAG, String.format("Android API version: %s", Build.VERSION.SDK_INT));
        brisariaLogger.d(TAG, String.format("OS version: %s", Build.VERSION.RELEASE));
        brisariaLogger.d(TAG, String.format("Device %s", Build.DEVICE));
        brisariaLogger.d(TAG, String.format("Model %s", Build.MODEL));
        brisariaLogger.d(TAG, String.format("Product %s", Build.PRODUCT));
        brisariaLogger.d(TAG, String.format("Photos left to upload: %s in %s sequences", Utils.getAllPics(this, false).size(),
                Utils.getAllSequences(this).size()));

        MixPanel.instance(this)
                .getPeople()
                .set("AndroidDevice", Build.DEVICE + ", " + Build.MODEL);
        // gather app info
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            brisariaLogger.d(TAG, String.format("Brisaria versionName: %s", packageInfo.versionName));
            versionCode = packageInfo.versionCode;
            brisariaLogger.d(TAG, String.format("Brisaria versionCode: %s", versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Starting from the bundled image leaves a usable avatar when no saved file exists.
        avatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);

        // A missing file is expected and only logged; any other I/O error is printed, and the last
        // decoded bitmap is kept.
        try {
            FileInputStream fis = openFileInput("avatar");
            avatar = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Avatar image not found");
        } catch (IOException e) {
            e.printStackTrace();
        }
        setAccountListener(this);
        // Signed out: a placeholder section and account are added, then the authentication screen
        // opens and this activity finishes without building the real sections.
        if (!tokensRefreshed) {
            this.addSection(newSection(
                    "Dummy",
                    R.drawable.ic_feed,
                    new DummyFragment()));
            this.addAccount(new MaterialAccount(getResources(), "Username", "dummy",
                    avatar,
                    R.drawable.background));
            startActivity(new Intent(this, AuthenticateActivity.class));
            finish();
        } else {
            FeedFragment feedFragment = new FeedFragment();
            addSection(newSection("Feed", R.drawable.ic_feed, feedFragment));
            this.addSection(newSection(
                    "Camera",
                    new IconicsDrawable(this, "btl-camera")
                            .sizeDp(32)
                            .color(getResources().getColor(R.color.colorWhiteTinted)),
                    new Intent(this, CameraActivity.class)));
            // Kept in a field so onResume can badge it with the number of local sequences.
            reviewSection = newSection("Review sequences", R.drawable.ic_review, new Intent(this, ReviewSequencesActivity.class));
            addSection(reviewSection);
            addDivisor();

            // An empty Criteria with enabledOnly true accepts any enabled provider. If there is no
            // provider or no last fix, the URL uses the fixed fallback coordinates below.
            Criteria criteria = new Criteria();

            String provider = locationManager.getBestProvider(criteria, true);
            Location location = null;
            if (provider != null) {
                location = locationManager.getLastKnownLocation(provider);
            }
            // The format fields are latitude, longitude and version code, for example 56.0, 13.6
            // and 0 when there is neither a location fix nor package info.
            String url = String.format(
                    "http://www.brisaria.com/#/map/im/14/%s/%s/compact?show-center&client=android&client-version=%s",
                    location != null ? location.getLatitude() : 56.0,
                    location != null ? location.getLongitude() : 13.6,
                    versionCode);
            // Below API 19 the map opens in an external viewer through ACTION_VIEW; newer versions
            // show it inside a browser fragment section.
            if (Build.VERSION.SDK_INT < 19) {
                addSection(newSection("Explore", R.drawable.ic_explore, new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            } else {
                BrowserFragment browserFragment = new BrowserFragment();
                browserFragment.url = url;
                addSection(newSection("Explore", new IconicsDrawable(this, "btl-map")
                        .sizeDp(32)
                        .color(getResources().getColor(R.color.colorWhiteTinted)), browserFragment));
            }
            addSection(newSection("Projects", R.drawable.ic_projects, new ProjectFragment()));
            ProfileFragment profileFragment = new ProfileFragment();
            // Kept so that tapping the drawer's account header can open this section.
            profileSection = newSection("Profile", R.drawable.ic_profile, profileFragment);
            addSection(profileSection);
            // Kept in a field so onResume can show the count of pictures waiting to upload.
            uploadSection = newSection("Start upload now",
                    new IconicsDrawable(this, "btl-cloud_upload")
                            .sizeDp(32)
                            .color(getResources().getColor(R.color.colorWhiteTinted)), new MaterialSectionListener() {
                        @Override
                        public void onClick(MaterialSection materialSection) {
                            Utils.startManualUpload(MainActivity.this);
                        }
                    });
            addSection(uploadSection);
            this.addBottomSection(newSection("Send debug logs", R.drawable.abc_ic_menu_share_mtrl_alpha, new MaterialSectionListener() {
                @Override
                public void onClick(MaterialSection materialSection) {
                    sendLogs();
                }
            }));

            this.addBottomSection(newSection("Join Beta Group", R.drawable.ic_settings, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/app.brisaria"))));

            // Logging out asks for confirmation first, because it clears preferences and removes
            // the account.
            this.addBottomSection(newSection("Logout", R.drawable.abc_ic_clear_mtrl_alpha, new MaterialSectionListener() {
                @Override
                public void onClick(MaterialSection materialSection) {
                    // dialog
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("Are you sure you want to log out of Brisaria?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                }
                            }).setNegativeButton("No", null).show();
                }
            }));

            this.addBottomSection(newSection("Credits", R.drawable.ic_settings, new Intent(MainActivity.this, CreditsActivity.class)));
            this.addBottomSection(newSection("Settings", R.drawable.ic_settings, new Intent(MainActivity.this, SettingsActivity.class)));

            setBackPattern(0);
            // The username comes from the account user data stored by LoginTask.finishLogin or
            // refreshTokens.
            this.addAccount(new MaterialAccount(this.getResources(), "Username", getUsername(this), avatar, R.drawable.background));
        }
    }

    /**
     * Initialises the factory with preferences, registers its device as builtin with a preference
     * file named after the device, then reads that device's configuration.
     */
    private void createBuiltinCaptureDevice() throws CameraException {
        CaptureDeviceFactory.init(this, preferences);
        CaptureDevice captureDevice = CaptureDeviceFactory.getInstance();
        DeviceManager deviceManager = DeviceManager.getInstance();
        deviceManager.addDevice("builtin",
                captureDevice,
                getSharedPreferences(captureDevice.getName(), 0));
        deviceManager.readConfiguration(captureDevice);
        BrisariaLogger.d(TAG, "Created builtin capture device " +
                captureDevice.getImplementation());
    }

    /**
     * Builds a non-cancelable dialog whose neutral button has no listener, so tapping it just
     * dismisses the dialog.
     */
    private void buildAlert(int textId, int neutralButtonTextId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                textId).setCancelable(
                false).setNeutralButton(
                neutralButtonTextId,
                null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears every default preference, not only account ones, so the trace setting and saved
     * projects are reset too.
     */
    private void logout() {
        final SharedPreferences.Editor edit = preferences.edit();
        edit.clear();
        edit.commit();
        Account account = MainActivity.getAccount(this);
        // Removal is asynchronous; with no handler given, the callback runs on the main thread,
        // shows a toast and finishes. Mixpanel is reset only when an account existed.
        if (account != null) {
            mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    Toast.makeText(
                            MainActivity.this,
                            "Account removed. Please sign back in when you restart the app.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }, null);
            // no user is logged in
            brisariaLogger.d(TAG, "Mp resetting ...");
            MixPanel.instance(this).reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tapping the account header opens the profile section; profileSection is only set for
     * signed-in users.
     */
    @Override
    public void onAccountOpening(MaterialAccount materialAccount) {
        this.onClick(profileSection);
    }

    @Override
    public void onChangeAccount(MaterialAccount materialAccount) {
    }

    /**
     * Returns the stored JWT, or null. When it is null, a background refresh starts but this call
     * still returns null; a later call can see the token once the refresh has written it.
     * getAccount may already have started a refresh before this point.
     */
    public static String getJwt(Context context) {
        Account account = getAccount(context);
        String jwt = mAccountManager.getUserData(account,
                "PARAM_JWT_TOKEN");
        if (jwt == null) {
            refreshTokens(account);
        }
        return jwt;
    }


    /**
     * Reads the username user data of the first account that getAccount finds.
     */
    public static String getUsername(Context context) {
        Account account = getAccount(context);
        return mAccountManager.getUserData(account,
                "PARAM_USERNAME");
    }

    public void startCamera(View view) {
        startActivity(new Intent(MainActivity.this, CameraActivity.class));
    }

    /**
     * Also creates the shared AccountManager on first use, which every other static helper relies
     * on. Returns the first account of type com.brisaria, or null if there is none;
     * getAccountsByType returns an empty array, not null.
     */
    public static Account getAccount(Context context) {
        Account mAccount = null;
        if (mAccountManager == null) {
            mAccountManager = AccountManager.get(context);
        }
        Account availableAccounts[] = mAccountManager.getAccountsByType(
                "com.brisaria");
        if (availableAccounts.length > 0) {
            mAccount = availableAccounts[0];
            // We only want to refresh the stored credentials once on each
            // app start.
            if (!tokensRefreshed && Utils.isOnline(context)) {
                refreshTokens(mAccount);
            }
        }
        return mAccount;
    }

    private boolean hasSetUpAccount() {
        return getAccount(this) != null;
    }

    /**
     * Signs in again with the account name and stored password on a background AsyncTask, then
     * rewrites the auth token, JWT, upload token, username, email and projects. Only email logins
     * store a password in finishLogin. Any failure is printed and the old values stay; the
     * returned string is not used.
     */
    private static void refreshTokens(Account mAccount) {
        Log.d(TAG, "refreshing tokens");
        String password = mAccountManager.getPassword(mAccount);
        // The anonymous task can only capture a final local, which is why the account is copied
        // here.
        final Account finalMAccount = mAccount;
        (new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                final BrisariaServerFacade serverAuthenticate = new BrisariaServerFacade();
                try {
                    String tokens[] = serverAuthenticate
                            .getTokensEmailPwd(
                                    params[0],
                                    params[1]);
                    mAccountManager.setAuthToken(
                            finalMAccount,
                            "Full access",
                            tokens[BrisariaServerFacade.JWT_TOKEN_POS]);
                    mAccountManager.setUserData(
                            finalMAccount,
                            "PARAM_JWT_TOKEN",
                            tokens[BrisariaServerFacade.JWT_TOKEN_POS]);
                    mAccountManager.setUserData(
                            finalMAccount,
                            "PARAM_UPLOAD_TOKEN",
                            tokens[BrisariaServerFacade.UPLOAD_TOKEN_POS]);
                    mAccountManager.setUserData(
                            finalMAccount,
                            "PARAM_USERNAME",
                            tokens[BrisariaServerFacade.USERNAME_POS]);
                    mAccountManager.setUserData(
                            finalMAccount,
                            "PARAM_EMAIL",
                            tokens[BrisariaServerFacade.EMAIL_POS]);
                    // Projects are written both to preferences under pref_current_projects and to
                    // the account user data.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString(
                            "pref_current_projects",
                            tokens[BrisariaServerFacade.ORGANIZATIONS_POS]);
                    edit.apply();
                    mAccountManager.setUserData(
                            finalMAccount,
                            "PARAM_USER_PROJECTS",
                            tokens[BrisariaServerFacade.ORGANIZATIONS_POS]);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                return "";
            }
        }).execute(mAccount.name, password);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badged sections exist only when signed in, so this check keeps onResume from
        // touching null sections after a signed-out init.
        if (hasSetUpAccount()) {

            reviewSection.setNotifications(Utils.getAllSequences(this).size());

            uploadSection.setNotifications(Utils.getAllPicsToUpload(this).size());

            BadgeUtils.updateBadge(this);
        }
    }

    /**
     * Appends the current logcat buffer to the external log file, then offers a file through a
     * share chooser.
     */
    public void sendLogs() {
        File brisariaLogFile = getLogFile();
        Log.d(TAG, "Appending log to " + brisariaLogFile.getAbsolutePath());

        // -d dumps the buffer and exits, so the read loop below reaches end of stream; -v time
        // adds timestamps.
        String cmd = "logcat -d -v time";
        InputStreamReader input = null;
        FileWriter output = null;
        try {
            Process logcat = Runtime.getRuntime().exec(cmd);
            input = new InputStreamReader(logcat.getInputStream());
            // true opens the file in append mode, so each send adds to earlier dumps instead of
            // replacing them.
            output = new FileWriter(brisariaLogFile, true);

            int read;
            // Copies the output in chunks of up to 20000 chars; read returns -1 at end of stream.
            char[] buffer = new char[20000];
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, read);
            }

            input.close();
            output.close();

            // Create and send the intent
            Intent sendIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_EMAIL,
                            new String[]{
                                    "logs@support.example"})
                    .putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Brisaria Android logs")
                    .putExtra(
                            Intent.EXTRA_TEXT,
                            "Some logs:");
            // When trace writing is on and its file exists, the trace file is attached instead of
            // the logcat file.
            if (brisariaLogFile.exists() && brisariaLogFile.canRead()) {
                if (preferences.getBoolean("pref_key_write_trace", false)) {
                    if (MainActivity.brisariaLogger.getInstance().getTracefile().exists()) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("file://" + MainActivity.brisariaLogger.getInstance().getTracefile()));
                    } else {
                        sendIntent.putExtra(
                                Intent.EXTRA_STREAM,
                                Uri.parse("file://" + brisariaLogFile));
                    }
                } else {
                    sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse("file://" + brisariaLogFile));
                }
                startActivity(Intent.createChooser(
                        sendIntent,
                        "Send logs to Brisaria ..."));
            } else {
                // If the log file is missing or unreadable, a toast is shown and the activity
                // finishes.
                Toast.makeText(
                        MainActivity.this,
                        "Attachment Error",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(
                    MainActivity.this,
                    "Unable to collect logs",
                    Toast.LENGTH_SHORT).show();
        } finally {
            // Closing again here covers the exception path; closing a reader or writer that is
            // already closed has no effect.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Always the same brisaria.log at the root of external storage; sendLogs appends to it and
     * attaches it.
     */
    public static File getLogFile() {
        final File path = Environment.getExternalStorageDirectory();
        File brisariaLogFile = new File(path, "brisaria.log");
        return brisariaLogFile;
    }

    /**
     * Asks for confirmation, and only Yes runs the default back handling.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.super.onBackPressed();
                    }
                }).setNegativeButton("No", null).show();
    }
}

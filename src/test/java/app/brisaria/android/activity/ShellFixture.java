package app.brisaria.android.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.brisaria.android.account.BrisariaAccountConstants;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.account.BrisariaServerFacade;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.testsupport.TestServer;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.CurrentUserRepository;
import com.brisaria.sdk.user.MAPUser;

import static org.robolectric.Shadows.shadowOf;

/** Steps the shell tests share: fresh statics, granted permissions, a signed-in user, waits, screen shots. */
public final class ShellFixture {

    private static final String PASSWORD = "Secret-pass1";

    private ShellFixture() {
    }

    /** Clears the singletons that outlive one test's application, grants the runtime permissions, starts the server. */
    public static void reset() throws Exception {
        AccountFixture.reset();
        Field devices = DeviceManager.class.getDeclaredField("deviceManager");
        devices.setAccessible(true);
        devices.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs a new user up on the server with the email name@domain; returns the user name. */
    public static String signUp(String domain) throws Exception {
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/v3/signup?client_id="
                + BrisariaApplication.ANDROID_CLIENT_ID).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(String.format("{\"username\":\"%s\",\"email\":\"%s\",\"password\":\"%s\"}", name,
                    name + "@" + domain, PASSWORD).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException("signup " + c.getResponseCode());
        return name;
    }

    public static String signIn() throws Exception {
        return signIn("example.org", true);
    }

    /**
     * Signs a new user up, signs in through the app's own server call and stores the account as the
     * sign-in does (without the email when storeEmail is false); the email is name@domain. Returns the user name.
     */
    public static String signIn(String domain, boolean storeEmail) throws Exception {
        String name = signUp(domain);
        String[] data = new BrisariaServerFacade().userSignInWithEmailPwd(name + "@" + domain, PASSWORD);
        Bundle userData = new Bundle();
        userData.putString(BrisariaAccountManager.PARAM_UPLOAD_TOKEN, data[BrisariaServerFacade.UPLOAD_TOKEN_POS]);
        userData.putString(BrisariaAccountManager.PARAM_USERNAME, data[BrisariaServerFacade.USERNAME_POS]);
        userData.putString(BrisariaAccountManager.PARAM_USER_UUID, data[BrisariaServerFacade.USER_UUID_POS]);
        userData.putString(BrisariaAccountManager.PARAM_JWT_TOKEN, data[BrisariaServerFacade.JWT_TOKEN_POS]);
        if (storeEmail) userData.putString(BrisariaAccountManager.PARAM_EMAIL, name + "@" + domain);
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account(name, BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA), "", userData);
        MAPLoginManager.getInstance().setCurrentUser(RuntimeEnvironment.getApplication(),
                new MAPUser(name, data[BrisariaServerFacade.USER_UUID_POS], data[BrisariaServerFacade.JWT_TOKEN_POS]));
        return name;
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static void png(Activity a, String name) throws Exception {
        png(a.getWindow().getDecorView(), name, View.MeasureSpec.EXACTLY);
    }

    /** Draws a view (e.g. a dialog's window, heightMode AT_MOST) into target/screens/<name>.png. */
    public static void png(View v, String name, int heightMode) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, heightMode));
        v.layout(0, 0, 480, v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(480, v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new java.io.File("target/screens").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}

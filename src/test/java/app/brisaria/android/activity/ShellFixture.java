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
import app.brisaria.testsupport.TestServer;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.CurrentUserRepository;
import com.brisaria.sdk.user.MAPUser;

import static org.robolectric.Shadows.shadowOf;

/** Steps the shell tests share: fresh statics, granted permissions, a signed-in user, waits, screen shots. */
public final class ShellFixture {

    private ShellFixture() {
    }

    /** Clears the singletons that outlive one test's application, grants the runtime permissions, starts the server. */
    public static void reset() throws Exception {
        for (Object[] f : new Object[][]{{BrisariaAccountManager.class, "instance"}, {CurrentUserRepository.class, "currentUser"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestServer.start();
    }

    /**
     * Signs a new user up on the server, signs in through the app's own server call and stores the
     * account as the sign-in does. Returns the user name.
     */
    public static String signIn() throws Exception {
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String email = name + "@example.org";
        String password = "Secret-pass1";
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "/v3/signup?client_id="
                + BrisariaApplication.ANDROID_CLIENT_ID).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(String.format("{\"username\":\"%s\",\"email\":\"%s\",\"password\":\"%s\"}", name, email, password)
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException("signup " + c.getResponseCode());
        String[] data = new BrisariaServerFacade().userSignInWithEmailPwd(email, password);
        Bundle userData = new Bundle();
        userData.putString(BrisariaAccountManager.PARAM_UPLOAD_TOKEN, data[BrisariaServerFacade.UPLOAD_TOKEN_POS]);
        userData.putString(BrisariaAccountManager.PARAM_USERNAME, data[BrisariaServerFacade.USERNAME_POS]);
        userData.putString(BrisariaAccountManager.PARAM_USER_UUID, data[BrisariaServerFacade.USER_UUID_POS]);
        userData.putString(BrisariaAccountManager.PARAM_JWT_TOKEN, data[BrisariaServerFacade.JWT_TOKEN_POS]);
        userData.putString(BrisariaAccountManager.PARAM_EMAIL, email);
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account(name, BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA), "", userData);
        MAPLoginManager.getInstance().setCurrentUser(RuntimeEnvironment.getApplication(),
                new MAPUser(name, data[BrisariaServerFacade.USER_UUID_POS], data[BrisariaServerFacade.JWT_TOKEN_POS]));
        return name;
    }

    /** Runs the main looper until the condition holds; background tasks talk to the server. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met within 10 s");
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static void png(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new java.io.File("target/screens").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}

package app.brisaria.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.testsupport.TestServer;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.CurrentUserRepository;
import com.brisaria.sdk.user.MAPUser;

/** Shared steps of the account tests: the server replacement, users on it, waits and screen shots. */
public final class AccountFixture {

    private AccountFixture() {
    }

    /** Clears what the app keeps in static fields, which outlive one test's application. */
    public static void reset() throws Exception {
        for (Object[] f : new Object[][]{{BrisariaAccountManager.class, "instance"}, {CurrentUserRepository.class, "currentUser"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        TestServer.start();
    }

    /** A user name no other test has used on this server run. */
    public static String newName() {
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Calls the server as another client would; returns {code, body} with the body parsed when JSON. */
    public static Object[] call(String method, String path, String json, String jwt) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path
                + (path.contains("?") ? "&" : "?") + "client_id=" + BrisariaApplication.ANDROID_CLIENT_ID).openConnection();
        c.setRequestMethod(method);
        if (jwt != null) c.setRequestProperty("Authorization", "Bearer " + jwt);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Object[]{code, body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : body};
    }

    /** Signs a user up on the server directly; returns the session token. */
    public static String signUp(String username, String email, String password) throws Exception {
        JsonObject b = new JsonObject();
        b.addProperty("username", username);
        b.addProperty("email", email);
        b.addProperty("password", password);
        return ((JsonObject) call("POST", "/v3/signup", b.toString(), null)[1]).get("token").getAsString();
    }

    /**
     * A user signed up on the server and signed in on the device as LoginTask.finishLogin leaves
     * it: the system account with its data and the SDK's current user. Returns {name, key, jwt}.
     */
    public static String[] signedIn(Context context, String email) throws Exception {
        String name = newName();
        String jwt = signUp(name, email == null ? name + "@mail.example" : email, "Secret-42");
        String key = ((JsonObject) call("GET", "/v3/me", null, jwt)[1]).get("key").getAsString();
        Bundle data = new Bundle();
        data.putString("PARAM_USERNAME", name);
        data.putString("PARAM_USER_UUID", key);
        data.putString("PARAM_JWT_TOKEN", jwt);
        data.putString("PARAM_EMAIL", email == null ? name + "@mail.example" : email);
        AccountManager.get(context).addAccountExplicitly(new Account(name, "com.brisaria"), "", data);
        MAPLoginManager.getInstance().setCurrentUser(context, new MAPUser(name, key, jwt));
        return new String[]{name, key, jwt};
    }

    /** Runs the main looper until the condition holds (background work talks to the server). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met within 10 s");
    }

    /** Draws the activity's window into target/<name>.png. */
    public static void png(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}

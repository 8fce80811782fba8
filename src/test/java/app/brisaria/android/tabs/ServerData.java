/*
 * Creates test data on the local test server through its HTTP API, and puts the app and the
 * Robolectric main looper into the states the tab tests need. signUp yields a User whose token and
 * key are then passed to setAbout, upload and comment, and which signIn or startApp turn into the
 * app's signed-in state. Every server request goes through call and send, which turn a non-success
 * status or an I/O failure into an AssertionError, so a test fails at the request itself. await
 * and awaitScript spin the main looper against a ten second wall-clock limit, and page and map
 * build on await.
 */
package app.brisaria.android.tabs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.brisaria.R;

import app.brisaria.android.account.BrisariaAccountConstants;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.ShellFixture;
import app.brisaria.android.activity.TabbedMainActivity;
import app.brisaria.testsupport.TestServer;

import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Users, sequences and comments made through the replacement server's own endpoints, and the
 * signed-in state the app keeps after a sign-in.
 */
public final class ServerData {

    /**
     * Shared by signUp and upload. Each increment keeps user names and capture time ranges apart
     * between calls in the same JVM, even when the nanoTime part of a name repeats.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    /**
     * One client serves every request made by send.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * A user made by signUp: name and email as sent, token from the signup answer, key from
     * /v3/me.
     */
    public static final class User {
        public String name, email, key, token;
    }

    /**
     * No instances; every member is static.
     */
    private ServerData() {
    }

    /** A new user with a unique name starting with the prefix (letters and digits only). */
    public static User signUp(String prefix) {
        User u = new User();
        // The pieces join left to right into a string: prefix "ann", nanoTime modulo 100000 of
        // 4321 and counter 7 give "ann43217".
        u.name = prefix + System.nanoTime() % 100000 + COUNTER.incrementAndGet();
        u.email = u.name + "@example.org";
        JsonObject body = new JsonObject();
        body.addProperty("username", u.name);
        body.addProperty("email", u.email);
        body.addProperty("password", "secret-123");
        // The token from signup authenticates the /v3/me call that yields the key, so these two
        // calls must stay in this order.
        u.token = call("POST", "/v3/signup", null, body).getAsJsonObject().get("token").getAsString();
        u.key = call("GET", "/v3/me", u.token, null).getAsJsonObject().get("key").getAsString();
        return u;
    }

    public static void setAbout(User u, String about) {
        JsonObject profile = new JsonObject(), settings = new JsonObject();
        profile.addProperty("about", about);
        settings.add("profile", profile);
        call("PATCH", "/v3/users/" + u.key + "/settings", u.token, settings);
    }

    /** Uploads one sequence of images at {lat, lon, heading} points and closes it; the image keys in capture order. */
    public static List<String> upload(User u, double[]... points) {
        // Passing true closes the session, so this overload returns the image keys.
        return upload(u, true, points);
    }

    /** Uploads images into a new session, closed (a sequence; its image keys are returned) or left open (pending images). */
    public static List<String> upload(User u, boolean close, double[]... points) {
        JsonObject type = new JsonObject();
        type.addProperty("type", "images/sequence");
        // The session answer supplies the form fields, the url the images go to, the key prefix
        // for file names and the session key used to close it.
        JsonObject session = call("POST", "/v3/me/uploads", u.token, type).getAsJsonObject();
        JsonObject fields = session.getAsJsonObject("fields");
        // Each session gets a capture time base one million apart, and images inside it are 2000
        // apart, so separate calls never overlap for up to 500 images. With a counter of 3, t is
        // 1700003000000 and image 2 is captured at 1700003004000.
        long t = 1700000000000L + COUNTER.incrementAndGet() * 1000000L;
        for (int i = 0; i < points.length; i++) {
            // Each image goes up as its own multipart request with its own boundary.
            String boundary = "----content" + i;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
                // Every session field is echoed back as a form part. The four location and time
                // fields are overwritten with this point's latitude, longitude, heading and
                // capture time, and every other field keeps the session's value.
                String value = f.getKey().equals("X-Amz-Meta-Latitude") ? "" + points[i][0]
                        : f.getKey().equals("X-Amz-Meta-Longitude") ? "" + points[i][1]
                        : f.getKey().equals("X-Amz-Meta-Compass-Angle") ? "" + points[i][2]
                        : f.getKey().equals("X-Amz-Meta-Captured-At") ? "" + (t + i * 2000L) : f.getValue().getAsString();
                part(body, boundary, f.getKey(), null, value.getBytes(StandardCharsets.UTF_8));
            }
            // The object key is the session's prefix plus the index, so image 0 with prefix "p/"
            // becomes "p/0.jpg".
            part(body, boundary, "key", null, (session.get("key_prefix").getAsString() + i + ".jpg").getBytes(StandardCharsets.UTF_8));
            // The file part comes after all the fields.
            part(body, boundary, "file", i + ".jpg", jpeg());
            // The closing boundary ends the form.
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // Sent with no Authorization header; only the form fields go with the image.
            send("POST", session.get("url").getAsString(), null, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        }
        // When the session is left open, no keys are read and the caller gets null.
        if (!close) {
            return null;
        }
        // Only a closed session is followed by the sequence query below.
        call("PUT", "/v3/me/uploads/" + session.get("key").getAsString() + "/closed", u.token, null);
        List<String> keys = new ArrayList<>();
        // Asks for one sequence of this user and takes the image_keys of the first feature on that
        // page, in the order the server lists them.
        JsonObject page = call("GET", "/v3/sequences?usernames=" + u.name + "&per_page=1", u.token, null).getAsJsonObject();
        page.getAsJsonArray("features").get(0).getAsJsonObject().getAsJsonObject("properties")
                .getAsJsonObject("coordinateProperties").getAsJsonArray("image_keys").forEach(k -> keys.add(k.getAsString()));
        return keys;
    }

    public static void comment(User u, String imageKey, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("comment", text);
        call("POST", "/v3/images/" + imageKey + "/comments", u.token, body);
    }

    /** The state the app keeps after a sign-in: the account with its user data and the SDK's current user. */
    public static void signIn(Context context, User u) {
        AccountManager am = AccountManager.get(context);
        // Existing accounts of this type are removed first, so only this user's account remains.
        for (Account a : am.getAccountsByType(BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA)) {
            am.removeAccountExplicitly(a);
        }
        Bundle data = new Bundle();
        data.putString(BrisariaAccountManager.PARAM_USERNAME, u.name);
        data.putString(BrisariaAccountManager.PARAM_USER_UUID, u.key);
        data.putString(BrisariaAccountManager.PARAM_JWT_TOKEN, u.token);
        data.putString(BrisariaAccountManager.PARAM_EMAIL, u.email);
        // The account is named after the user and has an empty password; its user data carries
        // name, key, token and email.
        am.addAccountExplicitly(new Account(u.name, BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA), "", data);
        // The SDK's current user gets the same name, key and token.
        MAPLoginManager.getInstance().setCurrentUser(context, new MAPUser(u.name, u.key, u.token));
    }

    /** Signs the user in and starts the main screen the way the app does once signed in. */
    public static TabbedMainActivity startApp(User u) {
        try {
            // reset can throw checked exceptions; any of them fails the test as an AssertionError.
            ShellFixture.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Sign-in comes first, so the account already exists when the activity is created.
        signIn(RuntimeEnvironment.getApplication(), u);
        // setup drives the activity through create, start, resume and visible.
        TabbedMainActivity activity = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
        // Runs the tasks that setup posted to the main looper before the activity is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The fragment the main screen shows now. */
    public static Fragment shown(FragmentActivity activity) {
        // Null when nothing is in fragment_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A fragment of the given type among the children of the shown fragment (the profile tab's pages), once it has a view. */
    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        // A one-element array lets the lambda store what it found.
        Object[] found = new Object[1];
        await(() -> {
            Fragment shown = shown(activity);
            // While no fragment is shown, the loop sees an empty list and await keeps waiting.
            for (Fragment f : shown == null ? new ArrayList<Fragment>() : shown.getChildFragmentManager().getFragments()) {
                // Fragments without a view yet are passed over. With several matches, the last one
                // in the list wins.
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The map of a map view, once it is ready. */
    public static MapboxMap map(MapView view) {
        MapboxMap[] map = new MapboxMap[1];
        // The callback may come later; await runs the looper until it has set the value.
        view.getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    /** Saves a picture of the screen under target/ (to look at once). */
    public static void png(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the window must have been laid out
        // first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view tree into the bitmap.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. A missing target folder makes the stream
        // throw, which fails the test.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock moving on) until the condition holds, for at most ten seconds. */
    public static void await(java.util.function.BooleanSupplier condition) {
        // The limit is measured in wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        // A condition that already holds returns at once, without running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            // Each round moves the looper's clock 20 ms and runs what falls due. The 10 ms real
            // sleep lets other threads make progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper task by task until the viewer was last given a script that starts with the prefix. */
    public static void awaitScript(WebView web, String prefix) {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // String.valueOf turns a missing URL into "null", so the check does not throw before any
        // script has been loaded.
        while (!String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith(prefix)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("last script: " + Shadows.shadowOf(web).getLastLoadedUrl());
            }
            // Tasks run one at a time, so the loop stops right after the script appears and before
            // a later task can load another. When the looper is idle, the loop sleeps so
            // background threads can post work.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    public static JsonElement call(String method, String path, String token, JsonObject json) {
        // Without a JSON object no body bytes are passed, and send picks the bodyless or empty
        // form.
        byte[] body = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
        // The path is appended to what TestServer.start() returns.
        String answer = new String(send(method, TestServer.start() + path, token, "application/json", body), StandardCharsets.UTF_8);
        // An empty answer gives a Java null, not a JSON null.
        return answer.isEmpty() ? null : JsonParser.parseString(answer);
    }

    private static byte[] send(String method, String url, String token, String contentType, byte[] body) {
        Request.Builder request = new Request.Builder().url(url)
                .method(method, body == null ? (method.equals("GET") ? null : RequestBody.create(new byte[0])) : RequestBody.create(body, MediaType.get(contentType)));
        if (token != null) {
            // The bearer header is added only when a token is passed.
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // The body is read before the status check so it can go into the failure message.
            byte[] answer = response.body().bytes();
            if (!response.isSuccessful()) {
                throw new AssertionError(method + " " + url + " -> " + response.code() + " " + new String(answer, StandardCharsets.UTF_8));
            }
            return answer;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void part(ByteArrayOutputStream out, String boundary, String name, String fileName, byte[] data) {
        // Each part is a boundary line and a Content-Disposition with the field name, followed by
        // a blank line. A file part also gets a filename and Content-Type image/jpeg.
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: image/jpeg")
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(data);
        // The CRLF after the data separates it from the next boundary.
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] jpeg() {
        try {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 48; y++) {
                    // Red (x*4) peaks at 252 for x 63 and green (y*5) peaks at 235 for y 47, so
                    // neither spills into another channel; blue stays fixed.
                    image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 0x80);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO's built-in JPEG writer encodes the gradient into the byte array.
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

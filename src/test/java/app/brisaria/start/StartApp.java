/*
 * Walks the app screen by screen, from the splash activity through each activity it starts.
 * start() holds the loop, with a screen counter and a signedIn flag. show() and collect() report
 * each screen. settle() is called between steps so that looper tasks and background threads can
 * finish. signUp() posts to the server before anything launches. signIn() drives the sign-in
 * screen through its own public handlers, found by reflection, because that activity's class is
 * only known by its simple name at run time.
 */
package app.brisaria.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.brisaria.R;
import app.brisaria.android.activity.SplashActivity;
import app.brisaria.testsupport.TestServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would, against the server replacement: the
 * Application, then the launcher activity with the permissions it asks for granted, then each
 * activity the app starts in turn. For each screen it prints the visible texts and saves a PNG
 * under target/start/. With -Dstart.user and -Dstart.password it first signs that user up on the
 * server, then signs in through the sign-in screen and answers the interest question. Run: see README ("Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /**
     * These are granted on the shadow application before the splash activity is built, so every
     * permission check the app makes finds them already held.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS"};

    @Test
    public void start() throws Exception {
        // Starting the server also sets the system property brisaria.server if it is unset; the
        // returned base URL is the one signUp posts to.
        String server = TestServer.start();
        String user = System.getProperty("start.user");
        String password = System.getProperty("start.password");
        if (user != null) {
            signUp(server, user, password);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // setup() drives the activity through create, start and resume, so its first views and any
        // activity it starts right away are already in place.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        int screen = 0;
        boolean signedIn = false;
        // The walk stops after 8 screens or when nothing new is started. For example, splash, then
        // sign-in, then question, then main gives screens 1 to 4, plus one extra number for the
        // filled-in sign-in form.
        while (activity != null && screen < 8) {
            settle();
            show(activity, ++screen);
            // The flag keeps the form from being submitted a second time if the sign-in screen
            // appears again later.
            if (user != null && !signedIn && activity.getClass().getSimpleName().equals("AuthenticateActivity")) {
                signedIn = true;
                signIn(activity, user, password);
                settle();
                show(activity, ++screen);
            }
            // The question is answered with its first choice and then submitted each time the
            // screen shows up, but only when a user was given.
            if (user != null && activity.getClass().getSimpleName().equals("SegmentationActivity")) {
                activity.findViewById(R.id.button_answer_1).performClick();
                settle();
                activity.findViewById(R.id.submit_button).performClick();
                settle();
            }
            // getNextStartedActivity removes the intent it returns. Polling up to five more times,
            // with about 2 s of settling each, allows up to 10 s for a delayed start.
            Intent next = shadowOf(app).getNextStartedActivity();
            for (int i = 0; next == null && i < 5; i++) {
                settle();
                next = shadowOf(app).getNextStartedActivity();
            }
            // An intent with no component cannot be turned into a class here, so it ends the walk
            // just as no intent does.
            if (next == null || next.getComponent() == null) {
                break;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    /** The sign-in screen's own handlers: log in, with email, the form filled in and submitted. */
    private static void signIn(Activity activity, String user, String password) throws Exception {
        // Each handler is looked up on the runtime class as a public method taking a View; if it
        // is absent, getMethod throws NoSuchMethodException and the test fails.
        for (int button : new int[]{R.id.login_button, R.id.signin_with_email_button}) {
            activity.getClass().getMethod("buttonPressed", View.class).invoke(activity, activity.findViewById(button));
            settle();
        }
        ((EditText) activity.findViewById(R.id.email)).setText(user + "@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // submit is handed the password field as its View argument, the last field filled in.
        activity.getClass().getMethod("submit", View.class).invoke(activity, activity.findViewById(R.id.password));
    }

    /** Signs the user up on the server, as done once before on another device. */
    private static void signUp(String server, String user, String password) throws Exception {
        // client_id=start identifies this client to the server; the user is the same one signIn
        // later types in, with @example.com appended.
        HttpURLConnection c = (HttpURLConnection) new URL(server + "/v3/signup?client_id=start").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        String body = "{\"username\":\"" + user + "\",\"email\":\"" + user + "@example.com\",\"password\":\"" + password + "\"}";
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode is what actually sends the request; the status is only printed, so a
        // rejected sign-up does not stop the walk.
        System.out.println("signup " + user + ": HTTP " + c.getResponseCode());
    }

    /** Lets the main looper and the app's background work (network, tasks) run for a while. */
    private static void settle() throws InterruptedException {
        // 40 rounds of idling plus 50 ms sleeps give background threads roughly 2 s of wall time,
        // with main-looper work drained between rounds.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * The PNG name joins the screen number and the simple class name, for example
     * target/start/3-AuthenticateActivity.png, so a repeated activity does not overwrite its
     * earlier picture.
     */
    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("screen " + screen + ": " + activity.getClass().getSimpleName() + " |" + texts);
        // Drawing is skipped while the decor view has no size, since createBitmap rejects a zero
        // width or height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new java.io.File("target/start").mkdirs();
            try (OutputStream out = new FileOutputStream("target/start/" + screen + "-" + activity.getClass().getSimpleName() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /**
     * Depth-first in child order, each non-empty text is followed by " |". A view that is not
     * shown ends the recursion, so nothing inside a hidden group is reported.
     */
    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(' ').append(((TextView) view).getText()).append(" |");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

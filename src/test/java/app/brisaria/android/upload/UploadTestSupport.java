package app.brisaria.android.upload;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.brisaria.R;
import app.brisaria.android.account.BrisariaAccountConstants;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.ShellFixture;
import app.brisaria.android.activity.TabbedMainActivity;

import com.brisaria.sdk.TestSequences;
import com.brisaria.sdk.internal.upload.BrisariaUploadService;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.user.MAPUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * A signed-in user with a storage folder of their own, and the main screen on its Upload tab.
 */
final class UploadTestSupport {

    private UploadTestSupport() {
    }

    /**
     * A new user signed in as the shell tests do (fresh statics, granted permissions), past the
     * e-mail check; the images go to a new storage folder.
     */
    static MAPUser signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShellFixture.reset();
        String name = ShellFixture.signIn();
        AccountManager.get(app).setUserData(new Account(name, BrisariaAccountConstants.ACCOUNT_TYPE_BRISARIA),
                BrisariaAccountManager.PARAM_MIGRATION, "false");
        File root = new File(app.getFilesDir(), "pictures" + System.nanoTime());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pre_key_storage_location", root.getPath()).putBoolean("SHOULD_RUN", false).commit();
        return MAPLoginManager.getInstance().getCurrentUser(app);
    }

    /** The capture device's folder in the storage folder: the sequence folders go there. */
    static File deviceDir() {
        return new File(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pre_key_storage_location", null), "cam");
    }

    /** The main screen, started as the launcher path does after sign-in, showing the Upload tab. */
    static TabbedMainActivity openUploadTab() throws InterruptedException {
        TabbedMainActivity activity = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
        activity.findViewById(R.id.upload_btn).performClick();
        idle();
        return activity;
    }

    /** Saves what the screen shows as a PNG under target/, to be looked at. */
    static void saveScreen(android.app.Activity activity, String name) throws java.io.IOException {
        android.view.View screen = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lays the list out on a 480x800 screen and taps the item at the position. */
    static View clickItem(RecyclerView list, int position) throws InterruptedException {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        item.performClick();
        idle();
        return item;
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}

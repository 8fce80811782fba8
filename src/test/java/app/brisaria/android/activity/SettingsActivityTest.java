package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.brisaria.R;
import app.brisaria.android.capture.DeviceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private TabbedMainActivity main;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        ShellFixture.reset();
        ShellFixture.signIn();
        main = Robolectric.buildActivity(TabbedMainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private void open(String section) {
        ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(section)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + section);
    }

    @Test
    public void sections() throws Exception {
        System.out.println("DEVICES " + DeviceManager.getInstance().getDevices());
        ShellFixture.png(settings, "settings-root");
        for (String s : new String[]{"Camera", "Capture", "Storage", "Uploading", "Map", "Developer", "Account"}) {
            open(s);
            ShellFixture.png(settings, "settings-" + s.toLowerCase());
            settings.backClicked(null);
            ShadowLooper.idleMainLooper();
        }
    }
}

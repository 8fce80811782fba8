/*
 * Opens SettingsActivity the way the main screen's drawer does and exercises its sections through
 * their preference fragments: storage folder, capture distance, focus mode, the legacy camera
 * switch, log deletion and the account links. setUp builds TabbedMainActivity, taps a drawer row
 * and starts settings from the intent that tap produced; tearDown destroys both in reverse order.
 * A Timber tree records logged messages so tests can check that an interaction was reported. open
 * moves from the root list to a section, and pick stands in for the list dialog.
 */
package app.brisaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.android.events.CameraAPIChangedEvent;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import timber.log.Timber;

/** The settings screens, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    /**
     * JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<String> logged = new ArrayList<>();
    /**
     * Planted after the activities start, so their start-up messages are not recorded; Timber's
     * trees are global, so tearDown must uproot it.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            logged.add(message);
        }
    };
    private ActivityController<TabbedMainActivity> mainController;
    private ActivityController<SettingsActivity> settingsController;
    private TabbedMainActivity main;
    private SettingsActivity settings;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        ShellFixture.reset();
        ShellFixture.signIn();
        mainController = Robolectric.buildActivity(TabbedMainActivity.class).setup();
        main = mainController.get();
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The click only records the started intent, which the next line turns into the activity.
        drawer.performItemClick(null, 1, 1);
        settingsController = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settings = settingsController.get();
        preferences = PreferenceManager.getDefaultSharedPreferences(settings);
        Timber.plant(tree);
    }

    @After
    public void tearDown() {
        Timber.uproot(tree);
        settingsController.pause().stop().destroy();
        mainController.pause().stop().destroy();
    }

    /** Taps the section's row on the root page; returns the section's preference screen. */
    @SuppressWarnings("unchecked")
    private <T> T open(String section) {
        ListView list = settings.findViewById(R.id.settings_list);
        // Only rows the list has laid out are children, so a section below the visible part would
        // not be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().equals(section)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                // Idling lets the fragment transaction commit before the container is queried; the
                // cast to T is unchecked, so a wrong type fails at the caller.
                return (T) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            }
        }
        throw new AssertionError("no row " + section);
    }

    /** What the list dialog does when an entry is picked. */
    private static void pick(ListPreference preference, String value) {
        // Like the dialog, the value is stored only if the change listener accepts it; a refusal
        // leaves the old value.
        if (preference.callChangeListener(value)) preference.setValue(value);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenFolderBecomesTheStoragePathAndAnUnwritableOneIsRefused() throws Exception {
        // A subfolder of the current storage path, the folder the chooser opens on.
        File chosen = new File(StorageUtils.getInstance().getDefaultImageStoragePath(settings), "photos");
        chosen.mkdirs();
        Preference folder = this.<SettingsFragment>open("Storage").findPreference(SettingsActivity.KEY_PREF_STORAGE_LOCATION);
        folder.performClick();
        // The chooser is started for a result, so the request is kept to feed the answer back.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());

        // The chooser opens on the storage folder: step into "photos" and confirm it.
        DirectoryChooserActivity dirChooser = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        ListView folders = dirChooser.findViewById(R.id.directoryList);
        // Item 0 is expected to be the just-created photos folder.
        folders.performItemClick(null, 0, 0);
        dirChooser.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dirChooser.isFinishing());
        // Hands the chooser's result back to settings as the platform would.
        shadowOf(settings).receiveResult(chooser, shadowOf(dirChooser).getResultCode(), shadowOf(dirChooser).getResultIntent());
        assertEquals(chosen.getPath(), StorageUtils.getInstance().getDefaultImageStoragePath(settings));
        assertEquals(chosen.getPath(), folder.getSummary().toString());
        // The change is also logged as a settings interaction.
        assertTrue(logged.contains("Biz event: " + settings.getString(R.string.settings_interacted)));
        ShellFixture.png(settings, "settings-storage");

        File missing = new File(settings.getFilesDir(), "missing");
        // A folder that doesn't exist, returned with result code 1, is rejected with a toast
        // naming it, and the stored path stays the earlier choice.
        shadowOf(settings).receiveResult(chooser, 1, new Intent().putExtra("selected_dir", missing.getPath()));
        assertEquals(settings.getString(R.string.the_mappillary_app_cannot_write_to) + " " + missing.getPath(),
                ShadowToast.getTextOfLatestToast());
        assertEquals(chosen.getPath(), StorageUtils.getInstance().getDefaultImageStoragePath(settings));
    }

    @Test
    public void captureDistanceIsStoredAsTheNumberTheCameraReads() throws Exception {
        ListPreference distance = this.<SettingsFragment>open("Capture").findPreference(SettingsActivity.KEY_PREF_CAPTURE_DISTANCE);
        // The list's values are strings, but the preference is stored as an int: "10" becomes 10,
        // with "10 m" as the summary.
        pick(distance, "10");
        assertEquals(10, preferences.getInt(SettingsActivity.KEY_PREF_CAPTURE_DISTANCE, 0));
        assertEquals("10 m", distance.getSummary().toString());
        assertTrue(logged.contains("Biz event: " + settings.getString(R.string.settings_interacted)));
        ShellFixture.png(settings, "settings-capture");
    }

    @Test
    public void focusModeIsWrittenToTheDeviceConfiguration() throws Exception {
        ListPreference focus = this.<SettingsFragment>open("Camera").findPreference(SettingsActivity.KEY_PREF_CAMERA_FOCUS_MODE);
        // The first device DeviceManager holds; the setting must reach its configuration object.
        CaptureDevice device = DeviceManager.getInstance().getDevices().values().iterator().next();
        List<CaptureSettings.AFMode> modes = device.getConfiguration().getSupportedFocusModes();
        assertEquals(modes.size(), focus.getEntryValues().length);
        // The last supported mode, so the pick is one the list offers.
        CaptureSettings.AFMode other = modes.get(modes.size() - 1);
        pick(focus, other.name());
        assertEquals(other, device.getConfiguration().getFocusMode());
        // The title ends with the chosen mode's name.
        assertTrue(focus.getTitle().toString().endsWith(other.name()));
    }

    @Test
    public void legacyCameraSwitchMakesTheMainScreenRebuildItsDevice() throws Exception {
        // Kept to compare identity after the switch goes back off.
        CaptureDevice before = DeviceManager.getInstance().getDevices().values().iterator().next();
        SwitchPreferenceCompat legacy = this.<SettingsFragment>open("Developer").findPreference(SettingsActivity.KEY_PREF_FORCE_LEGACY_CAMERA_API);
        // The first click turns the switch on; the idle lets the main screen react.
        legacy.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(legacy.isChecked());
        assertTrue(preferences.getBoolean(SettingsActivity.KEY_PREF_FORCE_LEGACY_CAMERA_API, false));
        assertEquals(CaptureDevice.Implementation.LEGACY_CAM,
                DeviceManager.getInstance().getDevices().values().iterator().next().getImplementation());
        // No sticky CameraAPIChangedEvent remains on the bus.
        assertNull(EventBus.getDefault().getStickyEvent(CameraAPIChangedEvent.class));
        // Switched off, the main screen asks for the Camera2 device again; there is no Camera2 camera
        // here, so the factory builds a new legacy device in its place.
        legacy.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(preferences.getBoolean(SettingsActivity.KEY_PREF_FORCE_LEGACY_CAMERA_API, true));
        // assertNotSame checks identity: the device is a new object, not the one held before.
        assertNotSame(before, DeviceManager.getInstance().getDevices().values().iterator().next());
        assertNull(EventBus.getDefault().getStickyEvent(CameraAPIChangedEvent.class));
    }

    @Test
    public void developerSectionDeletesTheLogsAndShowsTheVersion() throws Exception {
        SettingsFragment developer = open("Developer");
        assertEquals("Version 1.0 (1)", developer.findPreference(SettingsActivity.KEY_PREF_VERSION_INFO).getSummary().toString());
        File log = Utils.getLogFile();
        File trace = BrisariaLogger.getInstance().getTracefile();
        // The non-short-circuit | runs createNewFile even when it returns false for an existing
        // file, and exists then passes the check.
        assertTrue(log.createNewFile() | log.exists());
        // The trace folder may not exist yet, and createNewFile doesn't create parent folders.
        trace.getParentFile().mkdirs();
        assertTrue(trace.createNewFile() | trace.exists());
        // Start new logs deletes both files and confirms with a toast.
        developer.findPreference(SettingsActivity.KEY_PREF_START_NEW_LOGS).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(log.exists());
        assertFalse(trace.exists());
        assertEquals(settings.getString(R.string.logs_deleted), ShadowToast.getTextOfLatestToast());
        ShellFixture.png(settings, "settings-developer");
    }

    @Test
    public void accountShowsTheEmailAndOpensItsEditorAndOrganizationsOpensItsChooser() throws Exception {
        Preference email = this.<SettingsFragment>open("Account").findPreference(SettingsActivity.KEY_PREF_ACCOUNT_EDIT_EMAIL);
        String name = app.brisaria.android.account.BrisariaAccountManager.getInstance().getUsername(settings);
        // The summary is the account's user name at the fixture's mail domain.
        assertEquals(name + "@example.org", email.getSummary().toString());
        email.performClick();
        assertEquals(UpdateEmailActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Back to the root page, where open can find the Organizations row.
        settings.backClicked(null);
        ShadowLooper.idleMainLooper();
        // Opening Organizations starts the chooser activity, which is checked through the next
        // started intent.
        open("Organizations");
        assertEquals(OrganizationSelectionActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}

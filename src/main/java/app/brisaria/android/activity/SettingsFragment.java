/*
 * Builds one of several settings screens inside a single fragment class, choosing the preference
 * XML and its wiring from the title passed in through setTitle before preferences are created. The
 * camera screen loads the first capture device's configuration from DeviceManager, fills the
 * focus-mode list from that device's supported modes, and writes each new choice back through
 * DeviceManager. The organizations screen merges a fixed public entry with organizations stored as
 * JSON in Tray preferences. The storage, account and developer screens attach handlers that start
 * other activities, delete log files or post an event on the EventBus. While the fragment is
 * resumed, the hosting SettingsActivity listens to shared preference changes.
 */
package app.brisaria.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.Configuration;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.android.events.CameraAPIChangedEvent;
import app.brisaria.android.model.Organization;
import app.brisaria.android.preferences.FormattingStringPreference;
import app.brisaria.android.tabs.BrisariaFragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.TrayAppPreferences;
import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragmentCompat implements BrisariaFragment {

    private static final String TAG = SettingsFragment.class.getName();

    /**
     * Request code passed to startActivityForResult when the directory chooser is opened from the
     * storage location preference.
     */
    public static final int FILE_CODE = 0;

    /**
     * Selects which screen onCreatePreferences builds, and is also returned as the app bar tag, so
     * it must be set before the framework calls onCreatePreferences.
     */
    private String title;

    /**
     * Human-readable labels for focus modes, filled by the instance initializer of an anonymous
     * HashMap subclass; populateFocusList shows the bare enum name for any mode without an entry
     * here.
     */
    private Map<CaptureSettings, String> focusModeDescriptions = new HashMap() {
        {
            put(CaptureSettings.AFMode.AUTO,
                    "Autofocus. Refocuses for every shot, slow but accurate.");
            put(CaptureSettings.AFMode.FIXED,
                    "Fixed focus at infinity. Device supports manual controls.");
            put(CaptureSettings.AFMode.INFINITY, "Fixed focus at infinity.");
            put(CaptureSettings.AFMode.FIXED_NOT_MANUAL,
                    "Fixed focus, probably at infinity. Application can not change focus distance.");
            put(CaptureSettings.AFMode.CONTINUOUS_PICTURE,
                    "Continuous focus for pictures. Usually the best default option for modern phones. Always tries to focus while moving.");
            put(CaptureSettings.AFMode.EDOF, "Focusing is done digitally and continuously.");
        }
    };


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        String currentFragmentTitle = getTitle();
        if ("Organizations".equals(currentFragmentTitle)) {
            PreferenceManager.setDefaultValues(getActivity(),R.xml.preferences_organizations, false);
            addPreferencesFromResource(R.xml.preferences_organizations);
            populateOrganizationsList();
        } else if ("Camera".equals(currentFragmentTitle)) {
            PreferenceManager.setDefaultValues(getActivity(),R.xml.preferences_camera, false);
            addPreferencesFromResource(R.xml.preferences_camera);
            // setupCamera2 loads the device's stored configuration before the list is built, so
            // the focus entries and title below reflect saved values.
            setupCamera2();
            // Requires at least one registered device, because iterator().next() throws on an
            // empty map. setupCamera2 takes the same first key, so both steps work on the same
            // device.
            String firstDeviceId = DeviceManager.getInstance().getDevices().keySet().iterator().next();
            final CaptureDevice captureDevice = DeviceManager.getInstance().getDevice(firstDeviceId);
            if (captureDevice==null) {
                BrisariaLogger.d(TAG, "Could not populate focuslist");
                Toast.makeText(getActivity(), R.string.camera_not_found, Toast.LENGTH_LONG).show();
            } else {
                populateFocusList(captureDevice);
                updateConfigList(captureDevice);
                Preference focusModePreference = findPreference("pref_key_camera_focus_mode");
                focusModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        try {
                            // Entry values are the enum names written by populateFocusList, so
                            // valueOf maps the chosen entry straight back to a mode; an unknown
                            // name is logged and the device configuration is left as it was.
                            CaptureSettings.AFMode selected = CaptureSettings.AFMode.valueOf((String) newValue);
                            captureDevice.getConfiguration().setFocusMode(selected);
                            // The title is rebuilt from the updated configuration first, then the
                            // change is persisted through DeviceManager.
                            updateConfigList(captureDevice);
                            DeviceManager.getInstance().writeConfiguration(captureDevice);
                            BrisariaLogger.d(TAG, "Updated focusmode for " + captureDevice.getName() + " to " +
                                    captureDevice.getConfiguration().getFocusMode());
                        } catch (IllegalArgumentException e) {
                            BrisariaLogger.e(TAG, "Could not update focusmode for value: " + newValue, e);
                        }
                        // Returning true lets the ListPreference store the new value, even when
                        // parsing failed above.
                        return true;
                    }
                });
            }
        } else if ("Capture".equals(currentFragmentTitle)) {
            addPreferencesFromResource(R.xml.preferences_capturing);
            PreferenceManager.setDefaultValues(getActivity(),R.xml.preferences_capturing, false);
        } else if ("Storage".equals(currentFragmentTitle)) {
            PreferenceManager.setDefaultValues(getActivity(),R.xml.preferences_storage, false);
            addPreferencesFromResource(R.xml.preferences_storage);

            // The SD card switch is hidden on versions before KitKat, or when no private app
            // folder exists on an SD card.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                    || StorageUtils.getSDCardPrivateAppFolderPath(getContext())==null)
            {
                Preference prefUseSDCard = findPreference("pref_use_sd_card");
                prefUseSDCard.setVisible(false);
            }
            // Runs after the SD switch may have been hidden, and decides separately whether the
            // folder picker is shown.
            setupVisibilityForStorageSetting();
            initFileChooser();


        } else if ("Uploading".equals(currentFragmentTitle)) {
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_uploading, false);
            addPreferencesFromResource(R.xml.preferences_uploading);
        } else if ("Map".equals(currentFragmentTitle)) {
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_map, false);
            addPreferencesFromResource(R.xml.preferences_map);
        } else if ("Account".equals(currentFragmentTitle)) {
            PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences_account, false);
            addPreferencesFromResource(R.xml.preferences_account);
            Preference emailPref = findPreference("pref_key_email");
            // The summary is set only here, when the screen is built.
            emailPref.setSummary(BrisariaAccountManager.getInstance().getEmail(getContext()));
            emailPref.setOnPreferenceClickListener(clickedPreference -> {
                Intent updateEmailIntent = new Intent(getContext(), UpdateEmailActivity.class);
                startActivity(updateEmailIntent);
                return true; // inform caller that click has been handled
            });

        }
        else if ("Developer".equals(currentFragmentTitle)) {
            addPreferencesFromResource(R.xml.preferences_developer);
            PreferenceManager.setDefaultValues(getActivity(),R.xml.preferences_developer, false);

            // Deletes the current log file and the trace file; the confirmation toast is posted to
            // the UI thread through runOnUiThread.
            findPreference("pref_key_start_new_logs").setOnPreferenceClickListener(clickedPreference -> {
                Utils.cascadingDelete(Utils.getLogFile());
                Utils.cascadingDelete(BrisariaLogger.getInstance().getTracefile());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.logs_deleted,
                                Toast.LENGTH_SHORT).show();
                    }
                });

                return true;
            });
             PackageInfo pinfo = null;
            try {
                // Flags 0 request no optional package data; only versionName and versionCode are
                // read below.
                pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            findPreference("preference_version_info").setSummary(String.format(getString(R.string.version_info_format),pinfo.versionName, pinfo.versionCode));
            findPreference("pref_key_write_trace").setSummary(String.format(getString(R.string.trace_format), BrisariaLogger.getInstance().getTracefile().getAbsolutePath()));

            findPreference("pref_key_force_legacy_camera_api").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SwitchPreferenceCompat legacyApiSwitch = ((SwitchPreferenceCompat)preference);
                    // The switch is set by hand and false is returned, so the framework does not
                    // apply the value itself; setChecked both updates the switch and stores the
                    // value. The event is posted sticky, so a subscriber that registers later
                    // still receives the most recent one.
                    boolean checked = ((boolean) newValue);
                    legacyApiSwitch.setChecked(checked);
                    EventBus.getDefault().postSticky(new CameraAPIChangedEvent());
                    return false;
                }
            });

        }

        // Applied after every branch, including when no branch matched.
        getActivity().setTheme(R.style.BrisariaPreference);

    }


    /**
     * Gives the storage location preference the default image path from StorageUtils as both its
     * default and its current value, and takes the title and summary formats from string
     * resources. The change listener returns false, so values routed through the preference
     * framework are rejected. A click instead opens DirectoryChooserActivity, configured to
     * suggest a new folder named "mapillarypics", to let the user rename it, to refuse read-only
     * directories, and to start at the default image path.
     */
    private void initFileChooser() {
        FormattingStringPreference folderPref = (FormattingStringPreference) findPreference("pre_key_storage_location");
        folderPref.setDefaultValue(StorageUtils.getInstance().getDefaultImageStoragePath(getActivity()));
        folderPref.setSummaryFormat(getString(R.string.picture_storage_location_summary));
        folderPref.setTitleFormat(getString(R.string.picture_storage_location_title));
        folderPref.setCurrentValue(StorageUtils.getInstance().getDefaultImageStoragePath(getActivity()));
        folderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return false;
            }
        });
        folderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);

                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("mapillarypics")
                        .allowReadOnlyDirectory(false)
                        .allowNewDirectoryNameModification(true)
                        .initialDirectory(StorageUtils.getInstance().getDefaultImageStoragePath(getActivity() ))
                        .build();

                chooserIntent.putExtra("config", config);

                // Started from the fragment, so the result is delivered to the fragment's
                // onActivityResult with FILE_CODE as the request code.
                startActivityForResult(chooserIntent, FILE_CODE);
                return true;
            }
        });



    }

    /**
     * Shows the storage location preference by default and hides it only when SD card storage is
     * switched on, the device runs a version above KitKat, and a private SD folder exists. An
     * unset switch falls back to the use_sd_card resource read as a boolean. On KitKat itself the
     * SD switch can be visible while the location stays shown, because this check needs a version
     * strictly above KitKat. The null checks let the method run on screens that lack the
     * preference.
     */
    public void setupVisibilityForStorageSetting() {
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.
                getDefaultSharedPreferences(getActivity().getApplicationContext());

        Preference prefStorage = findPreference("pre_key_storage_location");

        boolean useSDCardProperty = Utils.parseStringResourceAsBoolean(getResources(), R.string.use_sd_card);

        if (prefStorage!=null)
            prefStorage.setVisible(true);
        if (sharedPreferences!=null && sharedPreferences.getBoolean("pref_use_sd_card", useSDCardProperty)
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && StorageUtils.getSDCardPrivateAppFolderPath(getContext())!=null) {
            if (prefStorage!=null)
                prefStorage.setVisible(false);
        }
    }

    /**
     * Reads the stored configuration into the first device, then fills the focus list and title;
     * onCreatePreferences repeats the last two calls for the device it looks up.
     */
    private void setupCamera2() {
        DeviceManager dm = DeviceManager.getInstance();
        CaptureDevice device = dm.getDevice(DeviceManager.getInstance().getDevices().keySet().iterator().next());
        dm.readConfiguration(device);

        populateFocusList(device);
        updateConfigList(device);

    }

    /**
     * Builds the title as "<focus mode title> (<device name>) <mode>", adding a newline and the
     * calibration name when a calibration is set. For example, device "cam0" in mode AUTO with no
     * calibration gives "<focus mode title> (cam0) AUTO". The list value is set to the mode's enum
     * name, so the checked entry matches the configuration.
     */
    private void updateConfigList(CaptureDevice device) {
        String expertExtension = "";

        Configuration.FocusCalibration calibration = device.getConfiguration().getFocusCalibration();
        if (calibration != null) {
            expertExtension += "\n" + calibration.name();
        }
        Preference focusprf = findPreference("pref_key_camera_focus_mode");
        focusprf.setTitle(getString(R.string.focus_mode_title) +" (" + device.getName() + ") "
                + device.getConfiguration().getFocusMode() + expertExtension);
        focusprf = findPreference("pref_key_camera_focus_mode");
        ((ListPreference) focusprf).setValue(device.getConfiguration().getFocusMode().name());
        focusprf.setTitle(getString(R.string.focus_mode_title) + " (" + device.getName() + ") "
                + device.getConfiguration().getFocusMode() + expertExtension);
        BrisariaLogger.d(TAG, "Set device name: "  + device.getName());
    }

    public void populateOrganizationsList() {

        Gson gson = new Gson();
        String currentOrgsJson = new TrayAppPreferences(getActivity()).getString("pref_current_organizations", "[]");
        // Gson parses into a generic list of maps, so the cast is unchecked and the "key" and
        // "name" values are cast to CharSequence below.
        List<Map<String, Object>> currentOrgsMapList = (List<Map<String, Object>>) gson.fromJson(currentOrgsJson, List.class);

        ArrayList<CharSequence> orgKeys = new ArrayList<>();
        ArrayList<CharSequence> orgs = new ArrayList<>();

        // The public entry always comes first, so the list has at least one choice even when the
        // stored JSON is "[]". Keys and names are appended in the same loop, keeping index i in
        // both arrays on the same organization. Example: stored [{"key":"a","name":"A"}] gives
        // values [public key, "a"] and entries [public name, "A"].
        orgKeys.add(Organization.PublicBrisaria.getKey());
        orgs.add(Organization.PublicBrisaria.getName());
        // Gson returns null rather than a list for empty JSON input.
        if (currentOrgsMapList != null) {
            for (Map<String, Object> org : currentOrgsMapList) {
                orgKeys.add((CharSequence) org.get("key"));
                orgs.add((CharSequence) org.get("name"));
            }
        }
        ListPreference prefOrganization = (ListPreference) findPreference(SettingsActivity.KEY_PREF_ACTIVE_ORGANIZATION_ID);
        prefOrganization.setEntryValues(orgKeys.toArray(new CharSequence[orgKeys.size()]));
        prefOrganization.setEntries(orgs.toArray(new CharSequence[orgs.size()]));
    }

    /**
     * Fills the focus list from the device's supported modes: entry values are enum names and
     * entries are descriptions, falling back to the name. For example, supported [AUTO, EDOF]
     * gives values ["AUTO", "EDOF"] and the two description strings as entries.
     */
    private void populateFocusList(CaptureDevice device) {
        ListPreference prefFocusMode = (ListPreference) findPreference("pref_key_camera_focus_mode");

        ArrayList<CharSequence> keys = new ArrayList<>();
        ArrayList<CharSequence> modes = new ArrayList<>();
        List<CaptureSettings.AFMode> supportedFocusModes = device.getConfiguration().getSupportedFocusModes();
        for (CaptureSettings.AFMode f : supportedFocusModes) {
            BrisariaLogger.d(TAG, "Adding focus mode: " + f);
            keys.add(f.name());
            modes.add(focusModeDescriptions.get(f) != null ? focusModeDescriptions.get(f) : f.name());
        }

        // Both lists get exactly one element per supported mode, so sizing the arrays by
        // supportedFocusModes matches them.
        prefFocusMode.setEntryValues(keys.toArray(new CharSequence[supportedFocusModes.size()]));
        prefFocusMode.setEntries(modes.toArray(new CharSequence[supportedFocusModes.size()]));
    }
    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onButtonPressed(View i) {

    }

    @Override
    public void adjustComponentVisibility() {

    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public String getAppBarTag() {
        return title;
    }

    @Override
    public int getScreenOrientation() {
        return 0;
    }

    @Override
    public void onResume() {
        // Paired with the unregistration in onPause, so the activity only receives changes while
        // this fragment is resumed; the cast requires the host to be a SettingsActivity, or it
        // throws ClassCastException.
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener((SettingsActivity)getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener((SettingsActivity)getActivity());
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}

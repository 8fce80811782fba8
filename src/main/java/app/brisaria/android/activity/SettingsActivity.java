/*
 * Runs the settings screen: a root list of category headers, where tapping a header swaps in that
 * category's settings fragment through FragmentHandler, or opens the organization picker for
 * Organizations. currentFragment is the shared state: every navigation path updates it and the app
 * bar title, and the lifecycle and preference callbacks read its title to decide what to do.
 * onCreate must run first, because it builds the fragment map, sets the static header list and
 * obtains the preferences used later. While the activity is resumed, it listens for preference
 * changes to log analytics events per category and to refresh the storage page after a directory
 * is chosen.
 */
package app.brisaria.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.preferences.FormattingStringPreference;
import app.brisaria.android.tabs.FragmentHandler;
import app.brisaria.android.tabs.BrisariaFragment;

import autovalue.shaded.com.google.common.common.collect.Lists;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static app.brisaria.android.analytics.LoggingKt.logBusinessEvent;

/**
 * Acts as both the back stack listener given to FragmentHandler and the shared preference listener
 * registered in onResume.
 */
public class SettingsActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Public SharedPreferences keys shared by name with other code; within this class only some are
   * read or compared against changed keys.
   */
  public static final String KEY_POWER_SAVING_MODE = "pref_power_saving_mode";
  public static final String KEY_PREVENT_OVERHEATING = "pref_prevent_overheating";
  public static final String KEY_PREF_MAKE_SHUTTER_SOUND = "pref_key_make_shutter_sound";
  public static final String KEY_PREF_CURRENT_CAPTURE_MODE = "current_capture_mode";
  public static final String KEY_PREF_CURRENT_DIRECTION_MODE = "current_direction_mode";
  public static final String KEY_PREF_ANIMATE_SHUTTER_ON_CAPTURE = "key_animate_shutter_on_capture";
  public static final String KEY_PREF_AUTO_BREAK_SEQUENCES = "pref_key_auto_break_sequences";
  public static final String KEY_PREF_BATTERY_THRESHOLD = "pref_key_battery_threshold";
  public static final String KEY_PREF_CAMERA_DELAY_MIN_THRESHOLD_IN_MILLIS = "pref_key_camera_delay_min_threshold_millis";
  public static final String KEY_PREF_CAMERA_FOCUS_MODE = "pref_key_camera_focus_mode";
  public static final String KEY_PREF_CAMERA_PAUSE_DOWNWARDS ="pref_key_camera_pause_downwards";
  public static final String KEY_PREF_CAPTURE_DISTANCE = "pref_key_capture_distance";
  public static final String KEY_PREF_CURRENT_ORGANIZATIONS = "pref_current_organizations";
  public static final String KEY_PREF_COMPASS_CHANGE = "pref_key_capture_compass_change";
  public static final String KEY_PREF_DISKSPACE_THRESHOLD = "pref_key_diskspace_threshold";
  public static final String KEY_PREF_DISTANCE_MODE = "pref_key_distance_mode";
  public static final String KEY_PREF_FORCE_LEGACY_CAMERA_API = "pref_key_force_legacy_camera_api";
  public static final String KEY_PREF_MIN_SEQUENCE_BREAK_DISTANCE = "pref_key_min_sequence_break_distance";
  public static final String KEY_PREF_PAUSE_ON_SHAKE = "pref_key_pause_on_shake";
  public static final String PREF_KEY_PAUSE_ON_TILT = "pref_key_pause_on_tilt";
  public static final String PREF_KEY_MAX_TILT = "pref_key_max_tilt";
  public static final String KEY_PREF_RELAXED_ACCURACY_LIMITS = "pref_key_relaxed_accuracy_limits";
  public static final String KEY_PREF_SEQUENCES_TO_UPLOAD = "pref_key_sequences_to_upload";
  public static final String KEY_PREF_SEQUENCE_CENTI_DELAY = "pref_key_sequence_centi_delay";
  public static final String KEY_PREF_SHOW_DETAILED_STATS = "pref_key_show_detailed_stats";
  public static final String KEY_PREF_SKIP_LOCATION = "pref_key_skip_location_check";
  public static final String KEY_PREF_START_NEW_LOGS = "pref_key_start_new_logs";
  public static final String KEY_PREF_TAKE_LOWRES_PICS = "pref_take_lowres_pics";
  public static final String KEY_PREF_USE_SD_CARD = "pref_use_sd_card";
  public static final String KEY_PREF_USE_VOLUME_BUTTONS = "pref_use_volume_buttons";
  public static final String KEY_PREF_VERSION_INFO = "preference_version_info";
  public static final String KEY_PREF_WRITE_TRACE = "pref_key_write_trace";
  public static final String KEY_UPLOAD_THREADS = "pref_key_upload_threads";
  public static final String KEY_PREF_ACCOUNT_EDIT_EMAIL = "pref_key_email";
  public static final String KEY_PREF_STORAGE_LOCATION = "pre_key_storage_location";
  public static final String KEY_PREF_UPLOAD_OVER_CELL = "pref_key_upload_over_cell";
  public static final String KEY_LAST_MAP_LOCATION = "key_last_map_location";
  public static final String KEY_PREF_ACTIVE_ORGANIZATION_ID = "pref_key_active_organization_id";
  public static final String KEY_PREF_ACTIVE_ORGANIZATION_NAME ="pref_key_active_organization_name" ;
  public static final String KEY_PREF_ACTIVE_PROJECT_ID = "pref_key_active_project_id";
  public static final String KEY_PREF_ACTIVE_PROJECT_NAME = "pref_key_active_project_name";
  public static final String KEY_PREF_ACTIVE_ORGANIZATION_TYPE = "pref_key_active_organization_type";
  public static final String KEY_OPEN_ORIENTATION_LANDSCAPE = "open_in_landscape";
  public static final String PREF_KEY_BASEMAP_STYLE = "pref_key_basemap_style";

  /**
   * Category titles serve as the header labels, the keys of the fragments map and the fragment
   * titles. onButtonClicked looks fragments up by the tapped label's exact text, so these strings
   * must match the header labels exactly, because the map lookup is case sensitive.
   */
  public static final String STORAGE = "Storage";
  public static final String CAPTURE = "Capture";
  public static final String CAMERA = "Camera";
  public static final String DEVELOPER = "Developer";
  public static final String UPLOADING = "Uploading";
  public static final String MAP = "Map";
  public static final String ORGANIZATIONS = "Organizations";
  public static final String ACCOUNT = "Account";
  private static final String TAG = SettingsActivity.class.getName();

  /**
   * Created once in onCreate, with this activity passed both as the host and as the back stack
   * listener.
   */
  private FragmentHandler fragmentHandler;
  /**
   * Fragment currently on screen; onPause, onResume, onActivityResult and
   * onSharedPreferenceChanged all read its title, so it must be set before any of them run.
   */
  private BrisariaFragment currentFragment;

  /**
   * Holds one fragment per category except Organizations, which starts another activity instead;
   * the same instance is reused on every later tap.
   */
  private Map<String, BrisariaFragment> fragments = new HashMap<>();
  /**
   * Default shared preferences, assigned at the end of onCreate; the null checks in onPause and
   * onResume guard use before that point.
   */
  private SharedPreferences preferences;

  public FragmentHandler getFragmentHandler() {
    return fragmentHandler;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    setContentView(R.layout.activity_settings);

    // The caller can pass this extra to lock the screen to landscape; when it is absent the
    // default false leaves the orientation untouched.
    boolean openInLandscape = getIntent().getBooleanExtra(KEY_OPEN_ORIENTATION_LANDSCAPE, false);
    if (openInLandscape) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    if (null == fragmentHandler) {
      fragmentHandler = new FragmentHandler(this, this);
    }

    // The map must be filled before the headers can be tapped, because onButtonClicked resolves
    // them through it.
    initFragments();

    // The header list is a static field of SettingsRootFragment, set here before the root fragment
    // is created. Each header's label is one of the category constants, so the label text later
    // doubles as the lookup key.
    SettingsRootFragment.list = Lists.newArrayList(
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_private_orgs, ORGANIZATIONS),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_camera,CAMERA),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_capture,CAPTURE),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_storage,STORAGE),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_uploading,UPLOADING),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_map,MAP),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_developer,DEVELOPER),
        new SettingsRootFragment.SettingsHeader(R.drawable.ic_settings_account,ACCOUNT));
    SettingsRootFragment rootFragment = new SettingsRootFragment();
    rootFragment.setTitle(getString(R.string.title_settings));
    currentFragment = rootFragment;
    // Unlike category taps, which pass true, the root is shown with false, matching its role as
    // the last page before backClicked finishes the activity.
    fragmentHandler.displayFragment(currentFragment, currentFragment.getAppBarTag(), false);
    setAppBar(currentFragment.getTitle());
    // Obtained after the first fragment is shown; onResume, which runs after onCreate, registers
    // the change listener on it.
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }

  /**
   * Each SettingsFragment gets its category title, which onSharedPreferenceChanged and
   * onActivityResult later compare against to tell which page is showing.
   */
  private void initFragments() {
    SettingsFragment f = new SettingsFragment();
    f.setTitle(CAMERA);
    fragments.put(CAMERA, f);
    f = new SettingsFragment();
    f.setTitle(CAPTURE);
    fragments.put(CAPTURE, f);
    f = new SettingsFragment();
    f.setTitle(STORAGE);
    fragments.put(STORAGE, f);
    f = new SettingsFragment();
    f.setTitle(UPLOADING);
    fragments.put(UPLOADING, f);
    f = new SettingsFragment();
    f.setTitle(MAP);
    fragments.put(MAP, f);
    f = new SettingsFragment();
    f.setTitle(DEVELOPER);
    fragments.put(DEVELOPER, f);
    f = new SettingsFragment();
    f.setTitle(ACCOUNT);
    fragments.put(ACCOUNT, f);
  }

  /**
   * Puts the app bar in the plain settings layout: the back button is shown, the context and
   * search views are hidden, and the given title is set.
   */
  public void setAppBar(String title){
    findViewById(R.id.app_bar_back).setVisibility(View.VISIBLE);
    findViewById(R.id.app_bar_context).setVisibility(View.GONE);
    findViewById(R.id.app_bar_search).setVisibility(View.GONE);
    findViewById(R.id.app_bar_search_icon).setVisibility(View.GONE);
    ((TextView)findViewById(R.id.app_bar_title)).setText(title);
  }
  /**
   * Only logs the id of the tapped view; it performs no navigation.
   */
  @SuppressWarnings("unused")
  public void appbarClicked(View view){
    BrisariaLogger.d(TAG, "appbarClicked() "+view.getId());

  }
  /**
   * Stops listening for preference changes unless the Storage page is showing. Staying registered
   * there lets the storage location that onActivityResult writes, which Android delivers before
   * onResume, still reach onSharedPreferenceChanged.
   */
  @Override
  protected void onPause(){
    boolean writeTrace = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(KEY_PREF_WRITE_TRACE, false);
    if (null != preferences && !currentFragment.getTitle().equals(SettingsActivity.STORAGE)){
      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    // Passes the current write-trace preference to the logger each time the screen is paused.
    BrisariaLogger.getInstance(writeTrace);
    super.onPause();
  }
  @Override
  public void onContentChanged(){
    super.onContentChanged();
  }
  /**
   * Does nothing; currentFragment and the title are instead resynced directly in backClicked and
   * onBackPressed after each pop.
   */
  @Override
  public void onBackStackChanged() {

  }
  /**
   * Handles the app bar back button. On any page other than the root it pops one fragment, then
   * reads the handler's new current fragment so that currentFragment and the title match what is
   * displayed.
   */
  @SuppressWarnings("unused")
  public void backClicked(View view){
    // Settings root fragment is the final fragment on the back stack - after this exit the settings view
    if (currentFragment instanceof SettingsRootFragment){
      finish();
      overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    } else {
      getFragmentHandler().back();
      currentFragment = getFragmentHandler().getCurrentFragment();
      setAppBar(getFragmentHandler().getCurrentFragment().getTitle());
    }
  }
  /**
   * Uses the text of the tapped header's label view as the category key. For example, tapping the
   * "Camera" header runs fragments.get("Camera"), shows that fragment with tag "Camera" and true,
   * and sets the title. An Organizations label, compared ignoring case, starts
   * OrganizationSelectionActivity and leaves currentFragment unchanged.
   */
  @SuppressWarnings("unused")
  public void onButtonClicked(View view) {
    TextView text = view.findViewById(R.id.label);
    String title = text.getText().toString();
    BrisariaLogger.d(TAG, title);
    if (title.equalsIgnoreCase(ORGANIZATIONS)){
      Intent intent = new Intent(this, OrganizationSelectionActivity.class);
      startActivity(intent);
    } else {
      BrisariaFragment fragment = fragments.get(title);
      currentFragment = fragment;
      fragmentHandler.displayFragment(fragment, title, true);
      setAppBar(fragment.getTitle());
    }
  }
  /**
   * Registers the listener again and redisplays the page that was showing, so returning from
   * another activity lands on the same category.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (null != preferences) {
      preferences.registerOnSharedPreferenceChangeListener(this);
    }

    fragmentHandler.displayFragment(currentFragment, currentFragment.getAppBarTag(), false);
  }

  /**
   * Only the result code is checked; a result of 1 is read as a chosen directory in the
   * "selected_dir" extra. An unwritable directory shows a toast and returns, so the stored
   * location stays unchanged.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == 1){
      String newDir = data.getStringExtra("selected_dir");
      BrisariaLogger.d(TAG, newDir);
      File f =new File(newDir);
      if (!StorageUtils.canWriteDirectory(f)) {
        Toast.makeText(getApplicationContext(), getString(R.string.the_mappillary_app_cannot_write_to) + " " + f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        return;
      }
      // commit writes synchronously, so the new value is stored and any registered listener has
      // run before the preference row is updated below.
      preferences.edit().putString(KEY_PREF_STORAGE_LOCATION, newDir).commit();
      // The cast to SettingsFragment holds here, because only initFragments' SettingsFragment
      // instances carry the Storage title.
      if (currentFragment.getTitle().equals(SettingsActivity.STORAGE)){
        ((FormattingStringPreference) ((SettingsFragment) currentFragment).findPreference(KEY_PREF_STORAGE_LOCATION)).setCurrentValue(newDir);
      }
    }
  }
  /**
   * The current fragment gets the first chance to consume back. Only if it declines is the handler
   * asked to pop, and only if that also fails does the activity finish. If either step handled it,
   * currentFragment and the title are reread from the handler.
   */
  @Override
  public void onBackPressed() {
    if (!fragmentHandler.getCurrentFragment().onBackPressed() && !fragmentHandler.back()) {
      finish();
      overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    } else {
      currentFragment = fragmentHandler.getCurrentFragment();
      setAppBar(currentFragment.getTitle());
    }
  }

  /**
   * Each branch requires both the changed key and the title of the page on screen, so a change
   * logs or refreshes only while its category page is displayed. The preferences parameter shadows
   * the field, and the map branch reads the field explicitly through this.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key){
    // Show the default image storage path in the storage location summary
    if ((currentFragment.getTitle().equals(STORAGE)) && key.equals(KEY_PREF_STORAGE_LOCATION)){
      ((SettingsFragment) currentFragment).findPreference(KEY_PREF_STORAGE_LOCATION)
          .setSummary(getString(R.string.picture_storage_location_summary, StorageUtils.getInstance().getDefaultImageStoragePath(this)));
      // Logged right after the storage summary is rewritten to show the default image storage
      // path.
      logBusinessEvent(SettingsActivity.this, BusinessEvent.FileBrowserInteracted.INSTANCE);
    }
    // refresh the settings screen to reflect this action immediately
    if ((currentFragment.getTitle().equals(STORAGE)) && key.equals(KEY_PREF_USE_SD_CARD)){
      ((SettingsFragment) currentFragment).setupVisibilityForStorageSetting();
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_sd_card),true));
    }
    // Camera settings
    if ((currentFragment.getTitle().equals(CAMERA)) && key.equals(KEY_PREF_MAKE_SHUTTER_SOUND)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_shutter_sound),true));
    } else if ((currentFragment.getTitle().equals(CAMERA)) && key.equals(KEY_PREF_TAKE_LOWRES_PICS)){
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_low_resolution),true));
    } else if ((currentFragment.getTitle().equals(CAMERA)) && key.equals(KEY_PREF_USE_VOLUME_BUTTONS)){
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_volume_key),true));
    }

    // Capture settings
    if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_DISTANCE_MODE)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_distance_capture),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_SEQUENCE_CENTI_DELAY)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_time_threshold),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_CAPTURE_DISTANCE)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_distance_threshold),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_COMPASS_CHANGE)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_compass_threshold),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_CAMERA_PAUSE_DOWNWARDS)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_pause_facedown),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_PAUSE_ON_SHAKE)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_pause_tilting),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(PREF_KEY_MAX_TILT)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_max_tilt),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_POWER_SAVING_MODE)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_low_power_mode),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREVENT_OVERHEATING)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_prevent_overheating),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_BATTERY_THRESHOLD)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_battery_limit),true));
    } else if ((currentFragment.getTitle().equals(CAPTURE)) && key.equals(KEY_PREF_MIN_SEQUENCE_BREAK_DISTANCE)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_sequence_break),true));
    }

    // Storage settings
    if ((currentFragment.getTitle().equals(STORAGE)) && key.equals(KEY_PREF_DISKSPACE_THRESHOLD)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_low_storage_warning),true));
    }

    // Uploading settings
    if ((currentFragment.getTitle().equals(UPLOADING)) && key.equals(KEY_PREF_UPLOAD_OVER_CELL)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_upload_3g_4g),true));
    } else if ((currentFragment.getTitle().equals(UPLOADING)) && key.equals(KEY_UPLOAD_THREADS)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_parallel_upload),true));
    }

    // Map settings
    if ((currentFragment.getTitle().equals(MAP)) && key.equals(PREF_KEY_BASEMAP_STYLE)) {
      String mapStyle = this.preferences.getString(PREF_KEY_BASEMAP_STYLE,"asset://mapbox_styles/homebrew-streets.json");
      if (mapStyle.contains("streets")) {
        logBusinessEvent(SettingsActivity.this, new BusinessEvent.BasemapSettingInteraction(getString(R.string.property_mapbox_streets)));
      } else if (mapStyle.contains("satellite")) {
        logBusinessEvent(SettingsActivity.this, new BusinessEvent.BasemapSettingInteraction(getString(R.string.property_mapbox_satellite)));
      } else if (mapStyle.contains("osm")) {
        logBusinessEvent(SettingsActivity.this, new BusinessEvent.BasemapSettingInteraction(getString(R.string.property_osm)));
      }
    }

    // Developer settings
    if ((currentFragment.getTitle().equals(DEVELOPER)) && key.equals(KEY_PREF_SKIP_LOCATION)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_skip_location_check),true));
    } else if ((currentFragment.getTitle().equals(DEVELOPER)) && key.equals(KEY_PREF_RELAXED_ACCURACY_LIMITS)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_relaxed_accuracy_limits),true));
    } else if ((currentFragment.getTitle().equals(DEVELOPER)) && key.equals(KEY_PREF_SHOW_DETAILED_STATS)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_detailed_stats),true));
    } else if ((currentFragment.getTitle().equals(DEVELOPER)) && key.equals(KEY_PREF_FORCE_LEGACY_CAMERA_API)) {
      logBusinessEvent(SettingsActivity.this, new BusinessEvent.SettingInteraction(getString(R.string.property_legacy_camera),true));
    }
  }

}

/*
 * Drives the capture screen. It opens a capture device onto a preview texture, follows location
 * accuracy and device orientation, and takes pictures on a tap or key press or in an automatic
 * loop keyed to distance moved or time elapsed. onCreate builds the views and the map,
 * onPermissionsGranted reads preferences, resolves the device and calls initCaptureDevice, and
 * onPause tears camera, sensors and location updates down again. The automatic loop runs on
 * sequenceExecutor and reads fields such as autoSequence, currentLocation, lastPictureLocation and
 * currentMode, which the UI thread and location callbacks write. Sequences are counted through
 * newSequence and stopAutoSequence, and an optional power-save mode dims the screen while the loop
 * runs.
 */
package app.brisaria.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.analytics.BusinessEvent;
import app.brisaria.android.analytics.LoggingKt;
import app.brisaria.android.animation.FlashMessage;
import app.brisaria.android.animation.ViewAnimation;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.camera.CameraLayout;
import app.brisaria.android.camera.PreviewTextureView;
import app.brisaria.android.camera.Profiler;
import app.brisaria.android.camera2.PhoneStatus;
import app.brisaria.android.capture.BaseCameraCaptureDevice;
import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureDevice;
import app.brisaria.android.capture.CaptureDevice.Mode;
import app.brisaria.android.capture.CaptureProperties;
import app.brisaria.android.capture.CaptureSettings;
import app.brisaria.android.capture.CaptureState;
import app.brisaria.android.capture.DeviceManager;
import app.brisaria.android.capture.PhoneBaseCameraCaptureDevice;
import app.brisaria.android.events.CameraLayoutTouchEvent;
import app.brisaria.android.events.DeviceBackCameraOrientationEvent;
import app.brisaria.android.location.DistanceTracker;
import app.brisaria.android.location.LocationAccuracy;
import app.brisaria.android.location.LocationTracker;
import app.brisaria.android.model.Organization;
import app.brisaria.android.sensors.CompassProvider;
import app.brisaria.android.sensors.DeviceBackCameraPointingDownDetector;
import app.brisaria.android.sensors.SensorUtils;
import app.brisaria.android.ui.HorizontalSelector;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapzen.android.lost.internal.FusionEngine;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CameraActivity extends RuntimePermissionsActivity implements
    LocationTracker.Listener, CaptureDevice.CaptureListener,
    CaptureDevice.StateListener, LocationTracker.MovementListener,
    HorizontalSelector.StateListener, View.OnClickListener {
  /**
   * Degree sign appended to the tilt readout.
   */
  public static final String DEGREES = "\u00B0";

  private static String TAG = CameraActivity.class.getCanonicalName();
  /**
   * Request code passed to the Play Services error dialog; onActivityResult ignores results that
   * carry it.
   */
  private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
  /**
   * Intent extra key naming the capture device; setCaptureDevice reads it and the offset editor
   * receives it.
   */
  public static final String DEVICE_NAME = "device_name";
  /**
   * Interval in milliseconds for the location updates requested in startLocationUpdates.
   */
  public static final int DEFAULT_LOCATION_INTERVAL = 250;

  /**
   * Set once a finishing alert has been posted, so repeated failures show only one dialog.
   */
  private boolean alertDialogIsShown = false;

  public Account account;
  public SharedPreferences preferences;
  public PackageInfo pInfo;
  public boolean skipLocationCheck;
  private boolean showDetailedStats;
  private boolean autoBreakSequences;
  private boolean flashOnPhotoCapture;
  private boolean powerSaveMode;

  /**
   * Written to the window's screenBrightness to hand control back to the system setting when
   * dimming ends.
   */
  private static final int DEFAULT_SYSTEM_BRIGHTNESS = -1;
  private boolean screenDimmed;
  private Timer screenDimmTimer;
  /**
   * Milliseconds from the start of the dim countdown until the screen goes dark, that is 10
   * seconds.
   */
  private static final int DIMM_SCREEN_DELAY = 10000;

  /**
   * Current UI rotation in degrees. The orientation listener only passes 0 or 180 here, and
   * updateTilt reads it to zero the tilt readout.
   */
  public static volatile int UIRotation;
  public static int naturalOrientation;

  LocationManager mlocManager;

  public static int currentTilt;
  /**
   * Last applied rotation in 90-degree steps. Starting at -1 makes the first orientation reading
   * always count as a change.
   */
  public volatile int mCurrentRotationIn90Steps = -1;
  public CaptureDevice.Mode currentMode = null;
  /**
   * Static flag that is true from startCapture until stopCapture or onDestroy.
   */
  public static boolean captureStarted;
  /**
   * Written by the UI thread and read by the capture loop, so clearing it ends the loop after its
   * current round.
   */
  public volatile boolean autoSequence;
  public static boolean relaxedAccuracy;
  /**
   * Gap in metres at which auto-break starts a new sequence; initFromPreferences overwrites the
   * default of 50.
   */
  public static int minPictureDistanceInMeters = 50;

  /**
   * Single thread, so at most one capture loop runs on it at a time. stopAutoSequence shuts it
   * down and autoTakeShot replaces it.
   */
  ExecutorService sequenceExecutor = Executors.newSingleThreadExecutor();
  /**
   * Runs the once-a-minute battery and storage poll from updateStatus until onDestroy.
   */
  private ScheduledThreadPoolExecutor statusExecutor = new ScheduledThreadPoolExecutor(1);

  private TextView camera_tiltStats;
  private TextView camera_gps_playStats;
  private TextView camera_mode;
  private TextView camera_performance;

  private TextView camera_status_splash;
  private TextView camera_imagesTaken;
  private ImageView id_cameraui_exit;

  /**
   * A tilt above this many degrees turns the tilt readout white instead of green.
   */
  private static int tiltMaxInDegress;
  private CameraLayout cameraLayout;
  private TextView org_nameTv;
  private CircleImageView org_avatarCv;
  private ImageView org_privateIv;

  private HorizontalSelector modeSelector;
  private ViewFlipper locationBGView;
  private ViewFlipper cameraAutoCapture;
  private ViewFlipper cameraExit;

  private TextView statusBatteryLabel;
  private TextView statusStorageLabel;

  private ViewAnimation accuracyFadeOut;
  private LocationAccuracy locationAccuracy;
  /**
   * Written from location callbacks and read by the capture loop. lastPictureLocation holds the
   * place of the previous automatic shot and drives distance mode and sequence breaks.
   */
  private volatile Location currentLocation;
  private volatile Location previousLocation;
  private volatile Location lastPictureLocation;
  /**
   * Last result of takeShot, used for the minimum-interval check and for the exit thumbnail.
   */
  private Capture previousCapture;

  /**
   * Metres the device must move in DISTANCE mode before the next shot is taken.
   */
  private int captureDistance;
  private LocationTracker locationTracker;
  private DistanceTracker distanceTracker;

  private boolean distanceMode;
  private File baseBrisariaDir;
  /**
   * Magnetic field model, replaced from each location fix in setLocation.
   */
  public GeomagneticField geoField = new GeomagneticField(56, 13, 10, System.currentTimeMillis());
  private CaptureDevice captureDevice;
  /**
   * Seconds between automatic shots. After initFromPreferences it is never below
   * MIN_SEQUENCE_DELAY.
   */
  private float sequenceDelay;
  private static final float MIN_SEQUENCE_DELAY = .5f;
  private int angleCapture = 50;

  /**
   * When auto-break is on, a new sequence starts once more than this many images were saved in
   * one.
   */
  private static final int MAX_SEQUENCE_PHOTOS = 600;
  /**
   * sequenceFiles counts images saved in the current sequence (onImageSaved increments it).
   * allsequenceFilesNo adds up earlier sequences for analytics, and currentId numbers the shots
   * within a sequence.
   */
  private volatile int sequenceFiles = 0;
  private volatile int allsequenceFilesNo = 0;
  private volatile int currentId = 0;

  private int photosInSession = 0;
  private boolean activityFinishing = false;

  private MapView mapView;
  private MapboxMap mapboxMap;
  private BrisariaMap map;
  private NotificationManager notificationManager;

  private CompassProvider.CompassListener compassListenerForUIUpdates;

  /**
   * Maps NORMAL to the full preview texture and MAP to the mini preview shown beside the map.
   */
  private PreviewToggle previewToggle = new PreviewToggle();
  /**
   * Holds only NORMAL or MAP. toggleMapView switches between the two; capture states are derived
   * through getState and never stored here.
   */
  private State previewState = State.NORMAL;

  /**
   * Orientation as adjusted by updateTilt; newSequence passes it to the compass.
   */
  private int currentRotation;

  /** Keeps track of current device orientation */
  private DeviceBackCameraOrientationEvent.Orientation deviceScreenOrientation = DeviceBackCameraOrientationEvent.Orientation.OTHER;

  private DeviceBackCameraPointingDownDetector backCameraPointingDownDetector;

  /**
   * Bound to the capture button while locating, and says why no picture is taken.
   */
  public void flashNoCapture(View view) {
    flash(getString(R.string.no_capture_locating));
  }

  /**
   * Stops the preview and closes the device before the offset editor opens, so that screen gets
   * the camera; the device name is passed along.
   */
  public void startOffsetEdit(View view) {
    LoggingKt.logBusinessEvent(this, new BusinessEvent.CameraViewInteraction(getString(R.string.camera_direction)));
    try {
      captureDevice.stopPreview();
    } catch (CameraException e) {
      e.printStackTrace();
    }
    captureDevice.close();
    Intent intent = new Intent(this, CameraOffsetActivity.class);
    intent.putExtra(DEVICE_NAME, captureDevice.getName());
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
  }

  /**
   * With a portrait natural orientation the device is turned by a further 90 degrees: a tilt of
   * 180 becomes 270 and the preview rotation becomes 90. Otherwise the preview rotation is 0. The
   * picture rotation comes from the device configuration, and an IllegalArgumentException on the
   * way is only logged.
   */
  public static void updateDevicePreviewRotation(int screenTilt, int screenOrientation, CaptureDevice device) {
    int screenRotation = 0;
    if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
      screenTilt += 90;
      screenRotation = 90;
    }
    try {
      int sensorToDeviceRotation = device.getConfiguration().getSensorToDeviceRotation(screenOrientation, screenTilt);
      BrisariaLogger.d(TAG, "Updating device to screen rotation " + screenRotation + ", sensor rotation " + sensorToDeviceRotation);
      device.getConfiguration().setPictureRotation(sensorToDeviceRotation);
      device.updateDeviceRotation(screenRotation);
    } catch (IllegalArgumentException e) {
      BrisariaLogger.d(TAG, "Couldn't update the rotation");
    }
  }

  /**
   * @return true if google services are present and working, false otherwise
   */
  public static boolean hasGooglePlayServicesWorking(Activity activity, boolean displayDialog) {
    // The recovery dialog appears only when the check fails, a dialog is wanted and an activity is
    // given. The result is false in every failing case.
    int available =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
    if (available != ConnectionResult.SUCCESS) {
      if (displayDialog && activity != null) {
        GooglePlayServicesUtil.getErrorDialog(available, activity, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
      }
      return false;
    }
    return true;
  }

  @Override
  public void onStateChanged(HorizontalSelector.StateListener.State state) {
    BrisariaLogger.d(TAG, "StateChange: " + state);
    setMode(state);
  }

  @Override
  public void onClick(View view) {
    BrisariaLogger.d(TAG, "Clicked on view " + view);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    BrisariaLogger.d(TAG, "onCreated()");
    overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);

    // The rotation animation and the layout flags are set before super.onCreate and
    // setContentView.
    setRotationAnimation();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

      // Let the layout extend behind the status bar
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    super.onCreate(savedInstanceState);

    setContentView(R.layout.camera);
    CameraLayout cameraLayout = (CameraLayout) findViewById(R.id.camera_layout);
    BrisariaLogger.d(TAG, "statusBarHeight = " + getStatusBarHeight());

    this.createObjects();
    fetchViews();
    mapViewLifecycle(Lifecycle.onCreate, savedInstanceState);
    // naturalOrientation feeds updateTilt, the orientation listener and the preview rotation.
    naturalOrientation = Utils.getNaturalOrientation((WindowManager) getSystemService(Context.WINDOW_SERVICE), getResources().getConfiguration());
    BrisariaLogger.d(TAG, "Natural orientation: " + naturalOrientation);
    setupBaseDir();

    new ArrayList<String>().add("Dummy");

    try {
      pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      BrisariaLogger.e(TAG, "exception", e);
    }

    setupLocationViews();
    setupCaptureViews();
    // orientation listener to handle all orientation changes
    createOrientationListener();
    // The detector is attached to the accelerometer only in initCaptureDevice, and only when the
    // phone status asks to pause while pointing down.
    backCameraPointingDownDetector = new DeviceBackCameraPointingDownDetector(this);
    powerSaveMode = preferences.getBoolean("pref_power_saving_mode", false);
    // Registration lets the @Subscribe methods below receive layout, orientation and touch events;
    // onDestroy unregisters.
    EventBus.getDefault().register(this);

    if (displayOrganizationSelectorIfNeeded()) {
      // skipCaptureDeviceInit keeps onPermissionsGranted from setting up the capture device;
      // it is reset to false there
      skipCaptureDeviceInit = true;
    }
  }

  /**
   * A non-empty organization list opens the selection screen in landscape and returns true. A null
   * or empty list returns false and the camera screen stays.
   */
  private boolean displayOrganizationSelectorIfNeeded() {
    List<Organization> userOrganizations = Utils.getUserOrganizations(this);
    if (userOrganizations != null && userOrganizations.size() > 0) {
      Intent intent = new Intent(this, OrganizationSelectionActivity.class);
      intent.putExtra("open_in_landscape", true);
      startActivity(intent);
      return true;
    }
    return false;
  }

  private void createOrientationListener() {
    // Turns raw orientation readings into the tilt and into a UI rotation of 0 or 180 degrees.
    myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
      @Override
      public void onOrientationChanged(int orientation) {
          // ORIENTATION_UNKNOWN, reported when the device lies flat, is ignored and leaves tilt
          // and rotation unchanged.
          if(orientation == ORIENTATION_UNKNOWN) {
              return;
          }

          currentRotation = updateTilt(orientation);

          if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
              orientation += 90;
              orientation %= 360;
          }

          // Rounds to the nearest quarter turn. 340 gives floor(3.78 + 0.5) = 4, and 4 % 4 = 0, so
          // 0. 200 gives floor(2.72) = 2, so 180.
          int roundedRotation = ((int) Math.floor((orientation / 90.0) + 0.5) % 4) * 90;

          // Only 0 and 180 change the stored rotation; 90 and 270 keep the last landscape
          // rotation.
          if (roundedRotation != mCurrentRotationIn90Steps) {
              if (roundedRotation == 180) {
                  // reversed landscape mode
                  BrisariaLogger.d(TAG, "Changing rotation to: " + roundedRotation);
                  mCurrentRotationIn90Steps = roundedRotation;
                  updateDeviceRotation(mCurrentRotationIn90Steps);
              } else if (roundedRotation == 0) {
                  // landscape mode
                  BrisariaLogger.d(TAG, "Changing rotation to: " + roundedRotation);
                  mCurrentRotationIn90Steps = roundedRotation;
                  updateDeviceRotation(roundedRotation);
              }
              // portrait mode (rotation 90 or 270) is not supported.
          }
      }
      };
  }

  @SuppressLint("NewApi")
  private void mapViewLifecycle(Lifecycle lifeCycle, Bundle savedInstanceState) {
    if (mapView != null) {
      switch (lifeCycle) {
        case onCreate:
          this.mapBoxOnCreate(savedInstanceState);
          break;
        case onResume: {
          // While previewState is NORMAL the map stays paused on resume; displayMapView resumes it
          // when the user switches to the map.
          switch (previewState) {
            case MAP:
              mapView.onResume();
              break;
          }
          break;
        }
        case onPause:
          mapView.onPause();
          break;
        case onSaveInstanceState:
          mapView.onSaveInstanceState(savedInstanceState);
          break;
        case onLowMemory:
          mapView.onLowMemory();
          break;
        case onDestroy:
          // onStop pairs with the onStart in mapBoxOnCreate and runs before the view is destroyed.
          mapView.onStop();
          mapView.onDestroy();
          break;
      }
    } else
      BrisariaLogger.d(TAG, "MapView is null - cannot call " + lifeCycle);
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private void setRotationAnimation() {
    try {
      Window window = getWindow();
      WindowManager.LayoutParams winParams = window.getAttributes();
      winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
      window.setAttributes(winParams);
    } catch (Throwable t) {
      BrisariaLogger.d(TAG, "Could not set rotationAnimation.");
    }
  }
  /**
   * Creates and starts the map, then loads the style asynchronously. Everything that needs the
   * style, including the BrisariaMap wrapper, is built in the style callback, so map stays null
   * until then and setLocation skips it.
   */
  private void mapBoxOnCreate(Bundle savedInstanceState) {
    BrisariaLogger.d(TAG, "mapBoxOnCreate()");
    mapView.onCreate(savedInstanceState);
    mapView.onStart();
    mapView.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(MapboxMap mapboxMap) {
        BrisariaLogger.d(TAG, "onMapReady()");
        CameraActivity.this.mapboxMap = mapboxMap;

        // The basemap style URL comes from preferences and defaults to a bundled asset.
        mapboxMap.setStyle(preferences.getString("pref_key_basemap_style", "asset://mapbox_styles/homebrew-streets.json"), new Style.OnStyleLoaded() {
          @Override
          public void onStyleLoaded(Style style) {
            enableLocationComponent(style);
            map = new BrisariaMap(CameraActivity.this, mapboxMap, mapView, style, false);
            // Seeds the map with the last known fused location, so it has a position before the
            // first fix arrives.
            FusionEngine fusionEngine = new FusionEngine(CameraActivity.this, null);
            if (fusionEngine.getLastLocation() != null) {
              map.setLocation(fusionEngine.getLastLocation());
            }
            mapboxMap.getUiSettings().setRotateGesturesEnabled(true);
            mapboxMap.getUiSettings().setZoomGesturesEnabled(true);
            mapboxMap.getUiSettings().setScrollGesturesEnabled(true);
            // Any tap on the map brightens a dimmed screen; returning true consumes the click.
            mapboxMap.addOnMapClickListener(point -> {
              if (powerSaveMode) {
                deactivatePowerSaveMode();
              }
              return true;
            });
          }
        });
      }
    });
    // The map starts transparent and hidden; displayMapView shows it in the MAP state.
    mapView.setBackgroundColor(getResources().getColor(R.color.transparent));
    mapView.setVisibility(View.GONE);
  }

  @SuppressWarnings({"MissingPermission"})
  private void enableLocationComponent(Style loadedMapStyle) {
    if (PermissionsManager.areLocationPermissionsGranted(this)) {
      LocationComponent locationComponent = mapboxMap.getLocationComponent();
      locationComponent.activateLocationComponent(
          LocationComponentActivationOptions.builder(
              this, loadedMapStyle).build());
      locationComponent.setLocationComponentEnabled(true);
      locationComponent.setCameraMode(CameraMode.TRACKING);
      locationComponent.setRenderMode(RenderMode.COMPASS);
    }
  }
  /**
   * Loads preferences and the account. Without an account it opens sign-in, finishes and returns
   * early, so the upload token and cameraLayout stay unset.
   */
  private void createObjects() {
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    this.account = BrisariaAccountManager.getInstance().getAccount(this);
    if (account == null) {
      startActivity(new Intent(this, AuthenticateActivity.class));
      finish();
      return;
    }
    (new AsyncTask<Void, Void, Intent>() {
      @Override
      protected Intent doInBackground(Void... params) {
        try {
          upload_token = AccountManager.get(CameraActivity.this).getUserData(account, "PARAM_UPLOAD_TOKEN");
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    }).execute();
    this.cameraLayout = (CameraLayout) findViewById(R.id.camera_layout);
  }

  /**
   * Filled by the background task in createObjects.
   */
  public String upload_token;

  private void fetchViews() {
    this.camera_tiltStats = (TextView) findViewById(R.id.camera_tiltStats);
    this.camera_mode = (TextView) findViewById(R.id.camera_mode);

    this.camera_performance = (TextView) findViewById(R.id.camera_performance);
    this.camera_gps_playStats = (TextView) findViewById(R.id.camera_gps_playStats);
    this.camera_status_splash = (TextView) findViewById(R.id.camera_status_splash);
    this.camera_imagesTaken = (TextView) findViewById(R.id.status_sequence_images_label);
    this.id_cameraui_exit = (ImageView) findViewById(R.id.ic_cameraui_exit);

    this.mapView = (MapView) findViewById(R.id.mapView);
    // The preview textures are registered under their states here; openCamera and displayMapView
    // look them up by previewState.
    this.previewToggle.put(State.NORMAL, (PreviewTextureView) findViewById(R.id.preview));
    this.previewToggle.put(State.MAP, (PreviewTextureView) findViewById(R.id.miniview));

    this.statusBatteryLabel = (TextView) findViewById(R.id.status_battery_label);
    this.statusStorageLabel = (TextView) findViewById(R.id.status_storage_label);

    this.org_nameTv = (TextView) findViewById(R.id.org_name);
    this.org_avatarCv = (CircleImageView) findViewById(R.id.org_avatar);
    this.org_privateIv = (ImageView) findViewById(R.id.org_private);

  }

  /** Listens to the location tracker of the capture device */
  private void createLocationTracker() {
    this.mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    // The cast requires a BaseCameraCaptureDevice. The activity joins the listeners of that
    // device's own tracker.
    this.locationTracker = ((BaseCameraCaptureDevice) captureDevice).getLocationTracker();
    this.locationTracker.addLocationListener(this);

    // Available providers are only logged.
    final List<String> matchingProviders = mlocManager.getAllProviders();
    for (String provider : matchingProviders) {
      BrisariaLogger.d(TAG, String.format("LocationProvider: %s", provider));
    }
  }

  private void setupLocationViews() {
    this.locationBGView = (ViewFlipper) findViewById(R.id.camera_accuracy_bg);
  }

  private void setupCaptureViews() {
    this.cameraAutoCapture = (ViewFlipper) findViewById(R.id.camera_automode_button_switcher);
    this.cameraExit = (ViewFlipper) findViewById(R.id.camera_exit);

    this.modeSelector = (HorizontalSelector) findViewById(R.id.camera_current_mode_indicator);
  }

  /**
   * Sets autoSequence before newSequence, so location fixes no longer change the button. In
   * DISTANCE mode a DistanceTracker with the configured distance is attached to the location
   * tracker.
   */
  public void startCapture(View view) {
    captureStarted = true;

    autoSequence = true;
    this.newSequence();

    switch (currentMode) {
      case DISTANCE:
        this.distanceTracker = new DistanceTracker(
            this,
            preferences.getInt("pref_key_capture_distance", Utils.parseStringResourceAsInt(getResources(), R.string.capture_distance))
        );
        this.locationTracker.setDistanceTracker(this.distanceTracker);
        break;
      case TIME:
        break;
    }

    // Switches to the stop button and the capture layout, starts the loop thread, then makes the
    // compass indicator ignore taps because autoSequence is now set.
    setCameraButton(CaptureButton.STOP);
    layoutCapture(previewState.getState(true)); // capture state;

    autoTakeShot();
    changeCompassOffsetIndicator();
  }

  /**
   * Restores the idle layout. setCameraButton(locationAccuracy) runs after stopAutoSequence has
   * cleared autoSequence, so the button follows location accuracy again.
   */
  public void stopCapture(View view) {
    cameraLayout.setVisibility(View.VISIBLE);
    BrisariaLogger.d(TAG, "Manually Stopping autosequence");
    stopAutoSequence();
    captureStarted = false;
    layoutCapture(previewState.getState(false)); // stop state
    setCameraButton(locationAccuracy);
    if(powerSaveMode) {
      deactivatePowerSaveMode();
    }
    changeCompassOffsetIndicator();
  }

  private void layoutCapture(State state) {
    cameraLayout.setState(state);
  }

  /**
   * index is the child position in the camera_automode_button_switcher flipper.
   */
  public enum CaptureButton {
    START(0), STOP(1), LOCATING(2), MANUAL(3);

    private int index;

    CaptureButton(int index) {
      this.index = index;
    }
  }

  /**
   * Shows the chosen capture button. While capturing (STOP) the exit flipper shows its secondary
   * child, and otherwise the exit icon.
   */
  private void setCameraButton(CaptureButton button) {
    if (this.cameraAutoCapture != null && button != null) {
      this.cameraAutoCapture.setDisplayedChild(button.index);
      switch (button) {
        case START:
        case MANUAL:
        case LOCATING:
          this.cameraExit.setDisplayedChild(ExitIcon.EXIT.index);
          break;
        case STOP:
          this.cameraExit.setDisplayedChild(ExitIcon.SECONDARY.index);
          break;
      }
    } else
      BrisariaLogger.d(TAG, "Could not set autocapture button, null parameter " + this.cameraAutoCapture + ", " + button);
  }

  /**
   * Chooses the idle button from location accuracy. Locating or bad accuracy shows LOCATING, and
   * good or best shows the mode button. Relaxed levels count as good only with relaxedAccuracy
   * set; otherwise the button stays as it was. With skipLocationCheck the mode button shows
   * whatever the accuracy.
   */
  protected void setCameraButton(LocationAccuracy accuracy) {
    // do nothing in case of auto sequence
    if(autoSequence) {
      return;
    }
    if (skipLocationCheck) {
      setCameraButton(currentMode);
      return;
    }
    switch (accuracy) {
      case LOCATING:
      case BAD:
        setCameraButton(CaptureButton.LOCATING);
        break;
      case GOOD:
      case BEST:
        setCameraButton(currentMode);
        break;
      case BEST_RELAXED:
      case GOOD_RELAXED:
        if (relaxedAccuracy) {
          setCameraButton(currentMode);
        }
        break;
      default:
        throw new IllegalArgumentException("Illegal accuracy " + accuracy);
    }
  }

  /**
   * TIME and DISTANCE share the start button, while MANUAL has its own.
   */
  private void setCameraButton(CaptureDevice.Mode mode) {
    switch (mode) {
      case TIME:
      case DISTANCE:
        setCameraButton(CaptureButton.START);
        break;
      case MANUAL:
        setCameraButton(CaptureButton.MANUAL);
        break;
      default:
        throw new IllegalArgumentException("Illegal mode " + mode);
    }
  }

  /**
   * Shifts a portrait-natural reading by 90, zeroes it against UIRotation and folds values above
   * 180 into negatives. A reading of 350 with UIRotation 0 gives 350 - 360 = -10, so the tilt is
   * 10. Java's % keeps the sign, so 10 - 180 = -170 stays as it is. The shifted reading is
   * returned, not the tilt.
   */
  private int updateTilt(int orientation) {
    // ensure camera orientation (datum) aligns when screen is rotated
    orientation = (orientation + ((naturalOrientation == Configuration.ORIENTATION_PORTRAIT) ? 90 : 0)) % 360;

    int zeroedOrientation = (orientation - UIRotation) % 360;
    if (zeroedOrientation > 180) {
      zeroedOrientation = -(360 - zeroedOrientation);
    }

    // currentTilt is static and holds the absolute tilt in degrees.
    currentTilt = Math.abs(zeroedOrientation);

    camera_tiltStats.setText(getString(R.string.tilt) + " " + zeroedOrientation + DEGREES);

    if (camera_tiltStats != null) {
      TabbedMainActivity.setText(camera_tiltStats, getString(R.string.tilt) + " " + zeroedOrientation + DEGREES);
      // A tilt within tiltMaxInDegress shows green.
      if (currentTilt > tiltMaxInDegress) {
        camera_tiltStats.setTextColor(Color.WHITE);
      } else {
        camera_tiltStats.setTextColor(Color.GREEN);
      }
    }
    return orientation;
  }

  /**
   * Registers for capture callbacks and opens the device onto the preview texture of the current
   * preview state. It then builds the location tracker, and only after that starts location
   * updates, which need both mlocManager and the tracker set there.
   */
  private void openCamera(CaptureDevice device) {
    device.addCaptureListener(this);

    CaptureSettings settings = device.getConfiguration().createCaptureSettings();
    boolean lowres = preferences.getBoolean("pref_take_lowres_pics", Utils.parseStringResourceAsBoolean(getResources(), R.string.take_lowres_pics));
    // The low-resolution setting caps the picture size at 1.2; otherwise the cap is 20 in the same
    // unit.
    if (lowres) {
      // a little above 1 megapixel
      settings.setMaxPixelSize(1.2f);
    } else {
      settings.setMaxPixelSize(20f);
    }
    device.openCamera(getApplicationContext(), previewToggle.get(previewState), this, ImageFormat.JPEG, settings);
    this.createLocationTracker();
    startLocationUpdates();
  }

  /**
   * Returns null in two cases. If the device is closed, only created or destroyed, it posts an
   * alert that finishes the screen. If the device throws a CameraException, it flashes a message.
   */
  private Capture capture(String id, CaptureDevice device) {
    BrisariaLogger.d(TAG, "Capture with CaptureID: " + id);
    try {
      if (device.getState() == CaptureDevice.State.CLOSED || device.getState() == CaptureDevice.State.CREATED ||
          device.getState() == CaptureDevice.State.DESTROYED) {
        showFailureAlertBoxAndFinish(getString(R.string.lost_connection_to_camera));
      } else {
        // The storage directory is set again before every shot.
        device.getConfiguration().setStorageDirectory(this.pictureDirectory);
        Capture capture = device.capture(id);
        if (flashOnPhotoCapture) {
          flashPhotoCapture();
        }
        return capture;
      }
    } catch (CameraException e) {
      BrisariaLogger.d(TAG, "CameraException in capture() " + e.getMessage());
      flash(getString(R.string.camera_exception));
    }
    return null;
  }

  /**
   * Blanks the current preview and fades it back in over 500 ms as a shutter effect.
   */
  private void flashPhotoCapture() {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextureView v = previewToggle.get(previewState);
        if (v != null) {
          v.setAlpha(0f);
          v.animate().alpha(1f).setDuration(500);
        }
      }
    });
  }

  /**
   * Synchronized, so the shift from current to previous location happens under the activity's
   * lock. It then updates the icon, the optional stats line, the geomagnetic model and the map
   * from the tracker's latest location.
   */
  private synchronized void setLocation(LocationTracker locationTracker) {
    this.previousLocation = this.currentLocation;
    this.currentLocation = locationTracker.getLocation();
    this.setLocationAccuracyIcon(locationTracker);
    if (showDetailedStats) {
      String locationDesc = null;
      String noGoodLocationYet = getString(R.string.no_location);
      // The stats line lists latitude, longitude, the back-camera heading (or n/a when there is no
      // heading), accuracy, provider, and a mock-provider marker on API 18 and later.
      locationDesc = currentLocation == null ? noGoodLocationYet :
          String.format(getString(R.string.stats_format_string),
              currentLocation.getLatitude(),
              currentLocation.getLongitude(),
              ((BaseCameraCaptureDevice) captureDevice).getCompass().getHeading() != null ?
                  ((BaseCameraCaptureDevice) captureDevice).getCompass().getBackCameraHeading() :
                  getString(R.string.na),
              currentLocation.getAccuracy(),
              locationTracker.getProvider(),
                currentLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && currentLocation.isFromMockProvider() ?
                    ", " + getString(R.string.mock_provider) : "");
      // Appends the distance in metres from the last automatic shot when both locations are known.
      if (currentLocation != null && lastPictureLocation != null) {
        locationDesc = locationDesc + " " + getString(R.string.dist) + ": " + lastPictureLocation.distanceTo(currentLocation);
      }
      TabbedMainActivity.setText(camera_gps_playStats, locationDesc);
    }

    if (currentLocation != null) {
      // GeomagneticField takes float latitude, longitude and altitude in metres, evaluated at the
      // current time.
      geoField = new GeomagneticField(
          (float) Double.valueOf(currentLocation.getLatitude()).doubleValue(),
          (float) Double.valueOf(currentLocation.getLongitude()).doubleValue(),
          (float) Double.valueOf(currentLocation.getAltitude()).doubleValue(),
          System.currentTimeMillis()
      );

    }

    if (currentLocation != null && map != null) {
      map.setLocation(currentLocation);
    }
  }

  /**
   * In MANUAL mode the finished sequence's images are added to the running total before
   * newSequence resets the count. Automatic sequences are added up in stopAutoSequence instead.
   */
  public void newSequence(View view) {
    flash(getString(R.string.starting_new_sequence));
    if (sequenceFiles > 0 && currentMode == CaptureDevice.Mode.MANUAL) {
      allsequenceFilesNo = allsequenceFilesNo + sequenceFiles;
    }
    this.newSequence();
  }

  /**
   * Redraws the icon only when the accuracy level changes, but updates the button on every fix.
   */
  private void setLocationAccuracyIcon(LocationTracker locationTracker) {
    Location currentLocation = locationTracker.getLocation();
    LocationAccuracy accuracy = LocationAccuracy.getAccuracy(currentLocation, relaxedAccuracy);
    if (locationAccuracy == null || locationAccuracy != accuracy) {
      this.setLocationAccuracyIcon(accuracy);
      locationAccuracy = accuracy;
    }
    this.setCameraButton(locationAccuracy);
  }

  /**
   * GOOD_RELAXED shows GOOD with relaxed limits and otherwise falls through to LOCATING.
   * BEST_RELAXED changes the icon only with relaxed limits.
   */
  private void setLocationAccuracyIcon(LocationAccuracy accuracy) {
    switch (accuracy) {
      case BAD:
        this.setAccuracyView(AccuracyIcon.BAD);
        break;

      case GOOD_RELAXED:
        if (relaxedAccuracy) {
          this.setAccuracyView(AccuracyIcon.GOOD);
          break;
        }
        // without relaxed limits this still counts as locating
      case LOCATING:
        this.setAccuracyView(AccuracyIcon.LOCATING);
        break;

      case BEST:
        // On BEST any running fade of the accuracy container is cancelled and a new fade-out
        // animation is created for it.
        View container = this.findViewById(R.id.camera_accuracy_container);
        if (container != null) {
          if (accuracyFadeOut != null)
            accuracyFadeOut.cancel();
          accuracyFadeOut = new ViewAnimation(getApplicationContext(), container, R.anim.fade_out_alpha);
        }
        this.setAccuracyView(AccuracyIcon.BEST);
        break;

      case GOOD:
        this.setAccuracyView(AccuracyIcon.GOOD);
        break;

      case BEST_RELAXED:
        if (relaxedAccuracy) {
          this.setAccuracyView(AccuracyIcon.GOOD);
        }
        break;

      default:
        throw new IllegalArgumentException("Not implemented for " + accuracy);

    }
  }

  /**
   * The AccuracyIcon index selects the child of the accuracy background flipper.
   */
  private void setAccuracyView(AccuracyIcon level) {
    TabbedMainActivity.setDisplayedChild(locationBGView, level.index);
    TabbedMainActivity.setViewVisibility(this, locationBGView, true);
  }

  /**
   * Stores the rotation for updateTilt, tells the compass the rotation in 90-degree steps and
   * rotates the preview. The cast requires a BaseCameraCaptureDevice.
   */
  private void updateDeviceRotation(int rotation) {
    UIRotation = rotation;
    if (rotation != 0 && rotation != 180) {
      BrisariaLogger.d(TAG, "Unknown UI rotation " + rotation);
    }
    ((BaseCameraCaptureDevice) captureDevice).getCompass().setCurrentScreenOrientationIn90Steps(mCurrentRotationIn90Steps);
    updateDevicePreviewRotation(rotation, naturalOrientation, captureDevice);
  }

  /**
   * Creates the default image folder when it is missing. If creation fails, a toast names the path
   * and the screen finishes.
   */
  private void setupBaseDir() {
    this.baseBrisariaDir = new File(StorageUtils.getInstance().getDefaultImageStoragePath(this));
    BrisariaLogger.d(TAG, "Brisaria dir: " + baseBrisariaDir + ", exists: " + baseBrisariaDir.exists());
    if (!baseBrisariaDir.exists()) {
      if (!baseBrisariaDir.mkdirs()) {
        showToastLong(String.format(getString(R.string.create_basedir_error), baseBrisariaDir.getAbsolutePath()));
        finish();
      }
    }
  }

  /**
   * Restores brightness first when the screen is dimmed, so the dialog can be read; OK just closes
   * it.
   */
  private void showFailureAlertBox(final String message) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(powerSaveMode && screenDimmed) {
          deactivatePowerSaveMode();
        }
        new AlertDialog.Builder(CameraActivity.this).setMessage(message).setPositiveButton(R.string.ok, null).show();
      }
    });
  }

  /**
   * The flag is set on the calling thread right after posting, so further calls are ignored until
   * OK is pressed. OK clears the flag and finishes the screen.
   */
  private void showFailureAlertBoxAndFinish(final String message) {
    if (!alertDialogIsShown) {
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              if(powerSaveMode && screenDimmed) {
                  deactivatePowerSaveMode();
              }
              new AlertDialog.Builder(CameraActivity.this).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      alertDialogIsShown = false;
                      finish();
                  }
              }).show();
          }
      });
      alertDialogIsShown = true;
    }
  }

  /**
   * Posts a fading message into the status splash view. Because it posts to the UI thread, the
   * capture loop can call it.
   */
  private synchronized void flash(final String message) {
    final Context context = this;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        BrisariaLogger.d(TAG, "flashing: " + message);
        if (context != null) {
          new FlashMessage(context, camera_status_splash, message, R.anim.fade_out_text);
        }
      }
    });
  }

  /**
   * Resets the per-sequence counters and lastPictureLocation, so the first distance-mode shot is
   * not gated by the old sequence. The device sequence is stopped and restarted with the user key,
   * and the compass and the location listener are set again. A CameraException is flashed, and the
   * map reset and the counter display of 0 still run.
   */
  private void newSequence() {
    BrisariaLogger.d(TAG, "starting new sequence");
    this.sequenceFiles = 0;
    this.currentId = 0;
    this.lastPictureLocation = null;
    try {
      CaptureProperties properties = new CaptureProperties();
      properties.setUserkey(BrisariaAccountManager.getInstance().getUserUUID(this));
      captureDevice.stopSequence();
      captureDevice.startSequence(properties);
      // reinitialize compass
      ((BaseCameraCaptureDevice)captureDevice).getCompass().setCurrentScreenOrientationIn90Steps(currentRotation);
      locationTracker = ((BaseCameraCaptureDevice) captureDevice).getLocationTracker();
      if (locationTracker != null) {
        locationTracker.addLocationListener(this);
      }
    } catch (CameraException e) {
      flash(e.getMessage());
    }
    if (map != null) {
      map.reset();
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TabbedMainActivity.setViewVisibility(CameraActivity.this, camera_imagesTaken, true);
        TabbedMainActivity.setText(camera_imagesTaken, "" + sequenceFiles);
      }
    });
  }

  /** Exit the camera activity */
  @Override
  public void finish() {
    // Read by takeShot on the capture thread, so no new shot starts once the screen is finishing.
    this.activityFinishing = true;
    super.finish();
  }

  @Override
  public void onStart() {
    BrisariaLogger.d(TAG, "onStart()");
    super.onStart();
  }

  @Override
  public void onResume() {
    BrisariaLogger.d(TAG, "onResume()");
    super.onResume();
  }

  @Override
  protected void onPermissionsGranted() {
    BrisariaLogger.d(TAG, "onPermissionsGranted()");
    if (!TabbedMainActivity.createBuiltInCaptureDevice(this, preferences)) {
      finish();
      return;
    }
    initFromPreferences();

    this.showDetailedStats = preferences.getBoolean("pref_key_show_detailed_stats", false);
    this.powerSaveMode = preferences.getBoolean("pref_power_saving_mode", false);
    TabbedMainActivity.setViewVisibility(this, findViewById(R.id.camera_detailStats), showDetailedStats);
    if(captureDevice != null && ! skipCaptureDeviceInit) {
      initCaptureDevice();
    }

    // Logs whether a location was already known at this point.
    LoggingKt.logBusinessEvent(this, new BusinessEvent.ImagesInitiated(currentLocation != null));

    // reset the flag that onCreate may have set
    if (skipCaptureDeviceInit) {
      skipCaptureDeviceInit = false;
    }
  }

  /**
   * Runs in this order: status poll, configuration read, camera open (which also starts location
   * updates), then the stored mode is applied. After that the compass listener is added, the
   * screen is kept on, the orientation listener and the map are resumed, and the detail text and
   * indicator are drawn.
   */
  private void initCaptureDevice() {
    this.captureDevice.setCameraActivity(this);
    updateStatus();

    DeviceManager.getInstance().readConfiguration(captureDevice);

    openCamera(captureDevice);

    // getCurrentCaptureMode replaces a stored DISTANCE or TIME with the one chosen by
    // distanceMode.
    switch (getCurrentCaptureMode()) {
      case MANUAL:
        changeToModeManual(null);
        break;
      case DISTANCE:
        changeToDistanceMode(null);
        break;
      case TIME:
        changeToTimeMode(null);
        break;
    }
    final CompassProvider compass = ((BaseCameraCaptureDevice) captureDevice).getCompass();
    this.compassListenerForUIUpdates = new CompassProvider.CompassListener() {
      @Override
      public void updateCompassValue(float value) {
        // the indicator is an image view (camera_compassoffset_indicator)
        ImageView indicator = (ImageView) findViewById(R.id.camera_compassoffset_indicator);
        // Only on API 17 and later does the indicator follow the heading. It is redrawn when its
        // rotation differs from the heading by more than 10 degrees: 30 against 42 redraws, 30
        // against 38 does not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
          // redraw only if difference is more than 10 degree
          if (Math.abs(indicator.getRotation() - compass.getBackCameraHeading()) > 10) {
            drawDirectionIndicator(compass.getBackCameraHeading());
          }
        }
      }
    };
    compass.addCompassListener(compassListenerForUIUpdates);
    // Keeps the display on while the camera screen is in front.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    myOrientationEventListener.enable();

    mapViewLifecycle(Lifecycle.onResume, null);
    setCameraDetailed(null);

    // initial compass
    drawDirectionIndicator(0f);
    // The accelerometer detector runs only for phone devices whose status asks to pause while the
    // back camera points down; autoTakeShot reads the resulting orientation.
    if (captureDevice instanceof PhoneBaseCameraCaptureDevice) {
      PhoneStatus phoneStatus = ((PhoneBaseCameraCaptureDevice) captureDevice).getPhoneStatus();
      if(phoneStatus != null && phoneStatus.isPausePointingDown()) {
        registerScreenDownDetector();
      }
    }
  }

  private void registerScreenDownDetector() {
    if(backCameraPointingDownDetector != null) {
      Sensor sensor = SensorUtils.getAccelerometer(this);
      backCameraPointingDownDetector.registerAccelerometerSensorListener(sensor);
    }
  }

  // Battery and storage status, refreshed every minute, and the active organization
  private void updateStatus() {
    // Polls battery level, battery temperature and remaining storage at once and then every minute
    // on the status thread, and writes the labels on the UI thread.
    statusExecutor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            app.brisaria.android.capture.Status status = captureDevice.getStatus();
            statusBatteryLabel.setText(status.getBatteryLevel() + "%  " + status.getBatteryTemperature() + " \u00B0C");
            statusStorageLabel.setText(String.format("%sgb", status.getRemainingStorageInGB()));
          }
        });
      }
    }, 0L, 1L, TimeUnit.MINUTES);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Shows the empty avatar first. For the public organization it then shows the user's
        // avatar and name, and for any other organization its own, with the private icon only for
        // private repositories. With no active organization the empty avatar stays.
        Context context = org_avatarCv.getContext();
        Glide.with(context).load(R.drawable.ic_empty_avatar).into(org_avatarCv);
        Organization activeOrganization = Utils.getActiveOrganization(CameraActivity.this);
        if (activeOrganization != null) {
          String avatarUrl;
          String name;
          if (activeOrganization.getKey().equalsIgnoreCase(Organization.PublicBrisaria.getKey())) {
            avatarUrl = Utils.getAvatarUrlForUserKey(BrisariaAccountManager.getInstance().getUserUUID(context));
            name = BrisariaAccountManager.getInstance().getUsername(context);
          } else {
            avatarUrl = activeOrganization.getAvatar();
            name = activeOrganization.getName();
          }
          org_nameTv.setText(name);
          if (avatarUrl != null) {
            Glide.with(context).load(Uri.parse(avatarUrl)).into(org_avatarCv);
          }
          if (activeOrganization.isPrivate_repository()) {
            org_privateIv.setVisibility(View.VISIBLE);
          } else {
            org_privateIv.setVisibility(View.INVISIBLE);
          }
        }
      }
    });
  }

  /**
   * Clearing locationAccuracy forces the icon to be redrawn for the first reading. Fused Play
   * Services updates are used when the network provider is on and Play Services work; if they do
   * not work, only the recovery dialog appears. GPS is used when only GPS is on, and otherwise a
   * dialog offers the location settings.
   */
  private void startLocationUpdates() {
    this.locationAccuracy = null;
    setCameraButton(CaptureButton.LOCATING);
    this.setLocationAccuracyIcon(locationTracker);
    if (this.mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      if (CameraActivity.hasGooglePlayServicesWorking(this, true)) {
        locationTracker.requestUpdates(LocationTracker.Provider.GMS, DEFAULT_LOCATION_INTERVAL, 0.0f);
      }
    } else if (this.mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      locationTracker.requestUpdates(LocationTracker.Provider.GPS, DEFAULT_LOCATION_INTERVAL, 0.0f);
    } else {
      try {
        buildAlertMessageNoGps();
      } catch (Exception e) {
        BrisariaLogger.d(TAG, "Error displaying Location disabled in settings dialog");
      }
    }
  }

  /**
   * Must run before initCaptureDevice, since it resolves captureDevice and sets currentMode.
   */
  private void initFromPreferences() {
    this.setCaptureDevice();
    autoBreakSequences = preferences.getBoolean("pref_key_auto_break_sequences",
        Utils.parseStringResourceAsBoolean(getResources(), R.string.autobreak_sequence));
    // The stored value is in tenths of a second: 15 gives 1.5 s, and 3 gives 0.3, which is raised
    // to 0.5 and written back as 5.
    this.sequenceDelay = (float) preferences.getInt("pref_key_sequence_centi_delay", Utils.parseStringResourceAsInt(getResources(), R.string.sequence_delay))/10;
    if (sequenceDelay < MIN_SEQUENCE_DELAY) {
      this.sequenceDelay = MIN_SEQUENCE_DELAY;
      // since we change, persist the right value in preferences
      preferences.edit().putInt("pref_key_sequence_centi_delay", (int)(sequenceDelay * 10)).apply();
      BrisariaLogger.d(TAG, "Sequence delay was below threshold " + MIN_SEQUENCE_DELAY + " updating in preferences.");
    }
    BrisariaLogger.d(TAG, "Sequence delay is: " + sequenceDelay + " seconds");
    distanceMode = preferences.getBoolean("pref_key_distance_mode", Utils.parseStringResourceAsBoolean(getResources(), R.string.capture_distancemode));

    // Mode.getMode maps the stored int back to a mode. changeMode then stores it again and updates
    // the selector.
    currentMode = Mode.getMode(preferences.getInt("current_capture_mode", Mode.DISTANCE.value));

    this.captureDistance = preferences.getInt("pref_key_capture_distance", Utils.parseStringResourceAsInt(getResources(), R.string.capture_distance));

    changeMode(currentMode);

    tiltMaxInDegress = preferences.getInt("pref_key_max_tilt", Utils.parseStringResourceAsInt(getResources(), R.string.max_tilt));

    minPictureDistanceInMeters = preferences.getInt("pref_key_min_sequence_break_distance", Utils.parseStringResourceAsInt(getResources(), R.string.sequence_break_distance));
    skipLocationCheck = preferences.getBoolean("pref_key_skip_location_check",
        Utils.parseStringResourceAsBoolean(getResources(), R.string.skip_location_check));
    relaxedAccuracy = preferences.getBoolean("pref_key_relaxed_accuracy_limits",
        Utils.parseStringResourceAsBoolean(getResources(), R.string.relaxed_accuracy_limits));
    this.flashOnPhotoCapture = preferences.getBoolean("key_animate_shutter_on_capture", Utils.parseStringResourceAsBoolean(getResources(), R.string.animate_shutter_on_capture_default));

  }

  /**
   * Looks the device up by the name in the intent. A missing device posts an alert that finishes
   * the screen.
   */
  private void setCaptureDevice() {
    String deviceName = getIntent().getStringExtra(DEVICE_NAME);
    this.captureDevice = DeviceManager.getInstance().getDevice(deviceName);
    if (captureDevice != null) {
      captureDevice.getConfiguration().setShutterSound(
          preferences.getBoolean("pref_key_make_shutter_sound", Utils.parseStringResourceAsBoolean(getResources(), R.string.shutter_sound)));
    } else
      showFailureAlertBoxAndFinish("Could not find capture device");
  }

  /**
   * index is the child position in the camera_exit flipper.
   */
  public enum ExitIcon {
    EXIT(0), SECONDARY(1);

    private int index;

    private ExitIcon(int index) {
      this.index = index;
    }
  }

  /**
   * index is the child position in the accuracy background flipper.
   */
  public enum AccuracyIcon {
    LOCATING(0), BAD(1), GOOD(2), BEST(3);

    private int index;

    private AccuracyIcon(int index) {
      this.index = index;
    }
  }

  /**
   * Stops a running auto sequence before switching and refreshes the button from the tracker's
   * accuracy. It then points the selector LEFT for automatic modes and RIGHT for manual, and
   * stores the mode under current_capture_mode.
   */
  private void changeMode(Mode mode) {
    BrisariaLogger.d(TAG, "changeMode(" + mode + ")");
    if (autoSequence) {
      BrisariaLogger.d(TAG, "Stopping autosequence");
      stopAutoSequence();
    }
    this.currentMode = mode;
    if (locationTracker != null) {
      this.setCameraButton(LocationAccuracy.getAccuracy(locationTracker.getLocation(), relaxedAccuracy));
    }
    switch (this.currentMode) {
      case DISTANCE:
      case TIME:
        if (modeSelector != null)
          modeSelector.setSelected(HorizontalSelector.StateListener.State.LEFT);
        findViewById(R.id.camera_start_new_sequence).setVisibility(View.VISIBLE);
        break;
      case MANUAL:
        if (modeSelector != null)
          modeSelector.setSelected(HorizontalSelector.StateListener.State.RIGHT);
        findViewById(R.id.camera_start_new_sequence).setVisibility(View.VISIBLE);
        break;
    }

    SharedPreferences.Editor edit = preferences.edit();
    edit.putInt("current_capture_mode", mode.value);
    edit.apply();
    BrisariaLogger.d(TAG, "Saved new mode: " + mode);
  }

  /**
   * Takes one numbered picture after a chain of guards. autoTakeShot calls it on the capture
   * thread and cameraClick on the UI thread. It returns null without a picture when the screen is
   * finishing, when the device reports an error (which also stops the sequence), when location
   * accuracy is too low, or when the previous shot is too recent.
   */
  private Capture takeShot(int id) {
    if (activityFinishing) {
      BrisariaLogger.v(TAG, "takeShot activityFinishing");
      return null;
    }
    // A warning is shown, but the shot still goes ahead.
    String warning = captureDevice.getWarning();
    if (warning != null)
      flash(warning);

    String error = captureDevice.getError();
    if (error != null) {
      BrisariaLogger.v(TAG, "error: " + error);
      this.stopAutoSequence();
      this.showFailureAlertBox(error);
      return null;
    }

    Location location = locationTracker.getLocation();

    if (!skipLocationCheck && !handleLocationAccuracy(location)) {
      return null;
    }

    // With auto-break, a new sequence starts before the shot when the gap since the last automatic
    // shot reaches minPictureDistanceInMeters (80 m against the default 50 qualifies) or when more
    // than 600 images were saved.
    if (autoBreakSequences) {
      if (lastPictureLocation != null && location != null && Utils.getDistanceFromLatLonInMeters(lastPictureLocation, location) >= CameraActivity.minPictureDistanceInMeters) {
        final double distance = Utils.getDistanceFromLatLonInMeters(lastPictureLocation, location);
        BrisariaLogger.d(TAG, String.format("gap detected: %sm > %sm", distance, CameraActivity.minPictureDistanceInMeters));
        flash(getString(R.string.starting_new_sequence_gap_detected, distance + ""));
        this.newSequence();
      }

      // If there are more than certain amount of pictures, start a new sequence
      if (sequenceFiles > MAX_SEQUENCE_PHOTOS) {
        flash(getString(R.string.starting_new_sequence_max_images, MAX_SEQUENCE_PHOTOS));
        this.newSequence();
      }
    }
    // Lets make sure the previous capture was at least X millis ago
    if (previousCapture != null && System.currentTimeMillis() - previousCapture.getCreatedAt() <
            preferences.getInt("pref_key_camera_delay_min_threshold_millis", 0)) {
      flash(getString(R.string.taking_images_too_fast));
      return null;
    }
    // dim the screen
    if (autoSequence && powerSaveMode && !screenDimmed && !screenDimmingCountdownStarted) {
      activatePowerSaveMode();
    }
    // previousCapture is overwritten even when capture returns null.
    return previousCapture = capture(Integer.toString(id), captureDevice);
  }

  /**
   * True from activatePowerSaveMode until the screen dims or deactivatePowerSaveMode cancels the
   * countdown.
   */
  private boolean screenDimmingCountdownStarted = false;

  /**
   * BEST and GOOD pass, and BEST_RELAXED passes only with relaxedAccuracy. GOOD_RELAXED and
   * LOCATING fail unless relaxed limits or skipLocationCheck let them through. Any other level
   * fails.
   */
  private boolean handleLocationAccuracy(Location currentLocation) {
    switch (LocationAccuracy.getAccuracy(currentLocation, relaxedAccuracy)) {
      case BEST:
      case GOOD:
        return true;
      case BEST_RELAXED:
        return relaxedAccuracy;
      case GOOD_RELAXED:
        if (relaxedAccuracy)
          return true;
        break;
      case LOCATING:
        break;
      default:
        return false;
    }
    if (skipLocationCheck)
      return true;
    return false;
  }

  /**
   * Posts notification id 1 with the default notification sound, or the alarm sound when none is
   * set, plus vibration, lights and alert-once flags. A NoSuchMethodError is caught and logged.
   */
  private void soundAlarm(String msg) {
    try {
      Notification.Builder builder =
          new Notification.Builder(this.getApplicationContext()).setSmallIcon(R.drawable.icon)
              .setContentTitle(msg);
      Notification note = builder.build();
      Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      if (sound == null) {
        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (sound == null) {
          sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
      }
      note.sound = sound;

      // Add vibration
      note.defaults |= Notification.DEFAULT_VIBRATE;

      // Alert only once
      note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

      // Turn on led
      note.flags |= Notification.FLAG_SHOW_LIGHTS;

      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          CameraActivity.this.notificationManager.notify(1, note);
        }
      });
    } catch (NoSuchMethodError e) {
      BrisariaLogger.d(TAG, e.getMessage());
    }
  }

  private OrientationEventListener myOrientationEventListener;
  /**
   * Set by onCreate when the organization selector opens, so the next onPermissionsGranted skips
   * device setup once.
   */
  private boolean skipCaptureDeviceInit = false;

  /**
   * Clearing autoSequence ends the loop, and dropping previousCapture lifts the minimum-interval
   * check for the next sequence. The device sequence is stopped, brightness restored and the
   * button reset on the UI thread. Shutting down the executor interrupts a loop that is still
   * sleeping. The sequence's images are added to the total, logged as automatic, and the total is
   * reset.
   */
  public void stopAutoSequence() {
    BrisariaLogger.d(TAG, "stopAutoSequence()");
    autoSequence = false;
    previousCapture = null;
    try {
      if (captureDevice != null) {
        captureDevice.stopSequence();
      }
    } catch (CameraException e) {
      BrisariaLogger.e(TAG, "Exception while stopping sequence", e);
    }
    if(powerSaveMode && (screenDimmed || screenDimmingCountdownStarted)) {
      deactivatePowerSaveMode();
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (currentMode != null) {
          CameraActivity.this.setCameraButton(currentMode);
        }
      }
    });
    sequenceExecutor.shutdown();
    sequenceExecutor.shutdownNow();

    TabbedMainActivity.setViewVisibility(this, camera_imagesTaken, false);
    this.allsequenceFilesNo = allsequenceFilesNo + sequenceFiles;
    LoggingKt.logBusinessEvent(this, new BusinessEvent.ImagesCaptured(true, allsequenceFilesNo));
    allsequenceFilesNo = 0;
  }

  /**
   * The capture loop calls this when it exits. It hides the counter and shows the previous capture
   * as the exit thumbnail.
   */
  private void internalStopSequence() {
    BrisariaLogger.d(TAG, "Stopping sequence ");
    TabbedMainActivity.setViewVisibility(this, camera_imagesTaken, false);
    updateExitPicture(this.previousCapture);
  }

  /**
   * Posts a long toast and can be called from any thread.
   */
  private void showToastLong(final String msg) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(CameraActivity.this.getBaseContext(), msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * The dialog cannot be cancelled: yes opens the system location settings and no closes it.
   */
  private void buildAlertMessageNoGps() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.enable_gps_question)).setCancelable(false)
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
          }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    final AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * distanceMode picks DISTANCE or TIME.
   */
  private void setAutomaticMode(boolean distanceMode) {
    findViewById(R.id.camera_start_new_sequence).setVisibility(View.GONE);
    changeMode(distanceMode ? Mode.DISTANCE : Mode.TIME);
  }

  /**
   * LEFT selects automatic and RIGHT manual; any other state throws.
   */
  private void setMode(HorizontalSelector.StateListener.State state) {
    switch (state) {
      case LEFT:
         changeToAutomaticMode(null);
         break;
      case RIGHT:
        changeToModeManual(null);
        break;
      default:
        throw new IllegalArgumentException("Not implemented for " + state);
    }
  }

  /**
   * Reacts only to the mode selector. Leaving MANUAL logs the images as not automatic and zeroes
   * the count. Leaving an automatic mode logs them as automatic and starts a fresh manual
   * sequence. The detail text is refreshed either way.
   */
  public void toggleAutomaticMode(View view) {
    BrisariaLogger.d(TAG, "toggleAutomaticMode()");
    if (view instanceof HorizontalSelector) {
      if (currentMode == Mode.MANUAL) {
        this.allsequenceFilesNo = allsequenceFilesNo + sequenceFiles;
        LoggingKt.logBusinessEvent(this, new BusinessEvent.ImagesCaptured(false, allsequenceFilesNo));
        allsequenceFilesNo = 0;
        sequenceFiles = 0;
        changeToAutomaticMode(null);
      } else {
        this.allsequenceFilesNo = allsequenceFilesNo + sequenceFiles;
        LoggingKt.logBusinessEvent(this, new BusinessEvent.ImagesCaptured(true, allsequenceFilesNo));
        allsequenceFilesNo = 0;
        changeToModeManual(null);
        this.newSequence();
      }
    }
    setCameraDetailed(null);
  }

  /**
   * Switches to the automatic mode chosen by distanceMode, then calls stopAutoSequence, which also
   * logs and resets the image total.
   */
  public void changeToAutomaticMode(View view) {
    BrisariaLogger.d(TAG, "changeToAutomaticMode()");
    setAutomaticMode(this.distanceMode);
    stopAutoSequence();
  }

  public void changeToModeManual(View view) {
    BrisariaLogger.d(TAG, "changeToManualMode()");
    changeMode(Mode.MANUAL);
  }

  /**
   * Both record the choice in distanceMode, so getCurrentCaptureMode restores the same automatic
   * mode later.
   */
  public void changeToTimeMode(View view) {
    BrisariaLogger.d(TAG, "changeToTimeMode()");
    distanceMode = false;
    changeMode(Mode.TIME);
  }

  public void changeToDistanceMode(View view) {
    BrisariaLogger.d(TAG, "changeToDistanceMode()");
    distanceMode = true;
    changeMode(Mode.DISTANCE);
  }

  /**
   * Runs on the UI thread. With an offset configured, the indicator shows the unrotated arrow
   * drawable named after the offset, so an offset of 90 resolves ic_arrow_90_preview. Without one,
   * the compass drawable is rotated to the given heading.
   */
  public void drawDirectionIndicator(final float orientation) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final ImageView indicator = (ImageView) findViewById(R.id.camera_compassoffset_indicator);
        Integer offset = captureDevice.getConfiguration().getOffset();
        if (offset != null) {
          indicator.setRotation(0f);
          indicator.setImageDrawable(getResources().getDrawable(
              getResources().getIdentifier("ic_arrow_" + offset +"_preview", "drawable", getPackageName())));
        } else {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_compass));
          indicator.setRotation(orientation);
        }
      }
    });
  }

  /**
   * During automatic capture the indicator ignores taps; otherwise a tap opens the offset editor.
   */
  public void changeCompassOffsetIndicator() {
    final ImageView indicator = (ImageView) findViewById(R.id.camera_compassoffset_indicator);
    if(!autoSequence) {
      indicator.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startOffsetEdit(indicator);
        }
      });
    } else {
      // remove the listener to keep the indicator unclickable
      indicator.setOnClickListener(null);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    try {
      int action = event.getAction();
      int keyCode = event.getKeyCode();
      BrisariaLogger.d(TAG, "Camera button pressed" + event);
      if (action == KeyEvent.ACTION_DOWN) {
        return true;
      }

      switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          if (!preferences
              .getBoolean("pref_use_volume_buttons", Utils.parseStringResourceAsBoolean(getResources(), R.string.use_volume_buttons))) {
            return super.dispatchKeyEvent(event);
          }
          cameraClick(null);
          break;
        case KeyEvent.KEYCODE_CAMERA:
          cameraClick(null);
          break;
        case KeyEvent.KEYCODE_BACK: {
          exitCamera(null);
          break;
        }
        default:
          return super.dispatchKeyEvent(event);
        }
    } catch (Exception e2) {
      BrisariaLogger.e(TAG, "Exception while handling key event", e2);
      flash(getString(R.string.camera_exception));
    }
    return true;
  }


  /**
   * Reports RESULT_OK before leaving through the normal back path.
   */
  public void exitCamera(View view) {
    setResult(RESULT_OK, new Intent("ok"));
    onBackPressed();

  }

  /**
   * Releases the camera before the settings screen opens in landscape.
   */
  public void openSettings(View view) {
    LoggingKt.logBusinessEvent(this, new BusinessEvent.CameraViewInteraction(getString(R.string.camera_settings)));
    captureDevice.close();
    Intent intent = new Intent(this, SettingsActivity.class);
    intent.putExtra("open_in_landscape", true);
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
  }

  public void openOrganizationSelection(View view) {
    // Releases the camera before the organization screen opens in landscape.
    captureDevice.close();
    Intent intent = new Intent(this, OrganizationSelectionActivity.class);
    intent.putExtra("open_in_landscape", true);
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
  }

  /*******************************************************************************
   * Overrides from superclass
   ******************************************************************************/

  /** User may navigate back from activity */
  @Override
  protected void onPause() {
    BrisariaLogger.d(TAG, "onPause()");
    super.onPause();

    // The cast requires a BaseCameraCaptureDevice; a null device skips removing the UI compass
    // listener before the full stop.
    BaseCameraCaptureDevice captureDev = (BaseCameraCaptureDevice) captureDevice;
    CompassProvider compass = null;
    if (captureDev != null && (compass = captureDev.getCompass()) != null) {
      compass.removeCompassListener(compassListenerForUIUpdates);
    }
    internalStop();
    mapViewLifecycle(Lifecycle.onPause, null);
  }

  /**
   * Stops the orientation listener, the loop, location updates and the pointing-down detector,
   * then stops preview and sequence and closes the device. initCaptureDevice enables the
   * orientation listener again.
   */
  private void internalStop() {
    myOrientationEventListener.disable();
    BrisariaLogger.v(TAG, "internalStop stopAutoSequence");
    stopAutoSequence();
    this.stopLocationUpdates();
    unregisterScreenDownDetector();
    if (captureDevice != null) {
      try {
        captureDevice.stopPreview();
        captureDevice.stopSequence();
      } catch (CameraException e) {
        BrisariaLogger.e(TAG, "couldn't stop sequence", e);
      }
      captureDevice.close();
    }
    // The session photo count is put into a map and reset to 0.
    if (photosInSession > 0) {
      Map<String, Integer> params = new HashMap<String, Integer>();
      params.put("Count", photosInSession);
      photosInSession = 0;
    }
  }



  @Override
  protected void onDestroy() {
    super.onDestroy();
    BrisariaLogger.d(TAG, "onDestroy()");
    // the battery and storage poller of updateStatus ends with the screen
    statusExecutor.shutdownNow();
    if (captureDevice != null && captureDevice.getState() != CaptureDevice.State.CLOSED) {
      captureDevice.close();
    }

    if (this.mapboxMap != null) {
      this.mapboxMap.getLocationComponent().setLocationComponentEnabled(false);
    }

    if (this.myOrientationEventListener != null) {
      this.myOrientationEventListener.disable();
    }
    captureStarted = false;
    EventBus.getDefault().unregister(this);
    mapViewLifecycle(Lifecycle.onDestroy, null);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapViewLifecycle(Lifecycle.onSaveInstanceState, outState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onLowMemory() {
    // Passes the low-memory callback on to the map.
    mapViewLifecycle(Lifecycle.onLowMemory, null);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /** Take pictures continuously */
  public void autoTakeShot() {
    // Runs the capture loop on sequenceExecutor until autoSequence is cleared, then calls
    // internalStopSequence. A shut-down executor is replaced first, so the loop can start again
    // after stopAutoSequence.
    BrisariaLogger.d(TAG, "autoTakeShot");
    Runnable autoShot = new Runnable() {
      @Override
      public void run() {
        while (autoSequence) {
          if (captureDevice == null) {
            flash("Capture device is null");
          } else {
            // With pause-when-pointing-down set, a FACE_DOWN orientation delivered through
            // EventBus makes the loop sleep 200 ms and check again without shooting.
            if(captureDevice instanceof PhoneBaseCameraCaptureDevice) {
              PhoneStatus phoneStatus = ((PhoneBaseCameraCaptureDevice) captureDevice).getPhoneStatus();
              if (phoneStatus != null && phoneStatus.isPausePointingDown()) {
                // wait till the user directs the camera at the scene again
                if(deviceScreenOrientation == DeviceBackCameraOrientationEvent.Orientation.FACE_DOWN) {
                  try {
                    Thread.sleep(200);
                    continue;
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                  }
                }
              }
            }
            Capture capture = null;
            switch (currentMode) {
              case DISTANCE:
                {
                  // After the first shot of a sequence, with location checks on, a shot is taken
                  // only once the fix is more than captureDistance from the last shot. With 5 m, a
                  // move of 6.2 m shoots and 4.8 m waits. Without a current fix nothing happens
                  // this round.
                  if (lastPictureLocation != null && !skipLocationCheck) {
                    if (currentLocation != null) {
                      float distance = currentLocation.distanceTo(lastPictureLocation);
                      if (distance > captureDistance) {
                        capture = takeShot(currentId++);
                        lastPictureLocation = currentLocation;
                      }
                      BrisariaLogger.d(TAG, "Last pic distance: " + distance);
                    }
                    break;
                  }
                  // Before the first shot the loop waits 200 ms. With skipLocationCheck it shoots
                  // unless both locations are known and closer than captureDistance.
                  if (!skipLocationCheck) {
                    // first picture of the sequence after a short pause
                    try {
                      Thread.sleep(200);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }
                  } else if (lastPictureLocation != null && currentLocation != null
                      && currentLocation.distanceTo(lastPictureLocation) < captureDistance) {
                    break;
                  }
                  capture = takeShot(currentId++);
                  // lastPictureLocation moves to the current fix after every attempt in this
                  // branch.
                  lastPictureLocation = currentLocation;
                }
                break;
              case MANUAL:
              case TIME:
              default:
                // TIME and MANUAL shoot every round; the wait below spaces the shots.
                capture = takeShot(currentId++);
            }

            // With no picture the loop sleeps before retrying: 200 ms for the mode with ordinal 2,
            // otherwise min(500, whole seconds of sequenceDelay × 1000). The cast applies to
            // sequenceDelay before the multiplication, so 2.5 s gives min(500, 2000) = 500 ms.
            if (capture == null) {
              try {
                switch (currentMode.ordinal()) {
                  case 2:
                    Thread.sleep(200);
                    break;
                  default:
                    Thread.sleep(Math.min(500, (int) sequenceDelay * 1000));
                    break;
                }
              } catch (InterruptedException e) {
              }
            } else {
              BrisariaLogger.d(TAG, "Auto-fired shot id " + capture.getId() + ", capture created at " + capture.getCreatedAt());
              // After a shot the loop waits for IMAGE_AVAILABLE on that capture. The timeout is
              // sequenceDelay in milliseconds (1.5 s gives 1500) in TIME mode and in DISTANCE mode
              // with skipLocationCheck, and 0 in DISTANCE mode with checks on.
              switch (currentMode) {

                case DISTANCE:
                  if (! skipLocationCheck) {
                    captureDevice.wait(capture, CaptureState.IMAGE_AVAILABLE, 0);
                  } else {
                    captureDevice.wait(capture, CaptureState.IMAGE_AVAILABLE, (int)(sequenceDelay * 1000));
                  }
                  break;
                case TIME:
                  captureDevice.wait(capture, CaptureState.IMAGE_AVAILABLE, (int)(sequenceDelay * 1000));
                  break;
              }
            }
          }
          // MANUAL clears autoSequence, so the loop takes one picture and ends.
          if (currentMode == Mode.MANUAL) {
            autoSequence = false;
          }
        }
        internalStopSequence();
      }
    };

    if (sequenceExecutor.isShutdown()) {
      sequenceExecutor = Executors.newSingleThreadExecutor();
    }
    sequenceExecutor.execute(autoShot);
  }

  /**
   * Reads the stored mode and falls back to DISTANCE on an unknown value; for automatic modes
   * distanceMode chooses between DISTANCE and TIME.
   */
  private CaptureDevice.Mode getCurrentCaptureMode() {
    int capture_mode =
        preferences.getInt("current_capture_mode", Mode.DISTANCE.value);
    Mode mode = Mode.getMode(capture_mode);
    BrisariaLogger.d(TAG, "Read capture mode from preferences: " + mode);
    if (mode == null) {
      mode = Mode.DISTANCE;
    }
    if (mode == Mode.DISTANCE || mode == Mode.TIME) {
      mode = this.distanceMode ? Mode.DISTANCE : Mode.TIME;
    }
    return mode;
  }

  /**
   * capture hands this to the device as its storage directory before each shot.
   */
  public File pictureDirectory;

  /**
   * Lifecycle steps that mapViewLifecycle forwards to the map view.
   */
  public enum Lifecycle {
    onCreate,
    onResume,
    onPause,
    onSaveInstanceState,
    onLowMemory,
    onDestroy
  }

  /**
   * Stops tracker updates, refreshes the icon from the tracker and drops currentLocation, so
   * distance logic cannot use an old fix.
   */
  protected void stopLocationUpdates() {
    if (locationTracker != null) {
      locationTracker.stopUpdates();
      this.setLocationAccuracyIcon(locationTracker);
    }
    this.currentLocation = null;
  }

  /**
   * Unregisters the accelerometer listener and, like stopLocationUpdates, clears currentLocation.
   */
  protected void unregisterScreenDownDetector() {
    if (backCameraPointingDownDetector != null) {
      backCameraPointingDownDetector.unregisterAccelerometerSensorListener();
    }
    this.currentLocation = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Results for the Play Services recovery code are ignored; other request codes are only
    // printed.
    if (requestCode != REQUEST_CODE_RECOVER_PLAY_SERVICES) {
      System.out.println(requestCode);
    }
  }
  /**
   * Flips between the full preview and the map with mini preview. Any other state is logged and
   * left unchanged, but layout and display are still applied.
   */
  public void toggleMapView(View view) {
    if(mapView == null) {
      BrisariaLogger.d(TAG, "MapView is null");
      return;
    }
    LoggingKt.logBusinessEvent(this, new BusinessEvent.CameraViewInteraction(getString(R.string.camera_map)));
    switch (previewState) {
      case MAP:
        previewState = State.NORMAL;
        break;
      case NORMAL:
        previewState = State.MAP;
        break;
      default:
        BrisariaLogger.d(TAG, "toggleMapView() called in state " + previewState + ", not toggling map");
    }
    cameraLayout.setState(previewState);
    displayMapView(previewState);
  }


  /**
   * Stops the preview and shows the map only when the state has the MAP bit: 2 & 2 and 10 & 2 are
   * non-zero, while 1 & 2 and 5 & 2 are zero. The matching texture is shown, the map resumed or
   * paused, and the preview restarted on that texture. Capture states throw after the visibility
   * change.
   */
  private void displayMapView(State state) {
    BrisariaLogger.d(TAG, "displayMapView() " + state);
    try {
      captureDevice.stopPreview();
    } catch (CameraException e) {
      BrisariaLogger.d(TAG, "Could not stop preview");
    }
    TabbedMainActivity.setViewVisibility(this, mapView, (state.value & State.MAP.value) != 0);
    TabbedMainActivity.setViewVisibility(this, previewToggle.get(State.NORMAL), ((state.value & State.MAP.value) != State.MAP.value));
    TabbedMainActivity.setViewVisibility(this, previewToggle.get(State.MAP), (state.value & State.MAP.value) == State.MAP.value);
    switch (state) {
      case MAP:
        mapView.onResume();
        break;
      case NORMAL:
        mapView.onPause();
        break;
      default:
        throw new IllegalArgumentException("Wrong state for preview " + state);
    }
    try {
      captureDevice.startPreview(previewToggle.get(state));
    } catch (CameraException e) {
      BrisariaLogger.d(TAG, "Could not start preview");
    }
  }

  @Subscribe
  public void onMessage(CameraLayout.MapViewLayoutChanged event) {
    // Applies the map view layout that CameraLayout computed.
    CameraLayout.LayoutParams lp = event.getLp();
    mapView.setLayoutParams(lp);
  }

  /**
   * Each capture state's bits contain its idle state's bit: 0x05 includes NORMAL's 0x01, and 0x0A
   * includes MAP's 0x02.
   */
  public enum State implements CameraLayout.LayoutParams.LayoutEnum {

    NORMAL (0x01),
    MAP (0x02),
    CAPTURE_NORMAL (0x05),
    CAPTURE_MAP (0x0A);

    private final int value;

    State(int i) {
      this.value = i;
    }

    /**
     * Returns every state whose bits are all set in the argument, so 0x05 gives NORMAL and
     * CAPTURE_NORMAL. With no match it returns null, not an empty set.
     */
    public static Set<State> getStates(int states) {
      Set<State> ret = null;
      for (State state : State.values()) {
        if ((states & state.value) == state.value) {
          if (ret == null) {
            ret = new HashSet<State>();
          }
          ret.add(state);
        }
      }
      return ret;
    }

    /**
     * Maps between idle and capture variants: MAP.getState(true) is CAPTURE_MAP and
     * CAPTURE_NORMAL.getState(false) is NORMAL.
     */
    public State getState(boolean capturing) {
      switch (this) {
        case MAP:
        case CAPTURE_MAP:
          return capturing ? CAPTURE_MAP : MAP;
        case NORMAL:
        case CAPTURE_NORMAL:
          return capturing ? CAPTURE_NORMAL : NORMAL;
      }
      throw new IllegalArgumentException("Not implemented for " + this);
    }

    @Override
    public Object valueOf(int i) {
      // Only an exact value matches, so 0x03 returns null.
      for (State state : State.values()) {
        if (i == state.value) {
          return state;
        }
      }
      return null;
    }
  }

  @Subscribe
  public void onMessage(DeviceBackCameraOrientationEvent event) {
    // Stores the orientation that the capture loop checks for FACE_DOWN.
    if(event != null) {
      deviceScreenOrientation = event.getOrientation();
    }
  }

  @Subscribe
  public void onMessage(CameraLayoutTouchEvent event) {
    // Any touch on the camera layout restores a dimmed screen, which restarts the dim countdown
    // during capture.
    if(powerSaveMode && screenDimmed) {
      deactivatePowerSaveMode();
    }
  }

  @Override
  public void onMovement(Location currentLocation, float distanceToPrevious) {
  }

  @Override
  public void onLocationChanged(LocationTracker locationTracker) {
    // Every fix updates location state, icon, stats and map.
    this.setLocation(locationTracker);
  }

  @Override
  public void onLocationLost(LocationTracker locationTracker) {
    // On loss the display is updated and currentLocation dropped. For GPS, startLocationUpdates
    // runs again and chooses the provider anew; a GMS tracker keeps its request.
    this.setLocation(locationTracker);
    this.currentLocation = null;
    switch (locationTracker.getProvider()) {
      case GPS:
        startLocationUpdates();
        break;
      default:
        // leave GMS running
    }
  }

  @Override
  public void onCaptureStarted(Capture capture) {
  }

  @Override
  public void onCaptureCompleted(Capture capture) {
  }

  @Override
  public void onCaptureFailed(Capture capture, String reason) {
    // Shows the device's reason for the failed capture.
    flash(reason);
  }

  @Override
  public void onImageAvailable(Capture capture) {
  }

  @Override
  public void onImageSaved(final Capture capture) {
    BrisariaLogger.d(TAG, "onImageSaved() - Capture created at:" + capture.getCreatedAt());
    // On the UI thread it refreshes the detail text with this capture's settings and bumps the
    // counter. The thumbnail follows each image only while the exit icon is shown, not the
    // secondary icon used during capture. After an automatic run, internalStopSequence sets it.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setCameraDetailed(capture);
        sequenceFiles++;
        TabbedMainActivity.setText(camera_imagesTaken, "" + sequenceFiles);
        if (cameraExit.getDisplayedChild() == ExitIcon.EXIT.index) {
          updateExitPicture(capture);
        }
      }
    });
  }

  private void updateExitPicture(final Capture capture) {
    // Only a capture with an existing file is loaded, and an IllegalArgumentException from the
    // load is swallowed.
    if (capture != null && capture.getFile() != null && capture.getFile().exists()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            Glide.with(CameraActivity.this)
              .load(capture.getFile())
              .into(id_cameraui_exit);
          } catch (IllegalArgumentException e) {
          }
        }
      });
    }
  }

  @Override
  public void onSaveFailed(final Capture capture, Exception e) {
    String errorMessage = getString(R.string.image_save_failed);
    // On an EXIF overflow the device configuration gets a smaller thumbnail for the next shot. A
    // quality of 80 or more drops to 40, so 90 becomes 40; below 80 the thumbnail is disabled, so
    // a second overflow after the drop turns it off. Other failures only flash the generic
    // message.
    if (e instanceof ExifRewriter.ExifOverflowException) {
      app.brisaria.android.capture.Configuration configuration = capture.getDevice().getConfiguration();
      if (configuration.getThumbnailQuality() >= 80) {
        BrisariaLogger.d(TAG, "ExifOverFlow - setting thumbnail quality to: " + configuration.getThumbnailQuality());
        configuration.setThumbnailQuality((byte) 40);
        errorMessage = getString(R.string.image_save_failed_try_again);

      } else {
        BrisariaLogger.d(TAG, "ExifOverFlow - disabling thumbnail");
        capture.getDevice().getConfiguration().disableThumbnail();
        errorMessage = getString(R.string.image_save_failed_try_again);
      }
    }
    flash(errorMessage);
  }

  /**
   * The performance text shows the output size followed by the average CAPTURE_COMPLETED and
   * IMAGE_AVAILABLE stage times, as in "<size> : 120, 340 ms". The mode text shows the capture's
   * AF mode, focus distance and AWB when it has settings with a non-negative focus distance, and
   * nothing when that distance is negative. Without settings it shows the device's configured
   * modes. The current mode is appended.
   */
  private void setCameraDetailed(Capture capture) {
    if (captureDevice != null) {
      Profiler profiler = captureDevice.getProfiler();
      String cameraSize = getString(R.string.no_camera_size);
      if(captureDevice.getConfiguration().getOutputDimension() != null) {
        cameraSize = captureDevice.getConfiguration().getOutputDimension().toString();
      }
      TabbedMainActivity.setText(camera_performance, cameraSize + " : "
              + Integer.toString(profiler.getAverageStageTime(CaptureState.CAPTURE_COMPLETED)) + ", "
              + Integer.toString(profiler.getAverageStageTime(CaptureState.IMAGE_AVAILABLE)) + " "
              + getString(R.string.ms));
    } else {
      TabbedMainActivity.setText(camera_performance, getString(R.string.capture_device_is_unknown));
    }
    String focusDistanceStr = "";

    if (capture != null && capture.getProperties().getCaptureSettings() != null) {
      CaptureSettings settings = capture.getProperties().getCaptureSettings();
      if(settings.getFocusDistance() >= 0) {
        focusDistanceStr =
            captureDevice.getName() + " : "
                + settings.getAFMode() + " : "
                + settings.getFocusDistance() + " : "
                + settings.getAWBMode();
      }
    } else {
      focusDistanceStr =
          captureDevice.getName() + " : "
              + captureDevice.getConfiguration().getFocusMode() + " : "
              + captureDevice.getConfiguration().getAWBMode();
    }
    TabbedMainActivity.setText(camera_mode, focusDistanceStr + " " + currentMode);
  }

  @Override
  public void onStateChanged(CaptureDevice device, final CaptureDevice.State state, int error) {
    BrisariaLogger.d(TAG, "onStateChanged for device " + device.getName() + ", " + state);
    // OPENED refreshes the detail text. ERROR flashes the error name, or the state name when the
    // code maps to no known error, and DISCONNECTED flashes a lost-connection message. Other
    // states are ignored.
    switch (state) {
      case OPENED:
        setCameraDetailed(null);
        break;
      case ERROR:
        final CaptureDevice.Error captureError = CaptureDevice.Error.getError(error);
        this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (captureError != null) {
              BrisariaLogger.d(TAG, "onStateChanged for device error, " + String.valueOf(captureError) + ", " + captureError.name());
              flash(captureError.name());
            } else {
              flash(state.name());
            }
          }
        });
        break;
      case DISCONNECTED:
        this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            flash(getString(R.string.camera_lost_connection) + " " + state.name());
          }
        });
        break;
      default:
        break;
    }
  }

  public void cameraClick(View view) {
    // A click with currentId at 0, as after a reset, starts a new sequence before the shot with
    // the next id.
    if (currentId == 0) {
      this.newSequence();
    }
    BrisariaLogger.d(TAG, "cameraClick()");
    takeShot(currentId++);
  }

  public int getStatusBarHeight() {
    int result = 0;
    // Reads the platform status bar height resource, or returns 0 when it does not exist.
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  private void activatePowerSaveMode() {
    // Raises the countdown flag at once, and a 10 s timer then sets window brightness to 0 on the
    // UI thread and lowers the flag.
    screenDimmingCountdownStarted = true;
    screenDimmTimer = new Timer();
    screenDimmTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness=0;
            getWindow().setAttributes(layoutParams);
            screenDimmed = true;
            screenDimmingCountdownStarted = false;
            BrisariaLogger.v(TAG, "dimm screen activated");
          }
        });
      }
    }, DIMM_SCREEN_DELAY);
  }

  /**
   * Restores system brightness and cancels any pending dim. During capture it starts a new
   * countdown, so the screen dims again 10 s later.
   */
  public void deactivatePowerSaveMode() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = DEFAULT_SYSTEM_BRIGHTNESS;
        getWindow().setAttributes(layoutParams);
      }
    });
    screenDimmed = false;
    if(screenDimmTimer != null) {
      screenDimmTimer.cancel();
    }
    screenDimmingCountdownStarted = false;
    // restart the timer
    if(autoSequence) {
      activatePowerSaveMode();
    }
  }

  /**
   * Only NORMAL and MAP are registered, so get returns null for capture states.
   */
  private class PreviewToggle {
    private Map<State, PreviewTextureView> previews = new HashMap<State, PreviewTextureView>();

    public void put(State state, PreviewTextureView preview) {
      previews.put(state, preview);
    }

    public PreviewTextureView get(State state) {
      return previews.get(state);
    }
  }


  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {

  }
}

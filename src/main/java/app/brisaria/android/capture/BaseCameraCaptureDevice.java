/*
 * Base implementation of a camera capture device that subclasses finish by supplying the
 * camera-specific open, preview, capture and status steps. openCamera stores its arguments and
 * hands the view to internalSetPreview. Once the view's surface has a size,
 * internalSurfaceAvailable picks output and preview dimensions, applies the rotation transform,
 * and then either starts the preview or opens the camera. startSequence prepares storage,
 * organization and user data and starts GPX logging from a location tracker plus a compass.
 * Capture callbacks from subclasses pass through internalUpdateState, which moves the capture
 * forward, notifies listeners and wakes a thread blocked in wait(). The device state field is read
 * and written by nearly every method, and startPreview throws while it is CREATED or CLOSED.
 */
package app.brisaria.android.capture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.TextureView;

import app.brisaria.R;
import app.brisaria.android.StorageUtils;
import app.brisaria.android.account.BrisariaAccountManager;
import app.brisaria.android.activity.CameraActivity;
import app.brisaria.android.activity.BrisariaLogger;
import app.brisaria.android.activity.Utils;
import app.brisaria.android.camera.CameraException;
import app.brisaria.android.camera.PreviewTextureView;
import app.brisaria.android.camera.Profiler;
import app.brisaria.android.location.LocationTracker;
import app.brisaria.android.location.BrisariaLocationTracker;
import app.brisaria.android.model.Organization;
import app.brisaria.android.sensors.CompassProvider;

import com.brisaria.sdk.MAPDevice;
import com.brisaria.sdk.MAPLocation;
import com.brisaria.sdk.MAPOrganization;
import com.brisaria.sdk.internal.gpx.GpxFileLogger;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.sequences.MAPSequence;
import com.brisaria.sdk.user.MAPUser;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract base class
 */
public abstract class BaseCameraCaptureDevice implements CaptureDevice, TextureView.SurfaceTextureListener, LocationTracker.Listener {

    /**
     * Log tag passed to every BrisariaLogger call in this class.
     */
    private final static String TAG = BaseCameraCaptureDevice.class.getCanonicalName();

    public static final String CAM = "CAM_";

    /** Minimum picture width */
    protected static final int MIN_PIC_WIDTH = 1000;

    /** Default focus modes this app supports */
    protected static final CaptureSettings.AFMode[] DEFAULT_FOCUS_MODE = {
            CaptureSettings.AFMode.CONTINUOUS_PICTURE, CaptureSettings.AFMode.EDOF, CaptureSettings.AFMode.FIXED,
            CaptureSettings.AFMode.FIXED_NOT_MANUAL, CaptureSettings.AFMode.AUTO, CaptureSettings.AFMode.INFINITY };


    /** Default white balance modes this app supports */
    protected static final CaptureSettings.AWBMode[] DEFAULT_AWB_MODE = {
            CaptureSettings.AWBMode.DAYLIGHT, CaptureSettings.AWBMode.AUTO };

    /** Synchronize access to camera / orientation state */
    protected final Object cameraStateLock = new Object();

    /**
     * Fixed at construction and returned unchanged by getImplementation.
     */
    private final Implementation implementation;

    /** Current device state */
    private State state;

    /**
     * Stays null until openCamera stores it, yet internalSurfaceAvailable, startSequence,
     * startTracking and setCaptureProperties all dereference it.
     */
    protected Context context;

    protected Activity activity;

    protected String name;

    /** Composed configuration parameters of this capture device */
    protected Configuration configuration;

    /** Consolidated current status */
    protected Status status = new Status();

    /**
     * A HashSet, so adding the same listener twice keeps one entry and notifies it once; close and
     * destroy empty it.
     */
    protected Set<CaptureListener> listeners = new HashSet<>();

    /**
     * Only its skipLocationCheck flag is read, in capture(); while it is null the location check
     * never throws.
     */
    @Deprecated
    protected CameraActivity cameraActivity;

    /** Local preferences */
    protected SharedPreferences preferences;
    /**
     * Set by startSequence; until then capture() returns null, and setCaptureProperties relies on
     * the Capture carrying these same shared properties.
     */
    private CaptureProperties captureProperties;

    /** Lock for capture process completion */
    private Object deviceCaptureLock = new Object();
    /**
     * The capture state a thread in wait() is blocked on, or null when no thread is waiting; read
     * and written only under deviceCaptureLock.
     */
    private CaptureState waitingState;

    /** State listener */
    protected StateListener stateListener;
    protected TextureView preview;
    /**
     * Kept from openCamera so internalSurfaceAvailable can pass it to internalOpenCamera later.
     */
    protected int outputFormat;
    protected SurfaceTexture surfaceTexture;
    /**
     * When positive, replaces the preview aspect in chooseOutputDimension; the default 0 keeps the
     * measured preview aspect.
     */
    private float forceAspect;


    protected CaptureSettings captureSettings;

    /**
     * Chosen once per surface in internalSurfaceAvailable; internalStopPreview and close reset it
     * to null so the next surface chooses again.
     */
    protected Dimension previewSize;
    /**
     * Fed to the preview transform; updateDeviceRotation stores it and re-applies the transform.
     */
    private int screenRotation;
    /**
     * Created lazily by startCompass, so it is null before openCamera or startTracking runs.
     */
    private CompassProvider compass;
    private Profiler profiler = new Profiler(0.0f);

    /**
     * GPX logger that exists only between startTracking and stopTracking; while it is set,
     * location updates are logged and capture() applies its location check.
     */
    GpxFileLogger logger;
    private BrisariaLocationTracker locationTracker;

    /**
     * Starts in CREATED, where startPreview throws; context stays null until openCamera supplies
     * it.
     */
    protected BaseCameraCaptureDevice(Activity activity, Implementation implementation) {
        this.state = State.CREATED;
        this.implementation = implementation;
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Returns null before the compass is first started.
     */
    public CompassProvider getCompass() {
        return compass;
    }

    /**
     * For default robustness, use any values as reference dimension and percentage.
     *
     * @param captureSettings
     */
    protected void chooseOutputDimension(CaptureSettings captureSettings) {
        // starts with preview aspect
        float previewAspect = configuration.getPreviewSize().getAspect();
        // Runs after internalSurfaceAvailable has stored the view size as the preview size, so the
        // aspect is the view's aspect.
        BrisariaLogger.d(TAG, String.format("chooseOutputDimension, preview aspect = %s", previewAspect));

        if (forceAspect > 0) {
            previewAspect = forceAspect;
        }
        // Every failed attempt widens the tolerance by 0.6, giving 0.5, then 1.1, then 1.7 and so
        // on, until configuration.chooseOutputDimension returns a dimension at least 256 within
        // the settings' max pixel size.
        float percentFromMax = 0.5f;
        // Choose something that might actually work :-)
        while (configuration.chooseOutputDimension(256, captureSettings.getMaxPixelSize(), previewAspect, percentFromMax) == null) {
            percentFromMax += 0.6f;
        }
    }

    /**
     * Start preview on TextureView, internal call since
     * internalSurfaceAvailable() is called on success.
     *
     * @param view
     * @throws CameraException
     */
    @Override
    public void startPreview(TextureView view) throws CameraException {
        // Refuses to run before the camera is opened or after close. If the surface is not ready
        // yet, internalSetPreview has already registered this device as the view's
        // SurfaceTextureListener.
        BrisariaLogger.d(TAG, "startPreview() on view " + view.getId() + " with size "
                + view.getMeasuredWidth() + ", " + view.getMeasuredHeight());
        if (state == State.CREATED || state == State.CLOSED) {
            throw new CameraException("Wrong camera state: " + state);
        }
        if (internalSetPreview(view) == true) {
            BrisariaLogger.d(TAG, "startPreview() - preview started.");
        } else {
            BrisariaLogger.d(TAG, "startPreview() - preview not ready, not starting.");
        }
    }

    @Override
    public void stopPreview() throws CameraException {
        // Drops the state back to OPENED even when internalStopPreview cleared nothing, and pauses
        // compass updates until it is started again.
        if (state != State.CREATED && state != State.CLOSED) {
            internalStopPreview();
            state = State.OPENED;
            if (compass != null) {
                compass.pauseAllUpdates();
            }
        } else {
            BrisariaLogger.d(TAG, "Not stopping preview, wrong state: " + state);
        }
    }

    /**
     * @param view The preview view, can be null
     * @return true if the preview should be started.
     */
    protected boolean internalSetPreview(TextureView view) {
        BrisariaLogger.d(TAG, String.format("internalSetPreview %s", view));
        // A null view leaves the stored preview untouched and reports that nothing was started.
        if (view == null) {
            return false;
        }
        this.preview = view;
        // The listener is registered before the readiness check, so a view whose surface is not
        // ready can still report it to this device later.
        view.setSurfaceTextureListener(this);
        // Ready means a positive measured size and an existing texture; otherwise the caller only
        // logs that the preview is waiting.
        if (view.getWidth() > 0 && view.getHeight() > 0 && view.getSurfaceTexture() != null) {
            internalSurfaceAvailable(view.getSurfaceTexture(),
                    view.getWidth(), view.getHeight());
            return true;
        }
        return false;
    }

    protected void internalSurfaceAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        BrisariaLogger.d(TAG, String.format("internalSurfaceAvailable() %s, %s, state=%s",
                width, height, getState()));

        this.surfaceTexture = surfaceTexture;
        // The view size is stored as the preview size first because chooseOutputDimension reads
        // its aspect.
        this.configuration.setPreviewSize(width, height);

        if (captureSettings != null) {
            // The low-resolution preference, whose default comes from a string resource, chooses a
            // max pixel size of 1.2 rather than 20, which caps the output dimension picked next.
            if (preferences.getBoolean("pref_take_lowres_pics", Utils.parseStringResourceAsBoolean(context.getResources(),
                    R.string.take_lowres_pics))) {
                captureSettings.setMaxPixelSize(1.2f);
            } else {
                captureSettings.setMaxPixelSize(20f);
            }
        }
        // An output dimension is only chosen when none is set; close resets it to null, so
        // reopening chooses again.
        if (configuration.getOutputDimension() == null) {
            // default is choose
            if (captureSettings != null) {
                chooseOutputDimension(captureSettings);
            }
        }
        if (surfaceTexture != null) {
            // setPreviewSize replaces the view size just stored in the configuration with the
            // chosen preview dimension.
            if (previewSize == null && configuration.getOutputDimension() != null) {
                // choose preview size
                Dimension best = configuration.choosePreviewDimension(
                        configuration.getPreviewSize(), configuration.getOutputDimension());

                this.previewSize = best;
                setPreviewSize(preview, best);
                BrisariaLogger.d(TAG, "Selected preview size: " + previewSize);
            }
            if (preview != null) {
                // configurePreviewTransform throws IllegalArgumentException for a
                // PreviewTextureView when no preview size was chosen, for example when no output
                // dimension exists.
                configurePreviewTransform(preview);
                // A camera that is already open or opening only needs its preview started; any
                // other state opens it with the arguments stored by openCamera.
                if (getState() == State.OPENED || getState() == State.OPENING) {
                    internalStartPreview(preview);
                } else {
                    internalOpenCamera(context, preview, stateListener, outputFormat, captureSettings);
                }
            }
        } else {
            BrisariaLogger.d(TAG, "internalSurfaceAvailable() texture is null.");
        }
    }

    /**
     * Returns true when it has cleared the preview, its size and texture, so the next surface goes
     * through dimension selection again.
     */
    protected boolean internalStopPreview() throws CameraException {
        if (preview != null && getState() == State.OPENED || getState() == State.CAPTURE) {
            preview = null;
            previewSize = null;
            surfaceTexture = null;
            return true;
        }
        return false;
    }

    @Override
    public void openCamera(Context context, TextureView preview, CaptureDevice.StateListener stateListener,
                           int outputFormat, CaptureSettings captureSettings) {
        // Stored for later, because the camera is only opened through internalSurfaceAvailable
        // once the preview surface exists.
        this.context = context;
        this.stateListener = stateListener;
        this.captureSettings = captureSettings;
        this.outputFormat = outputFormat;

        internalSetPreview(preview);

        // Start the compass and create the location tracker
        startCompass();
        // Builds a fresh tracker on every open, replacing any tracker kept from earlier.
        createLocationTracker();

    }

    private void createLocationTracker() {
        locationTracker = new BrisariaLocationTracker(context, this);
    }

    /**
     * Called from openCamera and from startTracking; it reuses the existing provider and registers
     * its listener again each time.
     */
    private void startCompass() {
        if (compass == null) {
            compass = new CompassProvider(context);
        }
        compass.registerOrUnregisterCompassListener(true);
    }

    /**
     * Unregisters the listener but keeps the instance, so a later startCompass reuses it.
     */
    private void stopCompass() {
        if (compass != null) {
            compass.registerOrUnregisterCompassListener(false);
        }
    }

    /**
     * Configure preview transform matrix for TextureView.
     *
     * @param textureView The preview texture view
     * @exception IllegalArgumentException If the required params are not set.
     */
    protected void configurePreviewTransform(TextureView textureView) throws IllegalArgumentException {
        // Only PreviewTextureView gets a transform, computed under cameraStateLock from the
        // configuration, preview size and screen rotation; other views are only logged.
        if (textureView instanceof PreviewTextureView) {
            if (configuration != null && previewSize != null) {
                ((PreviewTextureView) textureView).configureTransform(cameraStateLock,
                        configuration, previewSize, screenRotation);
            } else {
                throw new IllegalArgumentException("Configuration or previewSize is null " + configuration + ", " + previewSize);
            }
        } else {
            String err = "Not implemented support for TextureView " + textureView;
            BrisariaLogger.d(TAG, err);
        }
    }

    /**
     * Stores the value only; updateDeviceRotation is the caller that also re-applies the
     * transform.
     */
    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }

    /**
     * Set preview size in implementation-dependent way, ensures consistent state.
     *
     * @param textureView The preview texture
     * @param previewSize The preview size
     */
    protected void setPreviewSize(TextureView textureView, Dimension previewSize) {
        // The configuration is updated before the view, so both agree on the size chosen in
        // internalSurfaceAvailable.
        configuration.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
        if (textureView instanceof PreviewTextureView) {
            ((PreviewTextureView) textureView).setPreviewSize(previewSize);
        }
    }

    @Override
    public Status getStatus() {
        // Asks the subclass to refresh the status on every call and returns the same Status object
        // each time.
        updateStatus();
        return status;
    }

    /**
     * Start a sequence
     *
     * @throws CameraException
     */
    @Override
    public void startSequence(CaptureProperties captureProperties) throws CameraException {
        this.captureProperties = captureProperties;
        // Each sequence gets a random UUID and its own new storage directory, set on the
        // properties before the MAPSequence reads that directory.
        String sequenceUuid = UUID.randomUUID().toString();
        File newDir = new File(StorageUtils.getNewSequenceDirectory(this, context));
        captureProperties.setStorageDirectory(newDir);
        captureProperties.setSequenceUUID(sequenceUuid);
        // The camera UUID joins the secure Android ID and this device's name with an underscore,
        // so the result is "<id>_<name>".
        captureProperties.setCameraUUID(String.format("%s_%s", Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID), name));
        String organizationKey = preferences.getString("pref_key_active_organization_id", null);
        String key = "Brisaria";
        // With no stored organization the key falls back to "Brisaria", so the organization
        // lookup below always receives a non-null key.
        if (organizationKey == null){
            organizationKey = "Brisaria";
        }
        // A missing type preference counts as public, so the MAPOrganization below gets the key
        // with public set to true and private set to false.
        Boolean organizationPrivate = preferences.getBoolean("pref_key_active_organization_type", false);
        if (organizationKey != null) {
            captureProperties.setOrganization(Utils.getOrganizationByKeyAndType(context, organizationKey, organizationPrivate));
            key = organizationKey;
        } else {
            captureProperties.setOrganization(Organization.PublicBrisaria);
        }
        // Start capture
        state = State.CAPTURE;

        BrisariaAccountManager accountManager = BrisariaAccountManager.getInstance();
        final String userString = accountManager.getUsername(this.context);
        final String userKey = accountManager.getUserUUID(this.context);


        MAPSequence brisariaSequence = new MAPSequence(context, MAPDevice.thisDevice(this.name), new MAPOrganization(key,!organizationPrivate,organizationPrivate), new MAPUser(userString,userKey), captureProperties.getStorageDirectory());

        brisariaSequence.setPath(captureProperties.getStorageDirectory().getAbsolutePath());
        startTracking(brisariaSequence);
    }

    /**
     * Stop a sequence
     *
     * @throws CameraException
     */
    @Override
    public void stopSequence() throws CameraException {
        // Only a running sequence returns to OPENED, but tracking is stopped in every state.
        if (state == State.CAPTURE) {
            state = State.OPENED;
        }
        stopTracking();
    }

    private void stopTracking() {

        // Does nothing without a logger. Otherwise the tracker is stopped and dropped as well, so
        // startTracking builds a new one and setCaptureProperties skips the location fields until
        // then.
        if(logger!=null){
            // Log the last known location before the logger is dropped
            if(locationTracker.getLocation()!=null) {
                logger.log(new MAPLocation(locationTracker.getLocation()), new Date().getTime());
            }
            logger = null;
            locationTracker.removeLocationListener(this);
            locationTracker.stopUpdates();
            locationTracker = null;
        }
    }

    /**
     * To be implemented in leaf class
     *
     * @throws CameraException
     */
    protected abstract void internalStartSequence(Capture capture) throws CameraException;

    protected abstract void internalStopSequence() throws CameraException;

    protected boolean shallStartPreview() {
        BrisariaLogger.d(TAG, "shallStartPreview() " + preview + ", " + previewSize
                + ", " + surfaceTexture + ", " + state);

        // All four must hold: a view, a chosen preview size, a surface texture, and an open camera
        // that is not capturing.
        return preview != null && previewSize != null && surfaceTexture != null
                && getState() == State.OPENED;
    }

    /**
     * Implement capture on specific device. The CaptureState is
     * given back as the capture progresses through the stages
     * CAPTURE_STARTED, IMAGE_AVAILABLE and CAPTURE_COMPLETED.
     *
     * @param captureId The capture id
     */
    @Override
    public Capture capture(String captureId) throws CameraException, IllegalStateException {

        // The Capture is created before the properties check, so without a started sequence it is
        // discarded and null is returned.
        Capture capture = new Capture(captureSettings, this);

        if (captureProperties == null) {
            BrisariaLogger.d(TAG, "no captureProperties set!");
            return null;
        }
        BrisariaLogger.d(TAG, "capture() " + captureId);
        capture.setProperties(captureProperties);
        capture.setId(captureId);

        // While a sequence's logger has not written any location yet, capturing is refused unless
        // there is no camera activity or that activity sets skipLocationCheck.
        if (logger != null && !logger.hasStartedWritingLocations()) {
            if (cameraActivity != null && !cameraActivity.skipLocationCheck) {
                throw new CameraException(context.getString(R.string.location_recording_not_started_yet));
            }
        }
        internalCapture(capture);
        return capture;
    }

    protected abstract void internalCapture(Capture props) throws CameraException;

    /**
     * Open internal camera.
     *
     * @param context This activity context
     * @param view View to render preview to
     * @param listener Device state change listener
     * @param outputFormat The output format
     * @param captureSettings Initial capture settings
     */
    protected abstract void internalOpenCamera(Context context, TextureView view, CaptureDevice.StateListener listener,
                                               int outputFormat, CaptureSettings captureSettings);

    /**
     * Start the preview, returns true if preview was started
     *
     * @param preview The preview texture
     * @return True if preview was started
     */
    protected abstract boolean internalStartPreview(TextureView preview);

    @Override
    public void addCaptureListener(CaptureListener listener) {
        // Duplicate listeners are ignored by the set, so the logged total counts distinct
        // listeners.
        listeners.add(listener);
        BrisariaLogger.d(TAG, "Added CaptureListener, total: " + listeners.size());
    }

    @Override
    public void removeCaptureListener(CaptureListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close() {
        BrisariaLogger.d(TAG, "close() STATE=" + state);

        // The surface listener is detached before the fields are nulled, so a late surface
        // callback from the old view cannot reach this device.
        previewSize = null;
        if (preview != null) {
            // Avoid callback on previews that are gone, easy to catch :/
            preview.setSurfaceTextureListener(null);
        }
        preview = null;
        surfaceTexture = null;
        captureSettings = null;

        stopCompass();

        listeners.clear();
        // Clearing the output dimension makes the next internalSurfaceAvailable choose one again.
        configuration.setOutputDimension(null);

        // Notifies the stateListener kept from openCamera; the location tracker and any GPX logger
        // stay in place.
        changeState(State.CLOSED, 0);
    }

    @Override
    public void destroy() {

        // Sets DESTROYED directly, so unlike close it does not notify the stateListener.
        BrisariaLogger.d(TAG, "destroy() STATE=" + state);
        state = State.DESTROYED;
        listeners.clear();
        captureSettings = null;
    }

    @Override
    public State getState() {
        return state;
    }

    public void internalOnCaptureStarted(Capture props) {
        // Marks the device busy before listeners hear of the start.
        state = State.CAPTURE;
        internalUpdateState(props, CaptureState.CAPTURE_STARTED, null);
    }

    protected void internalOnCaptureCompleted(Capture props) {
        internalUpdateState(props, CaptureState.CAPTURE_COMPLETED, null);
    }

    /**
     * Re-map to CaptureListener calls to capture process life cycle
     */
    private void internalUpdateState(Capture props, CaptureState state, String desc) {
        // A capture's state only moves forward by index; listeners are still notified when the new
        // state is not ahead, and props may be null.
        if (props != null) {
            if (props.getState().index < state.index) {
                // Update state for leaf class[es]
                props.setState(state);
            }
        }
        for (CaptureListener l : listeners) {
            switch(state) {
                case CAPTURE_STARTED:
                    l.onCaptureStarted(props);
                    break;
                case CAPTURE_COMPLETED:
                    l.onCaptureCompleted(props);
                    break;
                case FAILED:
                    l.onCaptureFailed(props, desc);
                    break;
                case IMAGE_AVAILABLE:
                    l.onImageAvailable(props);
                    break;
            }
        }
        // The waiter is released after the listeners have run, and the profiler records the state
        // last.
        checkReleaseLock(state);
        profiler.profile(state, props);
    }

    protected void checkReleaseLock(CaptureState state) {
        // Any state with an equal or higher index releases the waiter. That includes FAILED, if
        // its index is at least the awaited one, so a failed capture does not leave wait()
        // blocked.
        // The waiter is read under the lock, so a state reached between the waiter's check and its
        // wait() still finds it.
        synchronized (deviceCaptureLock) {
            if (waitingState != null && waitingState.index <= state.index) {
                BrisariaLogger.d(TAG, "Releasing capturelock in state " + state);
                waitingState = null;
                deviceCaptureLock.notify();
            }
        }
    }

    /**
     * Listeners see FAILED while the device is still busy, and only then does it return to OPENED.
     */
    protected void internalOnCaptureFailed(Capture props, String desc) {
        BrisariaLogger.d(TAG, "onCaptureFailed() " + desc);

        internalUpdateState(props, CaptureState.FAILED, desc);
        state = State.OPENED;
    }

    /**
     * Internal image callback, notifies the listeners and sets the state to opened.
     *
     * @param props The capture properties
     */
    protected void internalOnImageAvailable(Capture props) {
        // Listeners see the image first; only after that can the device accept another capture.
        internalUpdateState(props, CaptureState.IMAGE_AVAILABLE, null);

        state = State.OPENED;
    }

    /**
     * Update current status, must be implemented
     * in leaf class.
     */
    protected abstract void updateStatus();

    /**
     * Update preview FPS mainly for performance reporting
     */
    protected void updatePreviewFPS() {
    }

    @Override
    public Implementation getImplementation() {
        return this.implementation;
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Any arbitrary name for save state
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set an arbitrary name for save state
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read configuration from preferences by parsing
     * the JSON string stored for the key "configuration".
     *
     * @param prefs The shared preferences
     */
    protected void internalReadConfiguration(SharedPreferences prefs) {
        // A missing key reads as "{}", an empty JSON object.
        String jsonConfig = prefs.getString("configuration", "{}");
        getConfiguration().readFromJson(jsonConfig);
    }

    /**
     * Set focus mode to first available default, or first avaliable otherwise.
     */
    protected void setDefaultFocusMode() {
        // Falls back to every focus mode the configuration reports as supported when none of the
        // defaults can be set.
        if (setFocusMode(DEFAULT_FOCUS_MODE) == false) {
            BrisariaLogger.d(TAG, "Could not set any of the default focus modes.");
            if (setFocusMode(configuration.getSupportedFocusModes().toArray(new CaptureSettings.AFMode[0])) == false) {
                BrisariaLogger.d(TAG, "Could not set focus mode from list of available modes.");
            }
        }
    }

    /**
     * The configuration signals an unsupported mode with IllegalArgumentException; the first mode
     * it accepts wins, and an empty array returns false.
     */
    private boolean setFocusMode(CaptureSettings.AFMode[] modes) {
        // Find first mode in array that can be set
        for (int i = 0; i < modes.length; i++) {
            try {
                configuration.setFocusMode(modes[i]);
                return true;
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * DAYLIGHT is preferred over AUTO; if neither is supported, the AWB mode stays as it was.
     */
    protected void setDefaultAWBMode() {
        // Find first default mode in array
        for (int i = 0; i < DEFAULT_AWB_MODE.length; i++) {
            CaptureSettings.AWBMode mode = DEFAULT_AWB_MODE[i];
            if (configuration.getSupportedAWBModes().contains(mode)) {
                BrisariaLogger.d(TAG, "Set AWB mode to " + mode);
                configuration.setAWBMode(mode);
                break;
            }
        }
    }

    @Override
    public void setCameraActivity(CameraActivity activity) {
        this.cameraActivity = activity;
    }

    @Override
    public Profiler getProfiler() {
        return profiler;
    }

    @Override
    public boolean needsFileSync() {
        return false;
    }

    @Override
    public void wait(Capture capture, CaptureState state, int waitDelay) {
        BrisariaLogger.d(TAG, "Waiting for state " + state);
        synchronized (deviceCaptureLock) {
            if (capture.getState().index < state.index) {
                int leftOver;
                try {
                    waitingState = state;
                    deviceCaptureLock.wait();
                    // Wait out the rest of the delay, counted from the capture's creation time
                    leftOver = (int)(capture.getCreatedAt() - System.currentTimeMillis() + waitDelay);
                    // For example, created at 10000 ms, now 10300 ms and waitDelay 500 gives
                    // leftOver 200 ms of sleep; a capture already 600 ms old gives -100 and
                    // returns at once.
                    if (leftOver <= 0) {
                        return;
                    }
                } catch (InterruptedException e) {
                    BrisariaLogger.e(TAG, "Interrupted waiting for capture to finish", e);
                    return;
                }
                try {
                    BrisariaLogger.d(TAG, "Waiting after capture state " + state + ", " + leftOver);
                    // The sleep runs while deviceCaptureLock is held, so checkReleaseLock calls on
                    // other threads block until it ends.
                    Thread.sleep(leftOver);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    protected void changeState(State newState, int flags) {
        // Repeating the current state neither changes anything nor notifies the listener.
        if(state != newState) {
            BrisariaLogger.d(TAG, "Changing state to " + newState + ", reason " + flags);
            state = newState;
            if (stateListener != null) {
                stateListener.onStateChanged(this, newState, flags);
            }
        }else{
            BrisariaLogger.d(TAG, "Already in state " + newState);
        }
    }

    @Override
    public void setPictureRotation(int degrees) {
        getConfiguration().setPictureRotation(degrees);
    }

    @Override
    public Dimension getPreviewSize() {
        return previewSize;
    }

    @Override
    public void updateDeviceRotation(int rotation) {
        setScreenRotation(rotation);
        // The transform is only re-applied when a view and preview size exist, because
        // configurePreviewTransform would otherwise throw.
        if (preview != null && previewSize != null) {
            configurePreviewTransform(preview);
        }
    }

    /**
     * Each call creates a new GPX logger for the sequence, and the existing tracker is reused if
     * one is held.
     */
    protected void startTracking(MAPSequence state) {


        /*
            Create a logger
         */
        logger = new GpxFileLogger(state, MAPLoginManager.getInstance().getCurrentUser(context));

        /* If we haven't obtained the Location Tracker yet, start it */
        if(locationTracker==null){
            locationTracker = new BrisariaLocationTracker(context, this);
        }
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // The network provider being enabled selects GMS updates; otherwise GPS is used if it is
        // enabled. Both request the default interval with a minimum distance of 0.
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationTracker.requestUpdates(LocationTracker.Provider.GMS, CameraActivity.DEFAULT_LOCATION_INTERVAL, 0);
        } else {
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                locationTracker.requestUpdates(LocationTracker.Provider.GPS, CameraActivity.DEFAULT_LOCATION_INTERVAL, 0);
            } else {
                // The logger still exists here, so capture() keeps refusing until a location is
                // written, unless the camera activity skips the check.
                BrisariaLogger.d(TAG, "no GPS provider, can't start tracking");
            }
        }
        startCompass();
    }

    @Override
    public void onLocationChanged(LocationTracker tracker) {
        // Updates arriving outside a sequence are ignored.
        if (logger != null) {
            Location loc = tracker.getLocation();
            logger.log(new MAPLocation(loc));
        }
    }

    @Override
    public void onLocationLost(LocationTracker tracker) {
        BrisariaLogger.d(TAG, "location lost");
    }

    @Override
    public String getWarning() {
        // Refreshes the shared status before reading it; getError does the same.
        getStatus();
        return status.getWarning();
    }

    @Override
    public String getError() {
        getStatus();
        return status.getError();
    }

    @Override
    public CaptureProperties getCaptureProperties() {
        return captureProperties;
    }


    /**
     * Fills the capture's shared properties with the capture time, the compass heading and, when a
     * tracker exists, the location, true heading, app version and user key.
     */
    public void setCaptureProperties(Capture capture) {
        //TODO not wise for concurrent processing, potential staleness
        final CaptureProperties properties = capture.getProperties();

        properties.setTimeOfCapture(System.currentTimeMillis());

        // The compass must exist here; openCamera or startTracking creates it.
        double compassHeading = compass.getBackCameraHeading();


        if (locationTracker != null) {
            Location location = locationTracker.getLocation();
            if (location != null) {
                properties.setAzimuth(compassHeading);

                // The location's bearing is overwritten with the compass heading, so the true
                // heading below comes from the compass rather than the GPS bearing.
                location.setBearing((float) compassHeading );
                properties.setLocation(location);

                GeomagneticField field = new GeomagneticField(
                        Double.valueOf(location.getLatitude()).floatValue(),
                        Double.valueOf(location.getLongitude()).floatValue(),
                        Double.valueOf(location.getAltitude()).floatValue(),
                        System.currentTimeMillis()
                );

                float declination = field.getDeclination();

                // True heading is the magnetic compass heading plus the local declination, wrapped to
                // 0-360. For example, a heading of 90 degrees with a declination of -3 gives 87.
                // Without a location no declination is known and 0 is stored.
                properties.setTrueHeading(((location.getBearing() + declination) % 360 + 360) % 360);
            } else {
                properties.setTrueHeading(0.0);
            }
            // Stored again from the tracker on both branches, so a capture without a fix gets
            // whatever the tracker reports now.
            properties.setLocation(locationTracker.getLocation());
            try {
                // If the package lookup fails, only the stack trace is printed and the app version
                // stays unset.
                properties.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            properties.setUserkey(BrisariaAccountManager.getInstance().getUserUUID(context));
        }
    }

    public BrisariaLocationTracker getLocationTracker() {
        return locationTracker;
    }

    /**
     * Replacing the tracker here does not move the location listener; stopTracking and
     * setCaptureProperties use whichever tracker is set.
     */
    public void setLocationTracker(BrisariaLocationTracker locationTracker) {
        this.locationTracker = locationTracker;
    }
}

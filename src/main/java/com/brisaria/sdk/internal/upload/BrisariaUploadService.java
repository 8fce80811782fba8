/*
 * Runs an upload of queued sequences as an Android started service. startUpload parks the sequence
 * list, observer and delete flag in static fields and sends a BRISARIA_START intent;
 * onStartCommand then takes the Wi-Fi and CPU locks, starts a worker thread that executes run, and
 * goes foreground. The worker builds an Upload around an Uploader that is handed this service, and
 * sendSequenceFinished keeps calling uploadFiles until the queue is empty, then sendUploadFinished
 * stops the service. Cancelling arrives as a BRISARIA_CANCEL intent or through onDestroy after any
 * stop, and both paths end in cancelUpload, which the cancelled flag keeps from acting twice.
 */
package com.brisaria.sdk.internal.upload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.brisaria.sdk.MAPImage;
import com.brisaria.sdk.internal.BrisariaLogger;
import com.brisaria.sdk.internal.Utils;
import com.brisaria.sdk.internal.upload.v2.db.UploadRepository;
import com.brisaria.sdk.internal.upload.v2.db.UploadRoomDatabase;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.sequences.MAPSequence;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Started service that uploads the queued sequences on a background thread while holding
 * Wi-Fi and CPU locks.
 */
public class BrisariaUploadService extends Service implements Runnable {

    /**
     * Action of the broadcast that sendUploadCancelled sends; the filter matches that same action.
     */
    private static final String UPLOAD_ACTION = "brisaria_upload";
    private static final IntentFilter UPLOAD_ACTION_FILTER = new IntentFilter(UPLOAD_ACTION);

    private static final String TAG = BrisariaUploadService.class.getName();
    /**
     * Static so that startUpload, which runs before any service instance exists, can pass these
     * values to the instance that startService creates; each startUpload call overwrites them.
     */
    private static List<MAPSequence> sequenceList;
    private static MAPUploadManagerObserver uploadObserver;
    private static boolean deleteAfterUpload = false;
    /**
     * Written by stopUpload before stopService and read once in onDestroy, which clears it
     * afterwards; a null value there becomes SERVICE_TERMINATED in cancelUpload.
     */
    private static Suspended stopReason;
    private static final String ACTION_KEY = "action";
    private static final String NETWORK_STATE_KEY = "network_state";
    private static final String NETWORK_TYPE_KEY = "network_type";
    private static final String UPLOAD_NOTIFICATION_CHANNEL_NAME = "Brisaria Upload";
    private static final String UPLOAD_NOTIFICATION_CHANNEL_ID = "com.brisaria.android";
    private Set<UploadListener> listeners;
    private ResourcesManager resourcesManager;
    private Thread mainThread;
    private String client_id;
    private String accessToken;
    private BrisariaUploadNotifications brisariaUploadNotifications;
    /**
     * Volatile because the worker thread in run writes upload and running while the main thread
     * reads them in onStartCommand and cancelUpload.
     */
    private volatile Upload upload;
    private volatile boolean running = false;
    private volatile boolean cancelled = false;

    /**
     * Describes state of cancelled upload task
     */
    public enum Suspended {
        USER_CANCELLED, SERVER_ERROR, NETWORK_ERROR, SERVICE_TERMINATED, NO_NETWORK, NO_WIFI, FINISHED
    }

    public enum BroadcastAction {
        /**
         * onStartCommand only acts on BRISARIA_START, BRISARIA_CHECK_PROGRESS and
         * BRISARIA_CANCEL; every other action just keeps the service running.
         */
        BRISARIA_START, BRISARIA_CHECK_PROGRESS, BRISARIA_SEND_SKIP_PROGRESS, BRISARIA_SEQUENCE_FINISHED, BRISARIA_CANCEL, BRISARIA_FINISHED, BRISARIA_NETWORK_STATUS
    }

    /**
     * Stores the list, observer and delete flag in static fields, then starts the service with a
     * BRISARIA_START action. The list may be empty or null: run then reports the upload as
     * finished straight away.
     */
    public static void startUpload(final List<MAPSequence> list, boolean deleteAfterUpload, final Context context, final MAPUploadManagerObserver uploadManagerObserver) {
        BrisariaLogger.d(TAG, "startUpload()");

        // Get the ready to upload items
        Intent startIntent = new Intent(context, BrisariaUploadService.class);

        // The fields are set before startService so that run, which reads them later on the worker
        // thread, sees this call's values.
        sequenceList = list;
        uploadObserver = uploadManagerObserver;
        BrisariaUploadService.deleteAfterUpload = deleteAfterUpload;
        // Cleared so that a reason left by an earlier stopUpload is not applied to this run's
        // onDestroy.
        stopReason = null;

        // Stored as a Serializable enum, which is the form getUploadAction reads back.
        startIntent.putExtra(ACTION_KEY, BroadcastAction.BRISARIA_START);
        context.startService(startIntent);
    }

    public static void stopUpload(final Context context, Suspended reason) {
        BrisariaLogger.d(TAG, "stopUpload() " + reason);
        // Stored before stopService because the service sees the reason only later, in onDestroy.
        stopReason = reason;
        context.stopService(new Intent(context, BrisariaUploadService.class));
    }

    private static void putAction(Intent intent, BroadcastAction action) {
        // Writes the enum name as a String; it is used only for the broadcast built in
        // sendUploadCancelled, not for intents sent to this service.
        intent.putExtra(ACTION_KEY, action.name());
    }

    /**
     * Delivered through startService, this intent reaches the BRISARIA_CANCEL branch of
     * onStartCommand, which reads the reason back with Cancelled.getReason.
     */
    public static Intent createStopIntent(final Context context, Upload upload, Suspended reason) {
        Intent stopIntent = new Intent(context, BrisariaUploadService.class);
        stopIntent.putExtra(ACTION_KEY, BroadcastAction.BRISARIA_CANCEL);

        /* Save out information */
        UploadListener.Cancelled.prepareSuspendIntent(stopIntent, upload, reason, null);
        return stopIntent;
    }

    public BroadcastAction getUploadAction(Intent intent) {
        // A null intent can arrive when the system restarts a START_STICKY service, and it yields
        // null here just like an intent without extras.
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        BroadcastAction action = (BroadcastAction) intent.getExtras().getSerializable(ACTION_KEY);

        if (action == null) {
            return null;
        }
        return action;
    }

    public boolean isRunning() {
        return running;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {

        return cancelled;
    }

    public Thread getMainThread() {
        return mainThread;
    }

    public void setMainThread(Thread mainThread) {
        this.mainThread = mainThread;
    }

    @Override
    public void onCreate() {
        BrisariaLogger.d(TAG, "onCreate()");

        // Get all of the resources we needs and init the resource manager
        Context context = getApplicationContext();
        brisariaUploadNotifications = new BrisariaUploadNotifications(context);
        // Setup the resource manager
        ResourcesManager rManager = new ResourcesManager(context);
        init(context, rManager);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        BrisariaLogger.d(TAG, "onStartCommand()");

        final BroadcastAction action = getUploadAction(intent);
        BrisariaLogger.v(TAG, "Upload action " + action);

        // With no action and no upload there is nothing to run, so the service stops and asks not
        // to be restarted.
        if (action == null && upload == null) {
            BrisariaLogger.d(TAG, "No upload in progress - stopping service.");
            return stopFromStart();
        }
        switch (action) {
            // Got the start upload command
            case BRISARIA_START:
                // Clears a cancel left from an earlier run so that run does not return early.
                cancelled = false;
                // A Thread can be started only once, so a new one is made unless the stored thread
                // was never started, for example one supplied through setMainThread.
                if (mainThread == null || mainThread.getState() != Thread.State.NEW) {
                    mainThread = new Thread(this);
                }
                // Locks are taken before the thread starts so the whole upload runs under them.
                resourcesManager.aquireWifiAndPowerLock();
                mainThread.start();
                startForeground(brisariaUploadNotifications.getServiceForegroundNotificationID(), brisariaUploadNotifications.getStartingNotification());
                break;
            case BRISARIA_CHECK_PROGRESS:
                return stopFromStart();
            case BRISARIA_CANCEL:
                // Get the reason for the cancellation
                final Suspended reason = UploadListener.Cancelled.getReason(intent);
                // Read once into a local because the worker thread may replace the volatile field
                // at any moment.
                final Upload current = upload;
                if (current != null) {
                    current.setSuspended(reason);
                }
                cancelUpload(reason, null);
                // A second release after cancelUpload's does nothing, since
                // releaseWifiAndPowerLock checks isHeld first.
                resourcesManager.releaseWifiAndPowerLock();
                sendUploadCanceled();
                return stopFromStart();
            // Not currently supported actions
            default:
                break;
        }
        // START_STICKY asks the system to recreate the service if it is killed while uploading.
        return START_STICKY;
    }

    private void createUploadNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(UPLOAD_NOTIFICATION_CHANNEL_ID, UPLOAD_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * Common exit for paths with nothing to keep running: stopSelf leads to onDestroy and so to
     * cancelUpload, and START_NOT_STICKY stops the system from recreating the service.
     */
    private int stopFromStart() {
        BrisariaLogger.d(TAG, "Stopping self and returning START_NOT_STICKY");
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        /* Initialize uploader and file fetching, unless cancelled before this point */
        synchronized (this) {
            if (cancelled) {
                return;
            }
            upload = createUpload();
            running = true;
        }
        /* Start upload, or finish right away when there is nothing to upload */
        if (sequenceList != null && !sequenceList.isEmpty()) {
            upload.uploadFiles(client_id, accessToken);
        } else {
            sendUploadFinished();
        }
    }

    private Upload createUpload() {
        // The uploader gets the service itself, the thread count from the manifest and the delete
        // flag stored by startUpload.
        Uploader uploader = new Uploader(
                new ListenerManager(),
                new BuildFactory(),
                new FileTransferManager(),
                new UploadUtils(),
                this,
                new UploadRepository((UploadRoomDatabase.Companion.getDatabase(this).UploadDao())),
                getUploadThreadsNumber(),
                deleteAfterUpload
        );
        return new Upload(sequenceList, uploader);
    }

    /**
     * Thread count comes from the application's manifest meta-data under
     * com.brisaria.sdk.UPLOAD_THREADS. The fallback of 1 is used when the key or the meta-data
     * bundle is missing or the package lookup fails.
     */
    public int getUploadThreadsNumber() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                // For a meta-data value of 4 this returns 4; a present bundle without the key also
                // gives 1.
                return bundle.getInt("com.brisaria.sdk.UPLOAD_THREADS", 1);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 1;
    }


    /**
     * Called from onCreate, so the client id and token read here serve the first uploadFiles call
     * in run; sendSequenceFinished reads a fresh token for later calls.
     */
    public void init(final Context context, final ResourcesManager rsManager) {
        BrisariaLogger.v(TAG, "created image uploader.");
        this.resourcesManager = rsManager;
        this.client_id = Utils.getAppClientId(context);
        this.accessToken = MAPLoginManager.getInstance().getCurrentUser(this).getAccessToken();
    }

    /**
     * Reports one finished file to the observer and, when progress notifications are enabled,
     * refreshes the notification from the sequence status.
     */
    public void sendProgressCompleted(MAPSequence sequence, File file) {

        if (uploadObserver != null) {
            MAPImage mapImage = new MAPImage(file);
            uploadObserver.imageUploadComplete(mapImage);
        }

        if (brisariaUploadNotifications != null && brisariaUploadNotifications.displayProgressNotifications()) {
            brisariaUploadNotifications.updateNotificationProgress(sequence.getStatus());
        }
    }


    /* Reports uploaded bytes of a file to the observer unless the upload was cancelled */
    public void sendProgress(MAPSequence sequence, File file, long success) {
        // While cancelled, byte progress is dropped and only logged.
        if (!cancelled) {
            if (uploadObserver != null) {
                MAPImage mapImage = new MAPImage(file);
                uploadObserver.uploadedData(mapImage, success);
            }
        } else {
            BrisariaLogger.d(TAG, "Sent empty progress with " + UPLOAD_ACTION);
        }
    }

    /*
     * Reports a file that failed to upload
     */
    public void sendProgressSkipped(MAPSequence sequence, File file) {

        // Skipped files are reported the same way as completed ones, and are likewise dropped
        // while cancelled.
        if (!cancelled) {
            if (uploadObserver != null) {
                MAPImage mapImage = new MAPImage(file.getAbsolutePath());
                uploadObserver.imageFailed(mapImage);
            }

            if (brisariaUploadNotifications != null && brisariaUploadNotifications.displayProgressNotifications()) {
                brisariaUploadNotifications.updateNotificationProgress(sequence.getStatus());
            }
        } else {
            BrisariaLogger.d(TAG, "Sent empty progress with " + UPLOAD_ACTION);
        }
    }


    /**
     * Each finished sequence leaves the queue and starts the next uploadFiles call; with two
     * queued sequences the first finish leaves one and continues, the second leaves none and
     * reports the whole upload finished.
     */
    public void sendSequenceFinished(MAPSequence sequence) {
        if (sequence == null) {
            BrisariaLogger.d(TAG, "Upload queue is null");
            return;
        }

        BrisariaLogger.d(TAG, "Sent sequence finished " + sequence.getSequenceKey());

        if (upload != null && upload.getUploadSequenceQueue() != null) {
            upload.getUploadSequenceQueue().remove(sequence);
        }

        if (uploadObserver != null) {
            uploadObserver.uploadFinished(sequence);
        }
        // Read again here so each later batch uses the current user's token rather than the one
        // from onCreate.
        String accessToken = MAPLoginManager.getInstance().getCurrentUser(this).getAccessToken();
        upload.uploadFiles(client_id, accessToken);

        if (upload != null && upload.getUploadSequenceQueue().isEmpty()) {

            sendUploadFinished();

            if (brisariaUploadNotifications != null && brisariaUploadNotifications.displayProgressNotifications()) {
                brisariaUploadNotifications.updateNotificationFinished();
            }
        }
    }

    /**
     * Clears running, tells the observer, leaves foreground, stops the service and releases the
     * locks; the onDestroy that follows still calls cancelUpload, which broadcasts only when files
     * remain.
     */
    public void sendUploadFinished() {
        running = false;
        if (uploadObserver != null) {
            uploadObserver.uploadFinished();
            BrisariaLogger.d(TAG, "Upload finished ");
        }
        stopForeground(true);
        stopSelf();
        resourcesManager.releaseWifiAndPowerLock();
    }

    /**
     * Does not stop the service itself; the BRISARIA_CANCEL branch calls stopFromStart right after
     * it.
     */
    public void sendUploadCanceled() {
        running = false;
        if (uploadObserver != null) {
            uploadObserver.uploadStopped();
        }
        resourcesManager.releaseWifiAndPowerLock();
    }

    /**
     * Called only from cancelUpload after setSuspended, so getSuspended already holds the reason
     * placed in the broadcast together with the JSON exception and the upload's extras.
     */
    private void sendUploadCancelled(Exception e) {
        BrisariaLogger.d(TAG, "sendUploadCancelled() with "
                + upload.getTotalUploaded() + " files uploaded of "
                + upload.getTotalUploads() + " and " +
                upload.getTotalFilesSkipped() +
                "files skipped.");
        Intent intent = new Intent(UPLOAD_ACTION);
        putAction(intent, BroadcastAction.BRISARIA_CANCEL);

        UploadListener.Cancelled.prepareSuspendIntent(intent, upload, upload.getSuspended(), e);
        getApplicationContext().sendBroadcast(intent);
        notifyCancelled(upload, e);
        resourcesManager.releaseWifiAndPowerLock();
    }

    private void notifyCancelled(final Upload upload, Exception exception) {
        new UploadListener.Cancelled(upload, exception);
    }

    /**
     * Synchronized, and the cancelled flag makes repeated calls do nothing, because both
     * BRISARIA_CANCEL and onDestroy reach this method.
     */
    public synchronized void cancelUpload(Suspended reason, Exception e) {
        // Reached with null from onDestroy when no stopUpload reason was set, or from a cancel
        // intent with an unknown reason.
        if (reason == null) {
            reason = Suspended.SERVICE_TERMINATED;
        }

        BrisariaLogger.v(TAG, "cancelUpload() " + reason);
        // Foreground mode and the locks are dropped even when there is nothing to cancel.
        stopForeground(true);
        resourcesManager.releaseWifiAndPowerLock();

        // If already cancelled, just quickly end the method
        if (cancelled || upload == null) {
            cancelled = true;
            BrisariaLogger.v(TAG, "Nothing to cancel");
            return;
        }

        upload.setSuspended(reason);
        upload.getUploader().cancel();
        cancelled = true;
        // There was stuff in progress, send out another intent for other
        // services to know an upload has been cancelled
        if (upload.getRemaining() != 0 && reason != Suspended.FINISHED) {

            BrisariaLogger.v(TAG,
                    "Saving upload in progress " + upload.getRemaining()
                            + " of " +
                            upload.getTotalUploads() + " files");
            sendUploadCancelled(e);

            saveInProgress(e);
        }
    }

    @Override
    public void onDestroy() {
        // Every stop path ends here, including stopSelf from stopFromStart and sendUploadFinished,
        // so cancelUpload runs on each stop and stopReason applies to one stop only.
        super.onDestroy();
        BrisariaLogger.d(TAG, "onDestroy()");
        cancelUpload(stopReason, null);
        stopReason = null;
    }

    private void saveInProgress(Exception e) {
        // If there isn't anything left, then don't actually save
        // Or if "finished" don't save out a blank upload
        if (upload == null || upload.getRemaining() == 0) {
            BrisariaLogger.d(TAG, "Upload has finished or is in processing phase, nothing to save.");
            return;
        }

        BrisariaLogger.v(TAG, "Saving in progress, "
                + upload.getRemaining() + " files remaining of " +
                upload.getTotalUploads()
                + " " + upload.getTotalUploaded() + " files uploaded and " +
                upload.getTotalFilesSkipped() +
                "files skipped.");

        new UploadListener.Cancelled(upload, e);
    }

    /**
     * Returning null from onBind lets clients start this service but not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding
        return null;
    }
}

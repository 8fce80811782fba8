/*
 * Uploads the images of one capture sequence through an upload session and tracks progress in the
 * sequence's Status. stitchSessionsToSequenceAndUpload first looks up a stored session for the
 * sequence. uploadSequence then either uses that session or asks UploadSessionManager to open one,
 * and the sessionOpened callback stores the pairing and continues. uploadSequenceFiles writes
 * capture properties and an upload hash into each image, queues one BrisariaImageUploader per
 * usable file, and starts only the head once all are prepared. sendEvents reports progress,
 * decides when the sequence is finished and closes the session, and the session-closed callbacks
 * report completion.
 */
package com.brisaria.sdk.internal.upload;

import android.content.Context;

import com.brisaria.sdk.internal.CaptureProperties;
import com.brisaria.sdk.internal.ExifUtils;
import com.brisaria.sdk.internal.FileSaver;
import com.brisaria.sdk.internal.BrisariaLogger;
import com.brisaria.sdk.internal.SanselanWrapper;
import com.brisaria.sdk.internal.upload.v2.FileTransfer;
import com.brisaria.sdk.internal.upload.v2.UploadRxService;
import com.brisaria.sdk.internal.upload.v2.UploadSessionManager;
import com.brisaria.sdk.internal.upload.v2.UploadSessionObserver;
import com.brisaria.sdk.internal.upload.v2.db.SequenceSession;
import com.brisaria.sdk.internal.upload.v2.db.UploadRepository;
import com.brisaria.sdk.internal.upload.v2.pojo.ImageFields;
import com.brisaria.sdk.internal.upload.v2.pojo.Session;
import com.brisaria.sdk.login.MAPLoginManager;
import com.brisaria.sdk.sequences.MAPSequence;
import com.brisaria.sdk.sequences.Status;
import com.brisaria.sdk.user.MAPUser;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Implements UploadSessionObserver so that UploadSessionManager can report the results of opening
 * and closing a session, and those callbacks continue or finish the upload.
 */
class Uploader implements UploadSessionObserver {
    private static final String TAG = Uploader.class.getCanonicalName();
    /**
     * FIFO of prepared uploaders, filled by prepareFileForUpload. This class only adds to it and
     * peeks at it, and nothing here removes entries.
     */
    private Queue<BrisariaImageUploader> imageUploaderQueue;
    /**
     * Holds the stored-session lookup subscription made in stitchSessionsToSequenceAndUpload.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ListenerManager listenerManager;
    private BuildFactory buildFactory;
    private FileTransferManager fileTransferManager;
    private UploadUtils uploadUtils;

    /**
     * The sequence, client id and user token of the run in progress. uploadSequence sets them, and
     * sessionOpened and sendEvents read them back, so uploadSequence must run before the session
     * callbacks arrive.
     */
    private MAPSequence currentSequence;

    /**
     * Counts images dropped for lacking a location in the current run. It is reset at the start of
     * uploadSequenceFiles and in sequenceUploadFinished, and sendEvents compares it with the
     * faulty count to tell these skips from other faulty images.
     */
    private int currentSequenceFilesSkipped;
    /**
     * Reset at the start of each run. Nothing in this class increments it, so any count arrives
     * through setCurrentSequenceUploads.
     */
    private int currentSequenceUploads;

    /**
     * When true, sendEvents deletes each file reported as uploaded but keeps files reported as
     * skipped.
     */
    private boolean deleteAfterUpload;
    private int upload_threads;
    private BrisariaUploadService brisariaUploadService;
    /**
     * Created anew by every uploadSequence call with this object as its observer. It is null until
     * the first call, which is why sendEvents and cancel check it.
     */
    private UploadSessionManager uploadSessionManager;
    private UploadRepository uploadRepository;
    private String client_id;
    private String userToken;


    /**
     * Starts with an empty queue and zero counters. The session manager and the per-run fields
     * stay unset until uploadSequence.
     */
    public Uploader(ListenerManager listenerManager, BuildFactory buildFactory, FileTransferManager fileTransferManager, UploadUtils uploadUtils, BrisariaUploadService brisariaUploadService, UploadRepository uploadRepository, int upload_threads, boolean deleteAfterUpload) {
        imageUploaderQueue = new LinkedList<>();

        this.listenerManager = listenerManager;
        this.buildFactory = buildFactory;
        this.fileTransferManager = fileTransferManager;
        this.uploadUtils = uploadUtils;
        this.deleteAfterUpload = deleteAfterUpload;
        this.brisariaUploadService = brisariaUploadService;
        this.upload_threads = upload_threads;
        this.uploadRepository = uploadRepository;
    }

    Queue<BrisariaImageUploader> getImageUploaderQueue() {
        return imageUploaderQueue;
    }

    public int getCurrentSequenceFilesSkipped() {
        return currentSequenceFilesSkipped;
    }

    public void setCurrentSequenceFilesSkipped(int currentSequenceFilesSkipped) {
        this.currentSequenceFilesSkipped = currentSequenceFilesSkipped;
    }

    public int getCurrentSequenceUploads() {
        return currentSequenceUploads;
    }

    public void setCurrentSequenceUploads(int currentSequenceUploads) {
        this.currentSequenceUploads = currentSequenceUploads;
    }

    //Find session
    //open the session if not existing and upload
    private void uploadSequence(final MAPSequence currentSequence, final String client_id, final String userToken) {
        this.currentSequence = currentSequence;
        this.client_id = client_id;
        this.userToken = userToken;
        // A fresh manager for each run, bound to this client id, so its callbacks land in this
        // Uploader.
        uploadSessionManager = new UploadSessionManager(new UploadRxService(client_id), this);
        // A session already attached from the stored lookup is reused and the files go out at
        // once. Otherwise the files wait for sessionOpened.
        if (currentSequence.getUploadSession() != null) {
            uploadSequenceFiles(currentSequence, client_id);
        } else
            uploadSessionManager.openSession(userToken);
    }

    //Look up the stored session of the sequence and attach it.
    //If the lookup fails, upload without one so that a new session is opened.
    //uploadsequence with session
    public void stitchSessionsToSequenceAndUpload(final MAPSequence currentSequence, final String client_id, final String userToken) {

        // The lookup runs on the io scheduler and its result is handled on the main thread, so
        // uploadSequence starts from there. A result without a session does nothing at all; only
        // an error falls through to opening a new session.
        compositeDisposable.add(uploadRepository
                .getSession(currentSequence.getSequenceKey())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((sequenceSession) -> {
                    if (sequenceSession != null) {
                        currentSequence.setUploadSession(sequenceSession.getSession());
                        uploadSequence(currentSequence, client_id, userToken);
                    }
                }, (error) -> {
                    uploadSequence(currentSequence, client_id, userToken);
                }));
    }

    private void uploadSequenceFiles(final MAPSequence sequence, String client_id) {
        // The counters are per run, and the Status faulty count restarts too. The original image
        // count is set only when still null, so it survives reruns.
        currentSequenceFilesSkipped = 0;
        currentSequenceUploads = 0;

        final Context appContext = brisariaUploadService.getApplicationContext();

        BrisariaLogger.d(Uploader.TAG, String.format("Fetching files for sequence: %s, camera %s", sequence.getPath(), sequence.getDevice().getModel()));

        final List<File> imageFiles = sequence.getImageFiles();

        Status status = sequence.getStatus();
        if (status.getOriginal_nr_of_images() == null) {
            status.setOriginal_nr_of_images(sequence.getImageCount());
        }
        status.setUpload_started(true);
        status.setFaultyImagesNo(0);
        sequence.setStatus(status);

        // A sequence that needs syncing gets no files processed here. Its status is marked as
        // started, but no uploader is queued and no finish is sent.
        if (!sequence.needsSync()) {
            BrisariaLogger.d(Uploader.TAG, "No need for synch, processing files.");

            MAPLoginManager loginManager = MAPLoginManager.getInstance();
            final MAPUser currentUser = loginManager.getCurrentUser(appContext);

            // The email and access token of the logged-in user feed the per-image upload hash
            // below. The user key and sequence UUID come from the sequence's GPX logger and are
            // written into every image.
            final String email = currentUser.getUsername();
            final String upload_token = currentUser.getAccessToken();
            final String user_key = sequence.getGpxLogger().getUserKey();
            final String sequenceUUID = sequence.getGpxLogger().getSequenceUUID();

            final ExifUtils exifUtils = new ExifUtils(new SanselanWrapper());

            // Subscribed on the single scheduler. Observable delivers onNext calls one after
            // another, so the queue fills in emission order before onComplete.
            Observable<ExifUtils.CapturePropertiesAndFile> capturePropertiesAndFileObservable = exifUtils.calculateLocationForSequence(sequence);

            capturePropertiesAndFileObservable
                    .subscribeOn(Schedulers.single())
                    .subscribe(new DisposableObserver<ExifUtils.CapturePropertiesAndFile>() {

                        @Override
                        public void onError(Throwable e) {

                            // A stream error is only logged. No uploader is started and no finish
                            // is sent for this run.
                            BrisariaLogger.d(TAG, e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                            // Only the head is started, and only after every image has been
                            // prepared. If every image was skipped, the sequence is finished here.
                            if (!imageUploaderQueue.isEmpty()) {
                                uploadFile(appContext, imageUploaderQueue.peek());
                            } else {
                                AndroidSchedulers.mainThread().scheduleDirect(() -> sequenceUploadFinished(sequence));
                            }
                        }

                        @Override
                        public void onNext(ExifUtils.CapturePropertiesAndFile capturePropertiesAndFile) {
                            // Cancelling the service disposes the subscription, so later images
                            // are not prepared.
                            if (brisariaUploadService.isCancelled()) {
                                this.dispose();
                                return;
                            }

                            try {
                                final CaptureProperties properties = capturePropertiesAndFile.getCaptureProperties();
                                final File image = capturePropertiesAndFile.getImage();

                                // An image without a location is counted both in the skip counter
                                // and in the Status faulty count, and it gets no uploader.
                                // sendEvents relies on both counts to decide when the sequence is
                                // done and whether to close the session.
                                if (properties.getLocation() == null) {
                                    BrisariaLogger.d(TAG, "No location, skipping " + image.getAbsolutePath());

                                    currentSequenceFilesSkipped += 1;

                                    Status status = sequence.getStatus();
                                    if (status != null) {

                                        status.setFaultyImagesNo(status.getFaultyImagesNo() + 1);
                                    }

                                    return;
                                }

                                properties.setUserkey(user_key);
                                properties.setOrganization(sequence.getMapOrganization());
                                properties.setSequenceUUID(sequenceUUID);

                                BrisariaLogger.d(TAG, String.format("apply %s", capturePropertiesAndFile));

                                BrisariaLogger.d(Uploader.TAG, String.format("preparing %s of %s", imageFiles.indexOf(image), imageFiles.size()));

                                // The hash input is the token, email and file name concatenated,
                                // e.g. "t", "u" and "1.jpg" give "tu1.jpg". BigInteger with sign 1
                                // reads the 32-byte SHA-256 digest as non-negative, and %040x
                                // prints it as lowercase hex left-padded with zeros to at least 40
                                // characters.
                                final String input = upload_token + email + image.getName();
                                final MessageDigest crypt = MessageDigest.getInstance("SHA-256");
                                final byte[] digest = crypt.digest(input.getBytes());
                                properties.setUploadHash(String.format("%040x", new BigInteger(1, digest)));

                                final ExifUtils exifUtils = new ExifUtils(new SanselanWrapper());
                                // The properties are written into the image's metadata, producing
                                // the whole file as bytes, which the FileSaver built on this image
                                // then saves.
                                final byte[] bytes = exifUtils.addCaptureProperties(image, properties, image.getName());
                                // The runnable is run in place on the current thread, so saving
                                // and queuing finish before the next image is handled. A failed
                                // save is logged and the image is not queued.
                                Runnable fileSaverRunnable = new FileSaver(image) {
                                    @Override
                                    public void run() {
                                        try {
                                            saveData(bytes);

                                            final ImageFields fields = getImageFields(properties);

                                            prepareFileForUpload(image, fields, sequence, client_id);

                                        } catch (IOException e) {
                                            BrisariaLogger.e(Uploader.TAG, "couldn't save " + image.getAbsolutePath(), e);
                                        }
                                    }
                                };

                                fileSaverRunnable.run();
                            } catch (Exception e) {
                                BrisariaLogger.e(Uploader.TAG, "Exception while preparing file " + capturePropertiesAndFile.getImage().getAbsolutePath(), e);
                            }
                        }
                    });
        }
    }

    /**
     * Copies capture time, true heading and coordinates into the upload fields. Callers reach this
     * only for images whose location was checked to be non-null.
     */
    private ImageFields getImageFields(CaptureProperties properties) {
        ImageFields fields = new ImageFields();
        fields.setXAmzMetaCapturedAt(properties.getTimeOfCapture());
        fields.setXAmzMetaCompassAngle(properties.getTrueHeading());
        fields.setXAmzMetaLatitude(properties.getLocation().getLatitude());
        fields.setXAmzMetaLongitude(properties.getLocation().getLongitude());

        return fields;
    }

    public void prepareFileForUpload(File image, ImageFields fields, MAPSequence sequence, String
            client_id) {

        // Only an existing, readable, non-empty file is queued. Anything else is logged and is
        // neither counted as skipped nor marked faulty.
        if ((image.exists()) && (image.canRead()) && image.length() > 0) {

            // Each image gets its own transfer listener, which is handed this Uploader and the
            // sequence's shared Status, and its own FileTransfer. The uploader carries the session
            // attached to the sequence.
            BrisariaTransferListener transferListener = listenerManager.createBrisariaTransferListener(sequence.getStatus(), brisariaUploadService, sequence, this);

            FileTransfer fileTransfer = fileTransferManager.createFileTransfer(transferListener, new UploadRxService(client_id));

            BrisariaImageUploader imageUploader = buildFactory.createImageUploader(fileTransfer, image.getAbsoluteFile(), fields, sequence.getUploadSession());

            imageUploaderQueue.add(imageUploader);

        } else {
            BrisariaLogger.d(TAG, "file not ok: " + image.getAbsolutePath());
        }
    }

    /**
     * Runs one uploader synchronously. appContext is needed only to check the network after a
     * failure.
     */
    public void uploadFile(Context appContext, BrisariaImageUploader imageUploader) {
        try {
            imageUploader.upload();
        } catch (UploadFailedException ex) {
            BrisariaLogger.d(TAG, "UploadFailedException " + ex.getFile().getName() + ", " + ex.getStatusCode());

            // A failure cancels the whole service upload, with the reason chosen by connectivity:
            // no network gives NO_NETWORK, otherwise SERVER_ERROR. Both paths then broadcast the
            // cancellation, and a service that is not running is left alone.
            if (brisariaUploadService != null && brisariaUploadService.isRunning()) {
                // check if no network
                if (!uploadUtils.hasNetworkConnection(appContext)) {
                    brisariaUploadService.cancelUpload(BrisariaUploadService.Suspended.NO_NETWORK, ex);
                    brisariaUploadService.sendUploadCanceled();
                } else {
                    brisariaUploadService.cancelUpload(BrisariaUploadService.Suspended.SERVER_ERROR, ex);
                    brisariaUploadService.sendUploadCanceled();
                }
            }
        } finally {
            // Runs after success and failure alike and clears the service's main-thread reference.
            if (brisariaUploadService != null) {
                brisariaUploadService.setMainThread(null);
            }
        }
    }

    /**
     * Called for each finished or skipped file with the sequence's Status. A null sequence or
     * status returns before any event, status update or deletion.
     */
    public void sendEvents(File file, MAPSequence sequence, Status status, boolean skipped) {

        if (sequence == null)
            return;

        if (status == null)
            return;

        // Notify UI
        if (brisariaUploadService != null) {
            if (skipped) {
                brisariaUploadService.sendProgressSkipped(sequence, file);
            } else {
                brisariaUploadService.sendProgressCompleted(sequence, file);
            }
        }

        if (status.getOriginal_nr_of_images() != null) {
            // The sequence counts as finished when uploaded plus faulty (skipped for lack of a
            // location, or refused) reaches the original image count, which, unlike the image
            // count, stays put while uploaded images are removed from the sequence.
            if (status.getUploadedNbrOfImages() + status.getFaultyImagesNo() == status.getOriginal_nr_of_images()) {
                status.setUpload_finished(true);
                // The session is closed when every image with a location was uploaded. After a
                // failed upload the stored session is kept, and finishing is reported directly.
                if (status.getUploadedNbrOfImages() + currentSequenceFilesSkipped == status.getOriginal_nr_of_images()) {
                    // If no session manager exists yet, nothing is closed and no finish is sent
                    // from here.
                    if (uploadSessionManager != null)
                        uploadSessionManager.closeSession(userToken, sequence);
                } else {
                    sequenceUploadFinished(sequence);
                }
            }
        }
        // The status is written back after the finish check, so the finished flag is saved with
        // it.
        sequence.setStatus(status);

        if (deleteAfterUpload && !skipped) {
            // The result of the delete is ignored.
            file.delete();
        }
    }

    /**
     * Cancels every queued uploader, started or not, then calls cleanup on the session manager.
     * The queue itself is not cleared.
     */
    public void cancel() {
        if (imageUploaderQueue != null) {
            for (BrisariaImageUploader imageUploader : imageUploaderQueue) {
                imageUploader.cancelUpload();
            }
        }

        if (uploadSessionManager != null) {
            uploadSessionManager.cleanup();
        }
    }

    @Override
    public void sessionOpened(Session session) {
        // Reached after openSession, using the currentSequence and client_id set by
        // uploadSequence. The pairing is stored on the io scheduler without waiting for it, and
        // the file upload starts at once.
        currentSequence.setUploadSession(session);
        SequenceSession sequenceSession = new SequenceSession(currentSequence.getSequenceKey(), session);
        uploadRepository.storeSequenceSession(sequenceSession).subscribeOn(Schedulers.io()).subscribe();
        uploadSequenceFiles(currentSequence, client_id);
    }

    @Override
    public void sessionOpenError(String msg) {
    }

    @Override
    public void sessionClosed(MAPSequence sequence) {
        // Deletes the stored sequence-session pairing on the io scheduler without waiting for it,
        // then reports the finish.
        BrisariaLogger.d(TAG, "Delete session " + sequence.getUploadSession().getKey());

        SequenceSession sequenceSession = new SequenceSession(sequence.getSequenceKey(), sequence.getUploadSession());
        uploadRepository.deleteSequenceSession(sequenceSession).subscribeOn(Schedulers.io()).subscribe();
        sequenceUploadFinished(sequence);

    }

    @Override
    public void sessionCloseError(MAPSequence sequence, String msg) {
        // The finish is reported even when closing fails, and the stored pairing then remains.
        sequenceUploadFinished(sequence);
    }

    /**
     * Reports the sequence as finished and resets the skip counter. The upload counter is left as
     * is.
     */
    private void sequenceUploadFinished(MAPSequence sequence) {
        brisariaUploadService.sendSequenceFinished(sequence);
        currentSequenceFilesSkipped = 0;
    }
}

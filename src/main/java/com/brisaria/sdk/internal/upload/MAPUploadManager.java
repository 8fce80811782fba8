/*
 * Starts and stops the upload service and passes itself to it as the observer. Every event it
 * receives is relayed to the registered observers through a post to the main looper. The observers
 * sit in a copy-on-write set, so delivery iterates a snapshot in registration order. An observer
 * added while a delivery is running does not disturb it.
 */
package com.brisaria.sdk.internal.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisaria.sdk.MAPImage;
import com.brisaria.sdk.sequences.MAPSequence;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Starts and stops the upload service and hands its events to the observers on the main thread;
 * each observer is registered once.
 */
public class MAPUploadManager implements MAPUploadManagerObserver {

    private static MAPUploadManager instance;

    private final Context context;
    /**
     * Adding an observer twice has no effect, and iteration is safe while another thread adds.
     */
    private final Set<MAPUploadManagerObserver> observers = new CopyOnWriteArraySet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MAPUploadManager(Context context) {
        // Only the application context is kept, so a caller's activity is not retained by the
        // singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * One manager per application context.
     */
    public static synchronized MAPUploadManager getUploadManager(Context context) {
        // A different application context replaces the instance, and observers registered on the
        // old one stop receiving events.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MAPUploadManager(context);
        }
        return instance;
    }

    public void addObserver(MAPUploadManagerObserver observer) {
        observers.add(observer);
    }

    public void uploadSequences(List<MAPSequence> sequences, boolean deleteAfterUpload) {
        // Passes this manager as the service's observer, so service events reach the registered
        // observers through post.
        BrisariaUploadService.startUpload(sequences, deleteAfterUpload, context, this);
    }

    public void stopUpload() {
        BrisariaUploadService.stopUpload(context, BrisariaUploadService.Suspended.USER_CANCELLED);
    }

    private interface Event {
        void send(MAPUploadManagerObserver observer);
    }

    private void post(final Event event) {
        // The observer set is read when the runnable runs, not when post is called, so an observer
        // registered in between still receives the event.
        mainHandler.post(() -> {
            for (MAPUploadManagerObserver observer : observers) {
                event.send(observer);
            }
        });
    }

    @Override
    public void imageProcessed(MAPImage image) {
        post(o -> o.imageProcessed(image));
    }

    @Override
    public void imageUploadComplete(MAPImage image) {
        post(o -> o.imageUploadComplete(image));
    }

    @Override
    public void imageFailed(MAPImage image) {
        post(o -> o.imageFailed(image));
    }

    @Override
    public void uploadedData(MAPImage image, long byteOfDataUploaded) {
        post(o -> o.uploadedData(image, byteOfDataUploaded));
    }

    @Override
    public void uploadFinished(MAPSequence uploadSequence) {
        post(o -> o.uploadFinished(uploadSequence));
    }

    @Override
    public void uploadFinished() {
        post(MAPUploadManagerObserver::uploadFinished);
    }

    @Override
    public void uploadStopped() {
        post(MAPUploadManagerObserver::uploadStopped);
    }
}

/*
 * MAPUploadManager relays the upload service's events to each implementation through these
 * methods: per image, per sequence, overall finish, and stop.
 */
package com.brisaria.sdk.internal.upload;

import com.brisaria.sdk.MAPImage;
import com.brisaria.sdk.sequences.MAPSequence;

/**
 * Upload progress, reported on the main thread.
 */
public interface MAPUploadManagerObserver {
    void imageProcessed(MAPImage image);

    void imageUploadComplete(MAPImage image);

    void imageFailed(MAPImage image);

    void uploadedData(MAPImage image, long byteOfDataUploaded);

    void uploadFinished(MAPSequence uploadSequence);

    void uploadFinished();

    void uploadStopped();
}

package com.brisaria.sdk.internal.upload;

import com.brisaria.sdk.sequences.MAPSequence;
import com.brisaria.sdk.sequences.Status;

import java.io.File;

/**
 * Outcome of one image transfer: counts it in the sequence status, reports it, and starts the next
 * queued image.
 */
public class BrisariaTransferListener {

    private final Status status;
    private final BrisariaUploadService service;
    private final MAPSequence sequence;
    private final Uploader uploader;

    BrisariaTransferListener(Status status, BrisariaUploadService service, MAPSequence sequence, Uploader uploader) {
        this.status = status;
        this.service = service;
        this.sequence = sequence;
        this.uploader = uploader;
    }

    public void onFileUpload(File file) {
        status.setUploadedNbrOfImages(status.getUploadedNbrOfImages() + 1);
        next(file, false);
    }

    /**
     * A file the server refused counts as faulty, so the sequence still completes without it.
     */
    public void onError(File file) {
        status.setFaultyImagesNo(status.getFaultyImagesNo() + 1);
        next(file, true);
    }

    private void next(File file, boolean failed) {
        uploader.getImageUploaderQueue().poll();
        uploader.sendEvents(file, sequence, status, failed);
        BrisariaImageUploader nextUploader = uploader.getImageUploaderQueue().peek();
        if (nextUploader != null && !service.isCancelled()) {
            uploader.uploadFile(service.getApplicationContext(), nextUploader);
        }
    }
}

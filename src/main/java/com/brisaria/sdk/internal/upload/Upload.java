package com.brisaria.sdk.internal.upload;

import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brisaria.sdk.sequences.MAPSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of sequences for one upload run plus running totals of uploaded and skipped files. Only
 * the head of the queue is uploaded at a time.
 */
class Upload {

    @SerializedName("suspended")
    @Expose
    private BrisariaUploadService.Suspended suspended;
    private int totalFilesUploaded;
    private int totalFilesSkipped;
    private List<MAPSequence> uploadSequenceQueue = new ArrayList<>();
    private Uploader uploader;
    private static final String TAG = Upload.class.getCanonicalName();
    private static final String UPLOAD_KEY = "sequences_to_upload";

    public Upload(List<MAPSequence> sequences, Uploader uploader) {
        // Keeps the given list itself rather than a copy.
        this.uploadSequenceQueue = sequences;
        this.uploader = uploader;
        totalFilesUploaded = 0;
        totalFilesSkipped = 0;
    }

    public int getTotalFilesSkipped() {
        return totalFilesSkipped;
    }

    public void setTotalFilesSkipped(int skipped) {
        this.totalFilesSkipped = skipped;
    }

    void setSequences(List<MAPSequence> sequenceList) {
        this.uploadSequenceQueue = sequenceList;
    }


    public void uploadFiles(String clientId, String token) {
        // An empty queue does nothing. The next sequence starts only after the finished one has
        // been removed from the queue.
        if (uploadSequenceQueue.size() > 0) {
            MAPSequence sequence = uploadSequenceQueue.get(0);
            if (sequence != null) {
                uploadSequence(clientId, token, sequence);
            }
        }
    }

    private void uploadSequence(String clientId, String token, MAPSequence sequence) {
        uploader.stitchSessionsToSequenceAndUpload(sequence, clientId, token);
        // Totals add up over every sequence uploaded by this instance.
        totalFilesSkipped += uploader.getCurrentSequenceFilesSkipped();
        totalFilesUploaded += uploader.getCurrentSequenceUploads();
    }


    /**
     * Gets the remaining files to upload
     *
     * @return image count of the queued sequences minus the successfully uploaded files
     */
    public int getRemaining() {
        int uploadCount = 0;
        int remaining;
        for (MAPSequence sequence : uploadSequenceQueue) {
            uploadCount += sequence.getImageCount();
        }

        // Example: sequences of 10 and 5 images in the queue with 4 files uploaded gives 11
        // remaining.
        remaining = uploadCount - getTotalUploaded();

        return remaining;
    }

    /**
     * Gets the number of files currently ready for upload
     * @return total files ready to be uploaded
     */
    public int getTotalUploads() {
        int size = 0;
        for (MAPSequence sequence : uploadSequenceQueue) {
            size += sequence.getImageCount();
        }
        return size;
    }

    public int getTotalUploaded() {
        return totalFilesUploaded;
    }


    public List<MAPSequence> getUploadSequenceQueue() {
        return uploadSequenceQueue;
    }


    public void putUpload(Intent intent) {
        // Always writes the fixed string "{}"; none of the queue's contents goes into the intent.
        intent.putExtra(UPLOAD_KEY, "{}");
    }

    public BrisariaUploadService.Suspended getSuspended() {

        return suspended;
    }

    public void setSuspended(BrisariaUploadService.Suspended suspended) {
        this.suspended = suspended;
    }

    public Uploader getUploader() {
        return uploader;
    }

    public void setUploader(Uploader uploader) {
        this.uploader = uploader;
    }


    public void setUploadSequenceQueue(List<MAPSequence> uploadSequenceQueue) {
        this.uploadSequenceQueue = uploadSequenceQueue;
    }
}

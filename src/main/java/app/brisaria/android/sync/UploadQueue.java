package app.brisaria.android.sync;

import android.content.Intent;
import android.os.Bundle;

import app.brisaria.android.activity.BrisariaLogger;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Upload progress object. Encapsulates current progress and image queues for 
 * on-going uploads.
 *
 */
public class UploadQueue {
    /**
     * Only sequence, totalCount and uploaded travel through the intent JSON. The two file queues
     * are transient, so a queue read back from an intent carries no pending or ongoing files.
     */
    private static final String TAG = UploadQueue.class.getCanonicalName();
    private static final String SEQUENCE_FINISHED_KEY = "sequence_finished";

    UploadQueue() {
    }

    /**
     * @param sequence for upload
     */
    public UploadQueue(File sequence) {
        super();
        this.sequence = sequence;
    }

    @SerializedName("sequence")
    private File sequence;
    @SerializedName("totalCount")
    private int totalCount;
    @SerializedName("uploaded")
    private int uploaded;

    /**
     * Transient: Gson neither writes nor reads these lists.
     */
    private transient Queue<File> queue = new LinkedList<>();
    private transient Queue<File> ongoing = new LinkedList<>();

    private void addToQueue(File f) {
        queue.add(f);
        totalCount += 1;
    }

    /**
     * Empty call clears the queues.
     *
     * @param sequence
     */
    void setToQueue(List<File> sequence) {
        BrisariaLogger.d(TAG, "Adding " + sequence.size() + " files.");
        // Already uploaded images count toward the total.
        totalCount = uploaded;
        queue = new LinkedList<>();
        ongoing = new LinkedList<>();

        for (File file : sequence) {
            addToQueue(file);
        }
    }

    /**
     * Starts one file upload. Moves the file from the queue to the ongoing queue.
     *
     * @return first file to upload or null if empty
     */
    public synchronized File startUpload() {
        BrisariaLogger.d(TAG, "startUpload queue size " + queue.size());
        try {
            File file = queue.remove();
            ongoing.add(file);
            return file;
        } catch (NoSuchElementException e) {
            BrisariaLogger.d(TAG, "queue empty " + e.getMessage());
            return null;
        }
    }

    /**
     * Finalizes upload and removes from ongoing queue. Increments the uploaded count.
     *
     * @param file for upload.
     * @return if sequence upload complete
     */
    synchronized boolean uploadComplete(File file) {
        ongoing.remove(file);
        uploaded += 1;
        return (uploaded == totalCount);
    }

    /**
     * @return total images to upload.
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @return uploaded images.
     */
    public int getUploaded() {
        return uploaded;
    }

    /**
     * @return current images uploading.
     */
    public int getOngoing() {
        // A missing ongoing list counts as zero uploads in progress.
        return ongoing == null ? 0 : ongoing.size();
    }

    /**
     * Upload sequence
     *
     * @return sequence
     */
    public File getSequence() {
        return sequence;
    }

    public boolean isOnGoing(File image) {
        if (ongoing == null) {
            return false;
        }
        return ongoing.contains(image);
    }

    /**
     * Gets upload queue from an intent extra.
     *
     * @param intent containing the extra
     * @return upload queue
     */
    public static UploadQueue getUploadQueue(Intent intent) {
        Bundle bundle = intent.getExtras();

        String uploadQueueExtra = bundle.getString(UploadQueue.SEQUENCE_FINISHED_KEY);
        if (uploadQueueExtra == null) {
            BrisariaLogger.d(TAG, "No extras for key: " + SEQUENCE_FINISHED_KEY);
            return null;
        }
        return new Gson().fromJson(uploadQueueExtra, UploadQueue.class);
    }

    /**
     * Puts upload queue into an intent extra.
     *
     * @param intent receiving the extra
     */
    public void putUploadQueue(Intent intent) {
        // The JSON is stored under the same key that getUploadQueue reads.
        intent.putExtra(SEQUENCE_FINISHED_KEY, new Gson().toJson(this));
    }
}

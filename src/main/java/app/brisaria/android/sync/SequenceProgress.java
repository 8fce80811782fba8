package app.brisaria.android.sync;

/**
 * Class for displaying upload progress.
 *
 */
public class SequenceProgress {
    /**
     * Holds a fixed snapshot of the counts; uploaded is not checked against total.
     */
    private int total;
    private int uploaded;

    /**
     *
     * @param total total images to upload.
     * @param uploaded already uploaded images.
     */
    public SequenceProgress(int total, int uploaded) {
        this.total = total;
        this.uploaded = uploaded;
    }

    /**
     * @return total images to upload.
     */
    public int getTotal() {
        return total;
    }

    /**
     * @return uploaded images.
     */
    public int getUploaded() {
        return uploaded;
    }
}

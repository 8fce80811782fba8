/*
 * Holds a sequence's upload progress: the image count the upload is measured against, counts of
 * uploaded and faulty images, and scheduled, started and finished flags. MAPSequence.readStatus
 * fills it from the status file with Gson, whose default mapping ties JSON keys to these field
 * names, so renaming a field stops stored values from loading.
 */
package com.brisaria.sdk.sequences;

/**
 * The Status class is used to store information about the upload progress of a
 * {@link com.brisaria.sdk.sequences.MAPSequence}.
 */
public class Status {

    private boolean scheduled_for_upload;
    /**
     * Boxed so that null can mean unknown; readStatus then sets it to the current image count plus
     * the uploaded count, and deleteImage lowers it only while no upload has started.
     */
    private Integer original_nr_of_images;
    private boolean upload_started;
    private boolean upload_finished;
    private int uploaded_nbr_of_images;
    private int faultyImagesNo;

    public Integer getOriginal_nr_of_images() {
        return original_nr_of_images;
    }

    public void setOriginal_nr_of_images(final Integer original_nr_of_images) {
        this.original_nr_of_images = original_nr_of_images;
    }

    public boolean isScheduledForUpload() {
        return scheduled_for_upload;
    }

    /**
     * Writes the same field as setScheduled_for_upload; the two pairs of accessors are
     * interchangeable.
     */
    public void setScheduledForUpload(final boolean scheduled) {
        this.scheduled_for_upload = scheduled;
    }

    public boolean isUpload_started() {
        return upload_started;
    }

    public void setUpload_started(final boolean upload_started) {
        this.upload_started = upload_started;
    }

    public void setUpload_finished(final boolean finished) {
        this.upload_finished = finished;
    }

    public boolean isUploadFinished() {
        return this.upload_finished;
    }

    public int getUploadedNbrOfImages() {
        return uploaded_nbr_of_images;
    }

    public void setUploadedNbrOfImages(final int uploaded_nbr_of_images) {
        this.uploaded_nbr_of_images = uploaded_nbr_of_images;
    }

    public int getFaultyImagesNo() {
        return faultyImagesNo;
    }

    public void setFaultyImagesNo(final int faultyImagesNo) {
        this.faultyImagesNo = faultyImagesNo;
    }

    /**
     * A null original count always needs upload; otherwise remaining = original - uploaded -
     * faulty, so 10, 7 and 2 leave 1 (true), while 10, 8 and 2 leave 0 (false).
     */
    public boolean needsUpload(){
        return this.original_nr_of_images == null ||
                this.original_nr_of_images - this.uploaded_nbr_of_images -
                        this.faultyImagesNo > 0 ;
    }

    public boolean isScheduled_for_upload() {
        return scheduled_for_upload;
    }

    public void setScheduled_for_upload(final boolean scheduled_for_upload) {
        this.scheduled_for_upload = scheduled_for_upload;
    }

    public boolean isUpload_finished() {
        return upload_finished;
    }
}

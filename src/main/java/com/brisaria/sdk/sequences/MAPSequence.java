package com.brisaria.sdk.sequences;

import android.content.Context;

import com.google.gson.Gson;
import com.brisaria.sdk.MAPDevice;
import com.brisaria.sdk.MAPFileManager;
import com.brisaria.sdk.MAPLocation;
import com.brisaria.sdk.MAPOrganization;
import com.brisaria.sdk.internal.FileUtils;
import com.brisaria.sdk.internal.BrisariaLogger;
import com.brisaria.sdk.internal.Utils;
import com.brisaria.sdk.internal.gpx.GpxFileLogger;
import com.brisaria.sdk.internal.upload.v2.pojo.Session;
import com.brisaria.sdk.user.MAPUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A sequence is a collection of images stored in one directory, captured by a
 * {@link com.brisaria.sdk.MAPDevice} for a {@link com.brisaria.sdk.MAPOrganization}, together
 * with a GPX log of the locations where they were taken.
 */
public class MAPSequence {

    private static final String TAG = MAPSequence.class.getName();
    /**
     * Image file names come from this pattern, so images captured in the same millisecond get the
     * same target path. Z writes the default time zone's offset, such as +0100.
     */
    private static final String CAPTURE_DATEFORMAT = "yyyy_MM_dd_HH_mm_ss_SSS_Z";
    /**
     * Marks the bearing offset as not set. New sequences start with this value.
     */
    public static final float UNDEFINED_BEARING_OFFSET = -1.0f;
    private int sequenceSize, trackOffset,imageCount;
    private float timeOffset, bearingOffset = UNDEFINED_BEARING_OFFSET;
    private Status status;
    private List<File> images = new ArrayList<>();
    private Session uploadSession;
    private Date sequenceDate;
    private String sequenceKey, path;
    private FileUtils fileUtils;
    private final Gson gson = new Gson();
    private GpxFileLogger gpxLogger;
    private final MAPDevice device;
    private final MAPOrganization mapOrganization;
    private Utils utils;

    /**
     * Creates a new sequence. The image list is still empty when readStatus runs, so a fresh
     * Status is always made here, with an original count of 0. The sequence key and date stay
     * null.
     */
    public MAPSequence(Context context, MAPDevice device, MAPOrganization mapOrganization,
                       MAPUser user, File directory) {
        // Must run before readStatus, which reads the status file through fileUtils.
        initUtils();
        this.device = device;
        this.mapOrganization = mapOrganization;
        this.path = directory.getPath();
        this.gpxLogger = new GpxFileLogger(this, user);
        readStatus(new File(path));
    }

    /**
     * Rebuilds a sequence from an existing directory. Images must be listed before readStatus,
     * which reads the status file only when images exist and otherwise counts them.
     */
    public MAPSequence(File directory) {
        initUtils();
        path = directory.getPath();
        gpxLogger = new GpxFileLogger(this);
        mapOrganization = gpxLogger.getMAPOrganization();
        File[] imgFiles = directory.listFiles(MAPFileManager.FILTER_IMAGES);
        // listFiles returns null when the path is not a readable directory. That leaves the
        // sequence with no images.
        if (imgFiles != null) {
            images.addAll(Arrays.asList(imgFiles));
        }
        imageCount = images.size();
        device = MAPDevice.thisDevice("N/A");
        sequenceDate = gpxLogger.getGPXDate();
        sequenceKey = gpxLogger.getSequenceUUID();
        readStatus(directory);
    }

    private void initUtils() {
        this.fileUtils = new FileUtils();
        this.utils = new Utils();
    }

    /**
     * Returns the internal list itself, not a copy. Changes made through it do not adjust
     * imageCount.
     */
    public List<File> getImageFiles(){
        return images;
    }

    public float getBearingOffset() {
        return bearingOffset;
    }
    public void setBearingOffset(final float bearingOffset) {
        this.bearingOffset = bearingOffset;
    }
    public float getTimeOffset() {
        return timeOffset;
    }
    public void setTimeOffset(final float timeOffset) {
        this.timeOffset = timeOffset;
    }
    public Date getSequenceDate() {
        return sequenceDate;
    }
    public void setSequenceDate(Date sequenceDate) {
        this.sequenceDate = sequenceDate;
    }
    public String getPath() {
        return path;
    }
    public void setPath(final String path) {
        this.path = path;
    }
    public String getSequenceKey() {
        return sequenceKey;
    }
    /**
     * When the key is null, each call returns a different random UUID, and none is stored.
     */
    public String getNonNullSequenceKey(){
        return getSequenceKey() != null ? getSequenceKey() : UUID.randomUUID().toString();
    }
    public void setSequenceKey(final String sequenceKey) {
        this.sequenceKey = sequenceKey;
    }
    public MAPDevice getDevice() {
        return device;
    }
    /**
     * Kept apart from images.size(). It is changed only by the add and delete methods and by the
     * setter.
     */
    public int getImageCount(){return imageCount;}
    public void setImageCount(final int imgCount){this.imageCount = imgCount;}
    public int getSequenceSize() {
        return sequenceSize;
    }
    public void setSequenceSize(final int sequenceSize) {
        this.sequenceSize = sequenceSize;
    }
    public Status getStatus() {
        return status;
    }
    public void setStatus(final Status status) {
        this.status = status;
    }
    public GpxFileLogger getGpxLogger() {
        return gpxLogger;
    }
    public void setGpxLogger(final GpxFileLogger gpxLogger) {
        this.gpxLogger = gpxLogger;
    }

    /**
     * Adds the image by copying it from another location.
     *
     * @param path     The path to the image.
     * @param captured The time the picture was captured.
     * @param location The location where the picture was taken.
     * @return True if the image was copied into the sequence, false if copying failed.
     */
    public boolean addImageWithPath(final String path, final Date captured,
                              final MAPLocation location) {
        final SimpleDateFormat format = new SimpleDateFormat(CAPTURE_DATEFORMAT);
        // A null captured date throws here. Only IOException is caught below, so this escapes to
        // the caller.
        String completeDate = format.format(captured.getTime());
        try {
            final File targetDir = new File(this.path);
            if(!targetDir.exists()){
                targetDir.mkdirs();
            }
            final File targetFile = new File(this.path + "/" + completeDate + ".jpg");
            final File sourceFile = new File(path);
            fileUtils.copy(sourceFile, targetFile);
            // The location is logged only after the copy succeeded. A failed copy adds no GPX
            // point, no list entry and no count.
            gpxLogger.log(location);
            this.images.add(targetFile);
            imageCount++;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Add an image together with its data. Currently does nothing.
     *
     * @param image    The image in a {@link FileInputStream} form.
     * @param captured The time the picture was captured.
     * @param location The location where the picture was taken.
     */
    public void addImageWithData(final FileInputStream image, final Date captured,
                                 final MAPLocation location) {
    }

    /**
     * Whether the GPX log marks the sequence's files as still needing a sync from the camera.
     */
    public boolean needsSync() {
        // Boolean.valueOf is true only for "true", ignoring case. A null or any other tag value
        // gives false.
        return Boolean.valueOf(gpxLogger.getTagCameraNeedsfilesync());
    }

    /**
     * Deletes a certain file from the local list and from the file system.
     *
     * @param file The file that will be deleted.
     * @return If the file was deleted from the file system.
     */
    public boolean deleteImage(final File file) {
        if (images != null) {
            // Matches by File.equals, which compares paths. A file not in the list is still
            // deleted from disk, and the count is left unchanged.
            final int index = images.indexOf(file);
            if (index >= 0) {
                images.remove(index);
                imageCount--;
                // An image deleted before the upload started is no longer one that it waits for;
                // images removed once uploaded stay in the original count.
                if (!status.isUpload_started()) {
                    status.setOriginal_nr_of_images(status.getOriginal_nr_of_images() - 1);
                }
            }
        }
        // The result reflects only the file-system deletion, not the list update.
        return file.delete();
    }

    /**
     * Finds the file that signals the status of this sequence and reads it. If the file doesn't
     * exist or can't be read, a new status object is made.
     * <p>
     * This is done when a {@link com.brisaria.sdk.sequences.MAPSequence} object is constructed.
     */
    public void readStatus(final File directory) {
        boolean readFailed = true;
        final File statusFile = getStatusFile(directory);
        if (statusFile != null) {
            // An empty image list skips the status file, even if one exists, and falls through to
            // a fresh Status.
            if (statusFile.exists() && !images.isEmpty()) {
                try {
                    final String filestring = fileUtils.readStringFromFile(statusFile);
                    try {
                        // Gson returns null for empty input. The null access below then lands in
                        // this catch, and a fresh Status is made.
                        final Status status = gson.fromJson(filestring, Status.class);
                        if(status.getOriginal_nr_of_images() == null){
                            // Status files without the original count get it rebuilt as images
                            // still present plus uploaded. For example, 7 present and 3 uploaded
                            // gives 10.
                            status.setOriginal_nr_of_images(images.size()+status.getUploadedNbrOfImages());
                        }
                        this.status = status;
                        readFailed = false;
                    } catch (Exception e) {
                        BrisariaLogger.e(TAG, "couldn't read status, " + filestring, e);
                    }
                } catch (Exception e) {
                    BrisariaLogger.e(TAG, "couldn't read file", e);
                }
            }
        }
        if (readFailed) {
            // The fallback treats every image now present as original, with none uploaded.
            final Status status = new Status();
            status.setOriginal_nr_of_images(images.size());
            this.status = status;
        }
    }

    protected File getStatusFile(final File directory) {
        File statusFile = null;
        // Returns null when no status file matches or the directory can't be listed. If several
        // match, the first in listing order is used, and that order is unspecified.
        final File[] files = directory.listFiles(MAPFileManager.FILTER_STATUS_FILE);
        if(files != null && files.length > 0) {
            statusFile = files[0];
        }
        return statusFile;
    }

    public File getDirectory() {
        return new File(path);
    }

    /**
     * Returns the same live list as getImageFiles.
     */
    public List<File> getImages() {
        return images;
    }

    public MAPOrganization getMapOrganization() {
        return mapOrganization;
    }

    public FileUtils getFileUtils() {
        return fileUtils;
    }

    public void setFileUtils(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    public Utils getUtils() {
        return utils;
    }

    public void setUtils(Utils utils) {
        this.utils = utils;
    }

    public int getTrackOffset() {
        return trackOffset;
    }

    public void setTrackOffset(final int trackOffset) {
        this.trackOffset = trackOffset;
    }

    public Session getUploadSession() {
        return uploadSession;
    }

    public void setUploadSession(final Session session) {
        this.uploadSession = session;
    }
}

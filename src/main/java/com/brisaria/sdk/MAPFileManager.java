package com.brisaria.sdk;

import com.brisaria.sdk.internal.FileUtils;
import com.brisaria.sdk.sequences.MAPSequence;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Finds the sequences stored on disk: each sub-directory of a device folder is one sequence, with
 * its JPEG images, its GPX track and an optional status file.
 */
public class MAPFileManager {

    public static final FilenameFilter FILTER_IMAGES = (dir, name) -> {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    };

    public static final FilenameFilter FILTER_GPX = (dir, name) -> name.toLowerCase().endsWith(".gpx");

    /**
     * The upload status of a sequence, Gson JSON of {@link com.brisaria.sdk.sequences.Status}.
     */
    public static final String STATUS_FILE_NAME = "status.json";
    public static final FilenameFilter FILTER_STATUS_FILE = (dir, name) -> name.equals(STATUS_FILE_NAME);

    private MAPFileManager() {
    }

    /**
     * The sequences in the sub-directories of the folder, in name order; with includeEmpty false,
     * folders without images are left out. A missing folder gives an empty list.
     */
    public static List<MAPSequence> getSequences(File folder, boolean includeEmpty) {
        List<MAPSequence> sequences = new ArrayList<>();
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            return sequences;
        }
        List<File> sorted = new ArrayList<>();
        Collections.addAll(sorted, dirs);
        Collections.sort(sorted);
        for (File dir : sorted) {
            String[] images = dir.list(FILTER_IMAGES);
            if (includeEmpty || (images != null && images.length > 0)) {
                sequences.add(new MAPSequence(dir));
            }
        }
        return sequences;
    }

    /**
     * Reads the sequences with images on a background thread and reports them to the observer on
     * the main thread.
     */
    public static void getSequencesAsync(final File folder, final MAPSequenceGetterObserver observer) {
        Single.fromCallable(() -> getSequences(folder, false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sequences -> {
                    observer.sequenceAdded(sequences);
                    observer.sequenceCountCompleted(sequences);
                }, error -> {
                    List<MAPSequence> none = Collections.emptyList();
                    observer.sequenceCountCompleted(none);
                });
    }

    /**
     * Deletes the sequence's folder with everything in it.
     */
    public static void deleteSequence(MAPSequence sequence) {
        if (sequence != null) {
            FileUtils.cascadingDelete(sequence.getDirectory());
        }
    }
}

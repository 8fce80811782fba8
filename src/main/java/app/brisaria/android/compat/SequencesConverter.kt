package app.brisaria.android.compat

import app.brisaria.android.StorageUtils
import app.brisaria.android.activity.BrisariaApplication

import com.brisaria.sdk.MAPFileManager
import com.brisaria.sdk.sequences.MAPSequence

import java.io.File

class SequencesConverter {
    /**
     * Sequences are listed once, at construction, so ones created afterwards are not converted.
     */
    private var oldSequences: List<MAPSequence> = MAPFileManager.getSequences(getSequencesRootFolder(), true)

    companion object {
        const val SHOULD_RUN = "SHOULD_RUN"
    }

    private fun getSequencesRootFolder(): File {

        var sequencesRootFolder = File(StorageUtils.getInstance().getDefaultImageStoragePath(BrisariaApplication.getAppContext()))
        // With one subdirectory, that directory is the root. With several, the second listed is
        // used. With none, the storage path itself is used.
        if ((sequencesRootFolder.listFiles({ file -> file.isDirectory })?.size ?: 0) == 1) {
            sequencesRootFolder = sequencesRootFolder.listFiles({ file -> file.isDirectory })[0]
        } else if ((sequencesRootFolder.listFiles({ file -> file.isDirectory })?.size ?: 0) > 1) {
            sequencesRootFolder = sequencesRootFolder.listFiles({ file -> file.isDirectory })[1]
        }

        return sequencesRootFolder
    }

    fun convertSequences() {
        for (sequence in oldSequences) {
            if (sequence.gpxLogger.trackFile != null) {
                val gpxFileToConvert: File = sequence.gpxLogger.trackFile
                // Each track file is rewritten with current tag names, and its original is
                // deleted.
                GPXFileConverter(gpxFileToConvert).convertToNewFormat()
            }
        }
    }
}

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
        // A folder that is gone lists nothing.
        val folders = sequencesRootFolder.listFiles({ file -> file.isDirectory }) ?: emptyArray()
        if (folders.size == 1) {
            sequencesRootFolder = folders[0]
        } else if (folders.size > 1) {
            sequencesRootFolder = folders[1]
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

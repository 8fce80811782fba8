/*
 * Loads image sequences from the app's image storage folder through MAPFileManager and exposes
 * them as LiveData ordered by descending sequenceDate, along with the selected sequence, selected
 * image and a loading flag. getSequencesAsync starts the load. The observer callbacks
 * sequenceCountCompleted and sequenceAdded replace the raw list and rebuild dateSortedSequences.
 * Upload callbacks inherited from UploadViewModel remove uploaded images from the selected
 * sequence and finished sequences from the sorted list. Deletion and disk removal both depend on
 * selectedSequence being set first.
 */
package app.brisaria.android.upload

import androidx.lifecycle.MutableLiveData

import app.brisaria.android.StorageUtils
import app.brisaria.android.activity.BrisariaApplication

import com.brisaria.sdk.MAPFileManager
import com.brisaria.sdk.MAPImage
import com.brisaria.sdk.MAPSequenceGetterObserver
import com.brisaria.sdk.sequences.MAPSequence

import java.io.File
import java.io.FileFilter

class SequencesViewModel : UploadViewModel(), MAPSequenceGetterObserver {

    private val sequences = MutableLiveData<MutableList<MAPSequence>>()
    var selectedSequence = MutableLiveData<MAPSequence>()
    var selectedImage = MutableLiveData<File>()
    val dateSortedSequences = MutableLiveData<MutableList<MAPSequence>>()
    var loading = MutableLiveData<Boolean>()

    private fun sortSequences() {
        if (sequences.value != null) {
            // This builds a new sorted list, but the image files inside each sequence are sorted
            // in place by file name, so the same MAPSequence objects held in sequences change too.
            dateSortedSequences.value = sequences.value!!.sortedByDescending { it.sequenceDate }.toMutableList()
            for (sequence in dateSortedSequences.value!!) {
                if (sequence.imageFiles.size > 1) {
                    sequence.imageFiles.sortBy { it.name }
                }
            }
        }
    }

    fun selectSequence(sequence: MAPSequence) {
        selectedSequence.postValue(sequence)
    }

    fun getSequencesAsync() {
        loading.value = true
        var tempFile = File(StorageUtils.getInstance().getDefaultImageStoragePath(BrisariaApplication.getAppContext()))
        // With exactly one subdirectory the load descends into it. With more than one it takes the
        // second entry in File.listFiles order. With none it scans the storage root itself.
        if (tempFile.listFiles(FileFilter { it.isDirectory }).size == 1) {
            tempFile = tempFile.listFiles(FileFilter { it.isDirectory })[0]
        } else if (tempFile.listFiles(FileFilter { it.isDirectory }).size > 1) {
            tempFile = tempFile.listFiles(FileFilter { it.isDirectory })[1]
        }

        MAPFileManager.getSequencesAsync(tempFile, this)
    }

    fun updateSelectedSequence(sequence: MAPSequence) {
        selectedSequence.value = sequence
        // The entry with a matching sequenceKey is replaced at the same position, and the same
        // list instance is then re-posted so observers refresh.
        for (mapSequence in dateSortedSequences.value!!) {
            if (mapSequence.sequenceKey == sequence.sequenceKey) {
                dateSortedSequences.value!!.set(dateSortedSequences.value!!.indexOf(mapSequence), sequence)
                dateSortedSequences.postValue(dateSortedSequences.value)
            }
        }
    }

    fun deleteSelectedSequence() {
        for (sequence in dateSortedSequences.value!!) {
            // The match uses sequenceKey, but removal uses list equality. Because deleteSequence
            // assigns a new list, this loop keeps iterating the old one.
            if (sequence.sequenceKey == selectedSequence.value!!.sequenceKey) {
                deleteSequence(sequence)
            }
        }
    }

    private fun deleteSequence(sequence: MAPSequence) {
        dateSortedSequences.value = (dateSortedSequences.value!! - sequence).toMutableList()
        deleteSequenceFromDisk()
    }

    private fun deleteSequenceFromDisk() {
        MAPFileManager.deleteSequence(selectedSequence.value)
    }

    fun selectImage(imagePath: File) {
        selectedImage.value = imagePath
    }

    override fun imageUploadComplete(uploadedImage: MAPImage?) {
        super.imageUploadComplete(uploadedImage)

        if (selectedSequence.value != null) {
            // The uploaded file is dropped from the selected sequence, and the sequence is
            // re-posted so its image list redraws.
            selectedSequence.value!!.deleteImage(File(uploadedImage!!.imagePath))
            selectedSequence.postValue(selectedSequence.value)
        }
    }

    override fun uploadFinished(mapSequence: MAPSequence?) {
        super.uploadFinished(mapSequence)

        dateSortedSequences.value = (dateSortedSequences.value!!.minus(mapSequence!!)).toMutableList()
    }

    override fun sequenceCountCompleted(sequences: List<MAPSequence>) {
        this.sequences.value = sequences.toMutableList()
        sortSequences()
        // Only a full count clears the loading flag. The incremental sequenceAdded path leaves it
        // unchanged.
        loading.value = false
    }

    override fun sequenceAdded(sequences: List<MAPSequence>) {
        this.sequences.value = sequences.toMutableList()
        sortSequences()
    }

    /**
     * Wraps a lambda so a view can call onClick without knowing its source.
     */
    class MapInteractionListener(val clickListener: () -> Unit) {
        fun onClick() = clickListener()
    }

    class UploadListener(val uploadListener: () -> Unit) {
        fun onClick() = uploadListener()
    }

    class UploadCanceledListener(val uploadCanceledListener: () -> Unit) {
        fun onClick() = uploadCanceledListener()
    }
}

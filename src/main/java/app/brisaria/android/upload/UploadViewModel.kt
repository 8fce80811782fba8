/*
 * Drives a multi-sequence upload for the UI and exposes its progress as LiveData. upload stores
 * the list, registers this object as an observer of MAPUploadManager, fills the progress counters
 * and starts the upload. The manager's callbacks then become UploadState events and updates to
 * uploadStatus. uploadRunning becomes true on start and false on finish or cancel. Each callback
 * assigns LiveData.value, which must run on the main thread.
 */
package app.brisaria.android.upload

import androidx.lifecycle.MutableLiveData

import app.brisaria.android.StorageUtils
import app.brisaria.android.activity.BrisariaApplication
import app.brisaria.android.common.presentation.BrisariaViewModel
import app.brisaria.android.upload.UploadState.*

import com.brisaria.sdk.MAPImage
import com.brisaria.sdk.internal.upload.MAPUploadManager
import com.brisaria.sdk.internal.upload.MAPUploadManagerObserver
import com.brisaria.sdk.sequences.MAPSequence

import java.io.File

open class UploadViewModel : BrisariaViewModel(), MAPUploadManagerObserver {

    val mapUploadManager = MAPUploadManager.getUploadManager(BrisariaApplication.getAppContext())

    /**
     * Starts with zero counts and a sequence built on the default image storage path, so value is
     * never null; every !! read below depends on that.
     */
    var uploadStatus = MutableLiveData<UploadStatus>().apply {
        value = UploadStatus(
            0,
            0, MAPSequence(File(StorageUtils.getInstance().getDefaultImageStoragePath(BrisariaApplication.getAppContext())))
        )
    }

    var uploadState: MutableLiveData<UploadState> = MutableLiveData()
    var uploadRunning = MutableLiveData<Boolean>().apply { value = false }

    private lateinit var sequencesToUpload: List<MAPSequence>

    override fun uploadStopped() {
        uploadState.value = CANCELED
    }

    override fun imageProcessed(image: MAPImage?) {
    }

    override fun imageUploadComplete(image: MAPImage?) {
        uploadState.value = IMAGE_COMPLETED
    }

    override fun uploadFinished() {
        uploadState.value = FINISHED
        uploadRunning.value = false
    }

    override fun uploadedData(image: MAPImage?, byteOfDataUploaded: Long) {
    }

    override fun uploadFinished(uploadSequence: MAPSequence?) {
        // Fields are changed in place, which LiveData does not announce; the SEQUENCE_COMPLETED
        // set afterwards is the signal to re-read them. With 3 sequences, the counter goes 0→1
        // (current list[1]), then 1→2 (list[2]), then stays 2 because 3 > 3 is false.
        // sequencesToUpload is lateinit, so this throws if upload never ran.
        if (sequencesToUpload.size > uploadStatus.value!!.sequencesUploaded + 1) {
            uploadStatus.value!!.sequencesUploaded++
            uploadStatus.value!!.currentUploadedSequence = sequencesToUpload[uploadStatus.value!!.sequencesUploaded]
        }
        uploadState.value = SEQUENCE_COMPLETED
    }

    override fun imageFailed(image: MAPImage?) {
        uploadState.value = IMAGE_FAILED
    }

    /**
     * The observer is added and the status filled before uploadSequences, so callbacks from the
     * start of the upload find both in place.
     */
    fun upload(sequenceList: List<MAPSequence>) {
        this.sequencesToUpload = sequenceList
        mapUploadManager.addObserver(this)
        computeIitialStatus(sequenceList)
        mapUploadManager.uploadSequences(sequenceList.toMutableList(), true)
        uploadState.value = STARTED
        uploadRunning.value = true
    }

    private fun computeIitialStatus(sequenceList: List<MAPSequence>) {
        uploadStatus.value!!.totalSequencesToUpload = sequenceList.size
        // An empty list throws IndexOutOfBoundsException here, before any upload starts.
        uploadStatus.value!!.currentUploadedSequence = sequenceList[0]
        uploadStatus.value!!.sequencesUploaded = 0

    }

    /**
     * Unlike uploadStopped, this also resets uploadRunning, so the UI sees the stop at once.
     */
    fun cancelUpload() {
        mapUploadManager.stopUpload()
        uploadState.value = CANCELED
        uploadRunning.value = false
    }
}

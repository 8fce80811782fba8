package app.brisaria.android.upload

import com.brisaria.sdk.sequences.MAPSequence

import java.io.File

/**
 * A data class for tracking the upload progress.
 */
data class UploadStatus(
    var totalSequencesToUpload: Int = 0, 
    var sequencesUploaded: Int = 0, 
    var currentUploadedSequence: MAPSequence = MAPSequence(File("")))

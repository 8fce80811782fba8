package app.brisaria.android.upload

/**
 * The different possible states of upload.
 */
enum class UploadState {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal comparisons.
     */
    IDLE,
    STARTED,
    IMAGE_COMPLETED,
    IMAGE_FAILED,
    SEQUENCE_COMPLETED,
    FINISHED,
    CANCELED
}

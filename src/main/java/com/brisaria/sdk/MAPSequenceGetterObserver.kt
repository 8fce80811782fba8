package com.brisaria.sdk

import com.brisaria.sdk.sequences.MAPSequence

/**
 * Callbacks to notify when new sequences have been added
 */
interface MAPSequenceGetterObserver {

    /**
     * Called when sequences have been added, but the size(number of images) of the sequences
     * have not yet been calculated.
     *
     * @param sequences the sequence list
     */
    fun sequenceAdded(sequences: List<MAPSequence>)

    /**
     * Called after [.sequenceAdded], when the sequence size has been computed.
     *
     * @param sequences the sequence list
     */
    fun sequenceCountCompleted(sequences: List<MAPSequence>)
}

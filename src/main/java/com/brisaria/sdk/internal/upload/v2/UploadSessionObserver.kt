/*
 * UploadSessionManager calls these on the main thread with the outcome of opening or closing a
 * session.
 */
package com.brisaria.sdk.internal.upload.v2

import com.brisaria.sdk.internal.upload.v2.pojo.Session
import com.brisaria.sdk.sequences.MAPSequence

interface UploadSessionObserver {
    fun sessionOpened(session: Session)

    fun sessionOpenError(errorMessage: String)

    fun sessionClosed(sequence: MAPSequence)

    fun sessionCloseError(sequence: MAPSequence, errorMessage: String)

}

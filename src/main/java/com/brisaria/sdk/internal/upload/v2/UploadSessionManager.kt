/*
 * Opens and closes upload sessions through UploadRxService. The network work runs on the IO
 * scheduler, and each result goes to an UploadSessionObserver on the main thread. A successful
 * open passes the Session on. A close passes back the MAPSequence whose key it used, so the
 * observer knows which sequence it was. A non-2xx close reaches sessionCloseError with text such
 * as "HTTP 500", the same callback a thrown error gets. All subscriptions share one container, and
 * cleanup clears it.
 */
package com.brisaria.sdk.internal.upload.v2

import com.brisaria.sdk.internal.BrisariaLogger
import com.brisaria.sdk.sequences.MAPSequence

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class UploadSessionManager(
            private val webservice: UploadRxService,
            private val sessionObserver: UploadSessionObserver) {


    val compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun openSession(token: String) {
        compositeDisposable.add(webservice.openSession(token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    BrisariaLogger.d("Session open ", it.toString());
                    sessionObserver.sessionOpened(it)
                }, { e ->
                    BrisariaLogger.d("Session open error ", e.message);
                    sessionObserver.sessionOpenError(e.localizedMessage)
                }))
    }

    fun closeSession(token: String, sequence: MAPSequence) {
        // sequence.uploadSession.key must be set, or !! throws on the caller's thread before any
        // request.
        compositeDisposable.add(webservice.closeSession(token, sequence.uploadSession.key!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    BrisariaLogger.d("Session close ", it.toString());
                    if (it.isSuccessful) {
                        sessionObserver.sessionClosed(sequence)
                    } else {
                        sessionObserver.sessionCloseError(sequence, "HTTP ${it.code()}")
                    }
                }, { e ->
                    BrisariaLogger.d("Session close error ", e.message);
                    sessionObserver.sessionCloseError(sequence, e.localizedMessage)
                }))
    }

    /**
     * Pending callbacks are dropped, but the manager can still open or close sessions afterwards.
     */
    fun cleanup() {
        compositeDisposable.clear()
    }


}

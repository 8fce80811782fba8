/*
 * Base ViewModel whose subclasses add subscriptions to a shared CompositeDisposable, which is
 * cleared when the ViewModel is cleared.
 */
package app.brisaria.android.common.presentation

import androidx.lifecycle.ViewModel

import io.reactivex.disposables.CompositeDisposable

abstract class BrisariaViewModel : ViewModel() {
    protected val disposables = CompositeDisposable()

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}

package app.brisaria.android.common

import app.brisaria.android.activity.BrisariaApplication

object ApiUrlProvider {
    /**
     * Settable at runtime; all readers see the current value, which starts as
     * BrisariaApplication.DOMAIN.
     */
    var apiUrl = BrisariaApplication.DOMAIN
}

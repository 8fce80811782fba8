/*
 * Writes each business event to the Timber info log in its string form.
 */
package app.brisaria.android.analytics

import android.content.Context

import timber.log.Timber

fun logBusinessEvent(context: Context?, event: BusinessEvent) {
    Timber.i("Biz event: $event")
}

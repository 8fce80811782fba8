/*
 * Shows or hides a view; hidden views use GONE, taking no layout space.
 */
package app.brisaria.android.common.presentation

import android.view.View

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/*
 * Wraps a callback that takes an image File and forwards it unchanged through onClick.
 */
package app.brisaria.android.upload

import java.io.File

class ImageClickListener(
    val clickListener: (imagePath: File) -> Unit
) {
    fun onClick(imagePath: File) = clickListener(imagePath)
}

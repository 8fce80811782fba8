/*
 * Wraps a no-argument callback so a layout binding can invoke it through onClick.
 */
package app.brisaria.android.upload

class DeleteImageListener(
    val deleteImageListener: () -> Unit
) {
    fun onClick() = deleteImageListener()
}

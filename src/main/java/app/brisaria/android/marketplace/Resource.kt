package app.brisaria.android.marketplace

/**
 * State of data loaded for a screen; only a successful load carries data.
 */
sealed class Resource<out T>(val data: T?) {
    class Success<out T>(data: T) : Resource<T>(data)
}

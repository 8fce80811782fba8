/*
 * Maps each known API project_type string to an enum constant.
 */
package app.brisaria.android.marketplace

enum class MarketplaceProjectType(val apiValue: String) {
    CAPTURE("capture_project"),
    VERIFICATION("verification_project");

    companion object {
        /**
         * Scans the constants in order and throws NoSuchElementException when no apiValue matches.
         */
        fun get(aValue: String) = values().first { it.apiValue == aValue }
    }
}

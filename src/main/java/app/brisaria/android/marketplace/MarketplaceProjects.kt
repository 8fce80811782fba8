/*
 * Gson wrapper for the marketplace_projects array in the response.
 */
package app.brisaria.android.marketplace

import com.google.gson.annotations.SerializedName

data class MarketplaceProjects(
    @SerializedName("marketplace_projects") val projects: List<MarketplaceProject>
)

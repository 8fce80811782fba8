/*
 * Gson holder for a project's nested marketplace data, the hourly rate.
 */
package app.brisaria.android.marketplace

import com.google.gson.annotations.SerializedName

data class MarketplaceProperties(
    @SerializedName("hourly_rate") val hourlyRate: Double
    )

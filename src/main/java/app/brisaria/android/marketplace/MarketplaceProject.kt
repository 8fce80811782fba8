/*
 * Gson-mapped model of one marketplace project, whose project type string and nested hourly rate
 * are read only through two derived properties.
 */
package app.brisaria.android.marketplace

import com.google.gson.annotations.SerializedName
import com.mapbox.geojson.Point

data class MarketplaceProject (
    @SerializedName("key") val key: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("location_point") val location: Point,
    @SerializedName("marketplace") private val marketplaceProperties: MarketplaceProperties,
    @SerializedName("project_type") private val projectType: String
    ) {
    /**
     * Resolved again on every read, so an unrecognised project_type string throws here each time
     * it is accessed.
     */
    val type : MarketplaceProjectType
        get() = MarketplaceProjectType.get(
            projectType
        )

    /**
     * Only a rate strictly above zero counts as paid; zero or negative means unpaid.
     */
    val payed : Boolean
        get() = marketplaceProperties.hourlyRate > 0
}

package app.brisaria.android.marketplace

import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * These strings are style IDs for map sources and layers, and each must be unique within one map
 * style.
 */
const val VERIFICATION_PROJECT_SOURCE = "verification-projects-source"
const val CAPTURE_PROJECT_SOURCE = "capture-projects-source"

const val UNSELECTED_CAPTURE_PROJECT_LAYER = "unselected-capture-projects-layer"
const val SELECTED_CAPTURE_PROJECT_LAYER = "selected-capture-projects-layer"
private const val UNSELECTED_CAPTURE_PROJECT_ICON = "unselected-capture-project-icon"

private const val SELECTED_CAPTURE_PROJECT_SOURCE = "selected-capture-projects-source"

const val UNSELECTED_VERIFICATION_PROJECT_LAYER = "unselected-verification-projects-layer"
const val SELECTED_VERIFICATION_PROJECT_LAYER = "selected-verification-projects-layer"
private const val UNSELECTED_VERIFICATION_PROJECT_ICON = "unselected-verification-project-icon"

private const val SELECTED_VERIFICATION_PROJECT_SOURCE = "selected-verification-projects-source"

private val TAG = MarketplaceFragment::class.java.simpleName!!

/**
 * GeoJSON Point stores longitude first, while LatLng takes latitude first, so the two coordinates
 * are swapped here.
 */
fun Point.toLatLon(): LatLng =
    LatLng(latitude(), longitude())

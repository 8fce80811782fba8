/*
 * Shows marketplace projects both as markers on a Mapbox map and as a horizontal snapping list,
 * and keeps the two in step through MarketplaceViewModel. onCreateView inflates the binding,
 * obtains the view model, starts the map and sets up the list. Once the map style has loaded, it
 * turns on the location component, registers the click handler and observes the project data and
 * two selection streams. List scrolls and map clicks are reported to the view model, whose
 * selection emissions highlight one marker (a one-feature "selected" source per project type,
 * animated larger) and, for map selections, scroll the list. viewAdapter is only assigned once a
 * project list has arrived.
 */
package app.brisaria.android.marketplace

import android.animation.ValueAnimator
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.R
import app.brisaria.android.activity.BrisariaLogger
import app.brisaria.android.common.presentation.setVisible
import app.brisaria.android.tabs.BaseFragment
import app.brisaria.android.tabs.NavBarFragments
import app.brisaria.databinding.MarketplaceFragmentBinding
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineCallback
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.location.LocationEngineRequest
import com.mapbox.android.core.location.LocationEngineResult
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import timber.log.Timber

/**
 * Source ids; the same strings are written out as literals further down, so renaming a constant
 * without changing those literals would split the ids apart.
 */
const val VERIFICATION_PROJECT_SOURCE = "verification-projects-source"
const val CAPTURE_PROJECT_SOURCE = "capture-projects-source"

/**
 * Layer and icon ids, written out as literals in the same way as the source ids above.
 */
const val UNSELECTED_CAPTURE_PROJECT_LAYER = "unselected-capture-projects-layer"
const val SELECTED_CAPTURE_PROJECT_LAYER = "selected-capture-projects-layer"
private const val UNSELECTED_CAPTURE_PROJECT_ICON = "unselected-capture-project-icon"

private const val SELECTED_CAPTURE_PROJECT_SOURCE = "selected-capture-projects-source"

const val UNSELECTED_VERIFICATION_PROJECT_LAYER = "unselected-verification-projects-layer"
const val SELECTED_VERIFICATION_PROJECT_LAYER = "selected-verification-projects-layer"
private const val UNSELECTED_VERIFICATION_PROJECT_ICON = "unselected-verification-project-icon"

private const val SELECTED_VERIFICATION_PROJECT_SOURCE = "selected-verification-projects-source"

/**
 * Tag used for BrisariaLogger output from this file.
 */
private val TAG = MarketplaceFragment::class.java.simpleName!!

/**
 * A GeoJSON Point stores longitude first, while LatLng takes latitude first, so the coordinates
 * are read out by name rather than by position.
 */
fun Point.toLatLon(): LatLng =
    LatLng(latitude(), longitude())

class MarketplaceFragment : BaseFragment() {

    // Interval and maximum wait for location requests, both one second.
    private val DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L
    private val DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS
    private lateinit var binding: MarketplaceFragmentBinding
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: MarketplaceProjectRecyclerViewAdapter
    private lateinit var viewManager: LinearLayoutManager
    // A new animator is created for every marker selection and stored here.
    private lateinit var markerAnimator: ValueAnimator
    internal lateinit var locationCallback: MarketplaceFragment.LocationListener
    internal lateinit var locationEngine: LocationEngine
    internal lateinit var viewModel: MarketplaceViewModel
    private var markerSelected = false

    override fun getAppBarTag(): String = NavBarFragments.MARKETPLACE.name

    override fun getTitle(): String = NavBarFragments.MARKETPLACE.title

    override fun onButtonPressed(view: View?) {
        BrisariaLogger.d(TAG, "onButtonPressed() $view")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery attaches the returned root view
        // itself.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.marketplace_fragment,
            container,
            false
        )
        // Scoped to this fragment, so the same view model and its LiveData survive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(MarketplaceViewModel::class.java)
        // The map is set up asynchronously, and everything that depends on the loaded style is
        // wired inside its callback.
        initMap(binding.marketPlaceMapView, savedInstanceState)
        initProjectList()
        return binding.root
    }

    private fun initProjectList() {
        // Horizontal orientation and not reversed, so position 0 is the leftmost card.
        viewManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView = binding.projectRecyclerView.apply {
            setHasFixedSize(true)
            // The snap helper settles the list with one card centred after a fling, so a fully
            // visible item usually exists once scrolling stops.
            LinearSnapHelper().attachToRecyclerView(this)
            layoutManager = viewManager
            // Notify the ViewModel when the user scrolls the projects list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the view-level listener fires on every scroll offset change, so the
                // map follows the list continuously; the older listener below only reacts to
                // scroll state changes such as start, settle and stop.
                setOnScrollChangeListener(object : View.OnScrollChangeListener {
                    override fun onScrollChange(
                        p0: View?,
                        p1: Int,
                        p2: Int,
                        p3: Int,
                        p4: Int
                    ) {
                        notifyScrollToViewModel()
                    }
                })
            } else {
                setOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        notifyScrollToViewModel()
                    }
                })
            }
        }
    }

    // Mapbox requires the MapView to receive the host's lifecycle calls; onStart is forwarded
    // after super, and onStop before super.
    override fun onStart() {
        super.onStart()
        binding.marketPlaceMapView.onStart()
    }

    override fun onStop() {
        binding.marketPlaceMapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // Both fields are only assigned after the map style loads, so a fragment destroyed earlier
        // skips the removal instead of throwing on an uninitialised lateinit.
        if (this::locationEngine.isInitialized && this::locationCallback.isInitialized) {
            locationEngine.removeLocationUpdates(locationCallback)
        }
        // Location updates are removed before the MapView is destroyed.
        binding.marketPlaceMapView.onDestroy()
        super.onDestroy()
    }

    // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully on screen, for
    // example midway between two cards, and in that case nothing is sent to the view model.
    private fun notifyScrollToViewModel() {
        val firstCompletelyVisibleItem: Int =
            viewManager.findFirstCompletelyVisibleItemPosition()
        if (firstCompletelyVisibleItem >= 0) {
            val project =
                viewAdapter.getProject(
                    firstCompletelyVisibleItem
                )
            viewModel.syncVisibleItemByList(project)
        }
    }

    // mapView.onCreate must receive the saved state before the map is requested.
    private fun initMap(mapView: MapView, bundle: Bundle?) {
        mapView.onCreate(bundle)
        mapView.getMapAsync { mapboxMap ->
            mapboxMap.setStyle(Style.MAPBOX_STREETS) { style ->
                initLocationComponent(style, mapboxMap)
                // The click listener is added only once the style exists, because its hit tests
                // query layers created from the style.
                mapboxMap.addOnMapClickListener(MapClickListener(mapboxMap))
                // Load the projects
                viewModel.projects.observe(
                    viewLifecycleOwner,
                    Observer { projects ->
                        setInProgress(!(projects is Resource.Success))
                        // The progress bar shows for any emission that is not Resource.Success,
                        // yet projects are still drawn whenever data is non-null, so cached or
                        // partial data appears while loading continues.
                        val data = projects.data
                        if (data != null) {
                            showProjects(style, data)
                        }
                    }
                )
                // Focus on a project requested by the list of projects
                viewModel.projectSelectedByList.observe(
                    viewLifecycleOwner,
                    Observer { project ->
                        focusOnProjectOnMap(mapboxMap, project)
                    })
                // Scroll the list to a project that was selected on the map
                viewModel.projectSelectedByMap.observe(
                    viewLifecycleOwner,
                    Observer { project -> focusOnProjectOnList(mapboxMap, project) })
            }
        }
    }

    // Activation needs a loaded style, and context!! throws if the fragment is no longer attached.
    internal fun initLocationComponent(loadedMapStyle: Style, mapboxMap: MapboxMap) {
        mapboxMap.locationComponent.activateLocationComponent(
            LocationComponentActivationOptions.builder(context!!, loadedMapStyle)
                .build()
        )
        mapboxMap.locationComponent.isLocationComponentEnabled = true
        locationEngine = LocationEngineProvider.getBestLocationEngine(context!!)
        LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
            .setPriority(LocationEngineRequest.PRIORITY_NO_POWER)
            .setMaxWaitTime(DEFAULT_MAX_WAIT_TIME)
            .build()

        locationCallback = LocationListener()
        // A one-shot request for the last known location; the result reaches the view model
        // through LocationListener.
        locationEngine.getLastLocation(locationCallback)
    }

    internal fun setInProgress(isInProgress: Boolean) {
        binding.marketplaceProgressBar.setVisible(isInProgress)
    }

    // Used when the list selects a project: the camera is moved first so the project lies on
    // screen before its rendered marker is hit-tested.
    internal fun focusOnProjectOnMap(mapboxMap: MapboxMap, project: MarketplaceProject?) {
        if (project == null) {
            return
        }
        centerMap(project, mapboxMap)
        // Maps the project type to the ids of its unselected layer, selected source and selected
        // layer, which are the same ids created by showProjects for that type.
        val (unselectedProjectLayer, selectedProjectSource, selectedProjectLayer) = when (project.type) {
            MarketplaceProjectType.CAPTURE -> Triple(
                "unselected-capture-projects-layer",
                "selected-capture-projects-source",
                "selected-capture-projects-layer"
            )
            MarketplaceProjectType.VERIFICATION -> Triple(
                "unselected-verification-projects-layer",
                "selected-verification-projects-source",
                "selected-verification-projects-layer"
            )
        }
        growMarker(
            mapboxMap,
            getSelectedFeatures(
                mapboxMap,
                project.location.toLatLon(),
                unselectedProjectLayer
            ),
            selectedProjectSource,
            selectedProjectLayer
        )
    }

    // Used when the map selects a project: no recentring, because the clicked marker is already
    // visible; the marker is highlighted and the list scrolls to the matching card.
    internal fun focusOnProjectOnList(mapboxMap: MapboxMap, project: MarketplaceProject?) {
        if (project == null) {
            return
        }
        val (unselectedProjectLayer, selectedProjectSource, selectedProjectLayer) = when (project.type) {
            MarketplaceProjectType.CAPTURE -> Triple(
                "unselected-capture-projects-layer",
                "selected-capture-projects-source",
                "selected-capture-projects-layer"
            )
            MarketplaceProjectType.VERIFICATION -> Triple(
                "unselected-verification-projects-layer",
                "selected-verification-projects-source",
                "selected-verification-projects-layer"
            )
        }
        growMarker(
            mapboxMap,
            getSelectedFeatures(
                mapboxMap,
                project.location.toLatLon(),
                unselectedProjectLayer
            ),
            selectedProjectSource,
            selectedProjectLayer
        )
        // getPosition comes from the adapter built by the latest projects emission.
        viewManager.smoothScrollToPosition(
            recyclerView,
            null,
            viewAdapter.getPosition(project)
        )
    }

    // moveCamera jumps without animation, to a fixed zoom of 4.0 whatever the current zoom is.
    private fun centerMap(project: MarketplaceProject, mapboxMap: MapboxMap) {
        mapboxMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(
                        LatLng(
                            project.location.latitude(),
                            project.location.longitude()
                        )
                    )
                    .zoom(4.0)
                    .build()
            )
        )
    }

    // The map is updated before the list, so marker ids and data exist before list scrolling can
    // trigger highlights.
    internal fun showProjects(style: Style, projects: List<MarketplaceProject>) {
        showProjectsInMap(style, projects)
        showProjectsInList(projects)
    }

    private fun showProjectsInList(projects: List<MarketplaceProject>) {
        // A fresh adapter is built for every emission, so list positions always follow the latest
        // projects list.
        viewAdapter = MarketplaceProjectRecyclerViewAdapter(projects)
        recyclerView.adapter = viewAdapter
    }

    private fun showProjectsInMap(style: Style, projects: List<MarketplaceProject>) {
        showCaptureProjects(projects, style)
        showVerificationProjects(projects, style)
    }

    private fun showCaptureProjects(projects: List<MarketplaceProject>, style: Style) {
        showProjects(
            projects,
            style,
            MarketplaceProjectType.CAPTURE,
            "capture-projects-source",
            "selected-capture-projects-source",
            R.drawable.capture_project_unselected,
            "unselected-capture-project-icon",
            "unselected-capture-projects-layer",
            "selected-capture-projects-layer"
        )
    }

    // Handles one project type at a time. For example, with 5 projects of which 3 are CAPTURE, the
    // capture source gets 3 point features carrying geometry only. The first call per type creates
    // both sources, the icon and both layers; later calls only swap the source data.
    private fun showProjects(
        projects: List<MarketplaceProject>,
        style: Style,
        projectType: MarketplaceProjectType,
        projectSource: String,
        selectedProjectSource: String,
        unselectedProjectDrawable: Int,
        unselectedProjectIcon: String,
        unselectedProjectLayer: String,
        selectedProjectLayer: String
    ) {
        val filteredProjects = projects.filter { it.type == projectType }
        val locations = filteredProjects.map { Feature.fromGeometry(it.location) }
        val locationData = FeatureCollection.fromFeatures(locations)
        // A later emission only replaces the data; the sources, image and layers already exist.
        val existingSource = style.getSourceAs<GeoJsonSource>(projectSource)
        if (existingSource != null) {
            existingSource.setGeoJson(locationData)
            return
        }
        style.addSource(GeoJsonSource(projectSource, locationData))
        // Empty source.
        style.addSource(GeoJsonSource(selectedProjectSource))
        // The !! throws if the drawable cannot be loaded.
        val layerDrawable = ResourcesCompat.getDrawable(
            context!!.resources,
            unselectedProjectDrawable,
            null
        )!!

        style.addImage(unselectedProjectIcon, layerDrawable)
        // Unselected project layer
        val layer = SymbolLayer(unselectedProjectLayer, projectSource)
            .withProperties(PropertyFactory.iconImage(unselectedProjectIcon))
        style.addLayer(layer)

        // Empty layer when the project is selected.
        val emptyLayer = SymbolLayer(selectedProjectLayer, selectedProjectSource)
            .withProperties(PropertyFactory.iconImage(unselectedProjectIcon))
        style.addLayer(emptyLayer)
    }

    private fun showVerificationProjects(projects: List<MarketplaceProject>, style: Style) {
        showProjects(
            projects,
            style,
            MarketplaceProjectType.VERIFICATION,
            "verification-projects-source",
            "selected-verification-projects-source",
            R.drawable.verification_project_unselected,
            "unselected-verification-project-icon",
            "unselected-verification-projects-layer",
            "selected-verification-projects-layer"
        )
    }

    // Does nothing when the style is not loaded or the hit test found no marker, for example when
    // the project lies off screen; any earlier highlight then stays. Otherwise both selected
    // sources are cleared, the first hit's geometry is copied into this type's selected source,
    // and that layer is animated.
    private fun growMarker(
        mapboxMap: MapboxMap,
        unselectedFeatures: List<Feature>,
        selectedSource: String,
        selectedLayer: String
    ) {
        val mapStyle = mapboxMap.style
        if (mapStyle != null && unselectedFeatures.isNotEmpty()) {
            unselectedMarkers(mapStyle)
            val source = mapStyle.getSourceAs<GeoJsonSource>(selectedSource)
            source?.setGeoJson(
                FeatureCollection.fromFeatures(
                    arrayOf(
                        Feature.fromGeometry(
                            unselectedFeatures[0].geometry()
                        )
                    )
                )
            )
            // The cast assumes showProjects has already added this layer.
            val selectedMarkerSymbolLayer = mapStyle.getLayer(selectedLayer) as SymbolLayer
            selectMarker(selectedMarkerSymbolLayer)
        }
    }

    /**
     * Animate the marker to "grow" bigger
     *
     * @param iconLayer the icon layer containing the chosen marker
     */
    private fun selectMarker(iconLayer: SymbolLayer) {
        // With no duration set, ValueAnimator runs for its default 300 ms, taking the icon scale
        // from 1.0 to 2.0.
        markerAnimator = ValueAnimator()
        markerAnimator.setObjectValues(1.0f, 2.0f)
        // iconSize is a property of the whole layer. Because the selected layer holds a single
        // feature, only that marker grows, and it stays at 2.0 after the animation ends.
        markerAnimator.addUpdateListener { animator ->
            iconLayer.setProperties(PropertyFactory.iconSize(animator.animatedValue as Float))
        }
        markerAnimator.start()
        markerSelected = true
    }

    // Both types are cleared, so at most one marker is highlighted across capture and verification
    // projects. The !! works because showProjectsInMap creates both sources even when a type has
    // no projects.
    private fun unselectedMarkers(style: Style) {
        // Empty the source of the already selected markers.
        style.getSourceAs<GeoJsonSource>("selected-capture-projects-source")!!.setGeoJson(
            FeatureCollection.fromFeatures(
                arrayOf()
            )
        )
        style.getSourceAs<GeoJsonSource>("selected-verification-projects-source")!!
            .setGeoJson(
                FeatureCollection.fromFeatures(
                    arrayOf()
                )
            )

    }

    private fun getSelectedFeatures(
        mapboxMap: MapboxMap,
        point: LatLng,
        layerName: String
    ): List<Feature> {
        // The geographic point is projected to screen pixels because rendered-feature queries work
        // in screen space.
        val pixel = toPixel(mapboxMap, point)
        return getSelectedFeatures(mapboxMap, pixel, layerName)
    }

    private fun getSelectedFeatures(
        mapboxMap: MapboxMap,
        pixel: PointF,
        layerName: String
    ): List<Feature> {
        // The hit box extends 20 px on each side, giving a 40×40 square; a point at (100, 200)
        // queries the rectangle from (80, 180) to (120, 220).
        val hitboxSize = 20f
        return mapboxMap
            .queryRenderedFeatures(
                RectF(
                    pixel.x - hitboxSize, pixel.y - hitboxSize,
                    pixel.x + hitboxSize, pixel.y + hitboxSize
                ),
                layerName
            )
    }

    private fun toPixel(mapboxMap: MapboxMap, point: LatLng): PointF {
        // Uses the current camera, so the result changes whenever the map moves.
        return mapboxMap.projection.toScreenLocation(point)
    }

    // Turns taps on the unselected marker layers into view model selections; selected layers are
    // not hit-tested.
    inner class MapClickListener(
        private val mapboxMap: MapboxMap
    ) : MapboxMap.OnMapClickListener {
        override fun onMapClick(point: LatLng): Boolean {
            val screenPoint = toPixel(mapboxMap, point)
            val selectedCaptureProjects =
                getSelectedFeatures(
                    mapboxMap,
                    screenPoint,
                    "unselected-capture-projects-layer"
                )
            val selectedVerificationProjects =
                getSelectedFeatures(
                    mapboxMap,
                    screenPoint,
                    "unselected-verification-projects-layer"
                )
            // union returns a set, so the check below only asks whether either layer had a hit.
            val selectedProjects = selectedCaptureProjects.union(
                selectedVerificationProjects
            )
            val selectedProjectsExist = selectedProjects.isNotEmpty()

            if (selectedProjectsExist) {
                // Map coordinates of the clicked point
                val mapProjectPoint = mapboxMap.projection.fromScreenLocation(screenPoint)
                // Sync the current visible item. The viewModel will update
                // the list.
                viewModel.syncVisibleItemByMap(mapProjectPoint)
            }
            // Returning true consumes the click when a marker was hit; otherwise the map and any
            // other listeners handle it.
            return selectedProjectsExist
        }
    }

    // Receives the one-shot location request made in initLocationComponent.
    internal inner class LocationListener : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(
            result: LocationEngineResult
        ) {
            // lastLocation may be null, and it is forwarded to the view model as is.
            viewModel.setLocation(
                result.lastLocation
            )
        }

        override fun onFailure(exception: java.lang.Exception) {
            // A failed lookup is only logged, and the view model keeps whatever location it had.
            Timber.w(exception)
        }
    }
}

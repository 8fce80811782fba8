/*
 * Shows one selected sequence for review before upload: a grid of its images, a map with its GPX
 * track and photo markers, and an upload progress panel. It reads the sequence from an
 * activity-scoped SequencesViewModel, replaces the grid adapter each time the selection changes,
 * and shows, updates or hides the progress panel as uploadState changes. The map starts inside
 * onCreateView. Once the map is ready, it centres on the first image's EXIF location and parses
 * the GPX track on a background task. After the style loads, it subscribes to per-image capture
 * locations to place symbols and fit the camera. The lifecycle overrides forward to the MapView,
 * and the location subscription is disposed in onDestroyView.
 */
package app.brisaria.android.upload

import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.R
import app.brisaria.android.common.presentation.setVisible
import app.brisaria.android.tabs.NavBarFragments
import app.brisaria.databinding.UploadSequenceFragmentBinding
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.brisaria.sdk.internal.ExifUtils
import com.brisaria.sdk.internal.SanselanWrapper
import com.brisaria.sdk.sequences.MAPSequence
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.ticofab.androidgpxparser.parser.GPXParser
import io.ticofab.androidgpxparser.parser.domain.Gpx
import java.io.File
import java.io.FileInputStream

class UploadSequenceFragment : UploadBaseFragment() {

    override fun getAppBarTag(): String = UploadFragments.REVIEW_SEQUENCE.name
    override fun getTitle(): String {
        return NavBarFragments.UPLOAD.title
    }

    override fun onButtonPressed(view: View?) {
        TODO("not implemented")
    }

    private lateinit var  binding: UploadSequenceFragmentBinding
    /**
     * Taken from the activity's ViewModel store, so it is shared with other fragments of that
     * activity. selectedSequence must already hold a value, because several callbacks read it with
     * value!!.
     */
    private lateinit var sequencesViewModel: SequencesViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Set by showPhotoLocations on subscribe so onDestroyView can stop results from reaching a
     * destroyed map.
     */
    private var locationsDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.upload_sequence_fragment, container, false)

        sequencesViewModel = ViewModelProviders.of(activity!!).get(SequencesViewModel::class.java)
        // Each interaction flips the map between VISIBLE and GONE. showPhotoLocations forces it
        // back to VISIBLE.
        binding.mapInteractionListener = SequencesViewModel.MapInteractionListener {
            if (binding.sequenceMapView.visibility == View.VISIBLE) {
                binding.sequenceMapView.visibility = View.GONE;
            } else {
                binding.sequenceMapView.visibility = View.VISIBLE;
            }
        }
        // The panel starts hidden. It appears on the STARTED state or when the upload dialog is
        // confirmed in onDialogOk.
        binding.progressDialog.uploadInProgress.visibility = View.GONE

        // The dialog appears only when checkUploadPrepared returns true. Confirming UPLOAD_DIALOG
        // in onDialogOk then uploads this single sequence.
        binding.uploadListener = SequencesViewModel.UploadListener {
            if (checkUploadPrepared()) {
                displayUploadDialog(listOf(sequencesViewModel.selectedSequence.value!!))
            }

        }

        // Hides the panel at once instead of waiting for the CANCELED state, which would hide it
        // as well.
        binding.progressDialog.setUploadCanceledListener(SequencesViewModel.UploadCanceledListener {
            sequencesViewModel.cancelUpload();
            hideUploadProgressView(); })
        // The column count comes from a resource, so it can differ per configuration.
        gridLayoutManager = GridLayoutManager(
            this.context,
            this.context!!.resources.getInteger(R.integer.upload_grid_columns)
        )
        recyclerView = binding.sequenceRecyclerView.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)


            layoutManager = gridLayoutManager
        }

        // The spinner covers only the synchronous setup. It is hidden again at the end of
        // onCreateView, before any asynchronous map work completes.
        setInProgress(true)
        sequencesViewModel.selectedSequence.observe(this, Observer { sequence -> setupRecyclerView(sequence) })
        // FINISHED and CANCELED both hide the panel and reset its texts, but only FINISHED closes
        // the screen. IDLE is posted first because LiveData replays its last value to new
        // observers. Without it, reopening this screen from the same activity would see FINISHED
        // again and close immediately.
        sequencesViewModel.uploadState.observe(this, Observer { uploadState ->
            if (uploadState == UploadState.FINISHED || uploadState == UploadState.CANCELED) {
                hideUploadProgressView()
                clearProgress()

                if (uploadState == UploadState.FINISHED) {
                    sequencesViewModel.uploadState.postValue(UploadState.IDLE)
                    onBackPressed()
                }

            }
            if (uploadState == UploadState.IMAGE_COMPLETED || uploadState == UploadState.IMAGE_FAILED) {
                // Passes sequencesUploaded + 1 as the number of the sequence in progress, so 0
                // uploaded of 3 yields the arguments 1 and 3. Requires uploadStatus to be set
                // before these states are emitted.
                binding.progressDialog.uploadStartTitle.text = getString(R.string.uploading_upload_progress_title,
                    sequencesViewModel.uploadStatus.value!!.sequencesUploaded + 1, sequencesViewModel.uploadStatus.value!!.totalSequencesToUpload)
                // Counts come from the current sequence's status: images uploaded so far against
                // the original number of images.
                binding.progressDialog.uploadStartDescription.text =
                    getString(R.string.uploading_upload_progress_description, sequencesViewModel.uploadStatus.value!!.currentUploadedSequence.status!!.uploadedNbrOfImages, sequencesViewModel.uploadStatus.value!!.currentUploadedSequence.status!!.original_nr_of_images)
            }
            if (uploadState == UploadState.STARTED) {
                // Only switches visibility when the panel is not already shown.
                if (binding.progressDialog.uploadInProgress.visibility != View.VISIBLE) {
                    binding.progressDialog.uploadInProgress.visibility = View.VISIBLE

                }
            }
        })
        initMapboxMap()

        setInProgress(false)
        return binding.root
    }

    /**
     * Restores the default texts so the next upload does not start with stale counts.
     */
    private fun clearProgress() {
        binding.progressDialog.uploadStartTitle.text = getString(R.string.uploading_title)
        binding.progressDialog.uploadStartDescription.text = getString(R.string.uploading_description)
    }

    private fun hideUploadProgressView() {
        binding.progressDialog.uploadInProgress.visibility = View.GONE

    }

    /**
     * Builds a fresh adapter for each sequence. A click first records the image as selected in the
     * shared view model and then opens the review screen, so that screen can read the selection.
     */
    private fun setupRecyclerView(sequence: MAPSequence) {
        recyclerView.adapter = SequenceRecyclerViewAdapter(sequence, ImageClickListener {
            sequencesViewModel.selectImage(it!!)
            openImageReviewFragment(it)
        })

        (recyclerView.adapter as SequenceRecyclerViewAdapter).notifyDataSetChanged()
    }

    private fun setInProgress(inProgress: Boolean) {
        binding.uploadSequenceProgressBar.setVisible(inProgress)
    }

    /**
     * Uses add rather than replace, so this fragment stays underneath. The tag and back-stack name
     * are built from the sequence's string form, and onBackPressed pops this entry.
     */
    private fun openImageReviewFragment(imagePath: File) {
        val fragment = UploadPhotoReviewFragment()
        val fragmentTransaction = activity!!.getSupportFragmentManager().beginTransaction()
        fragmentTransaction.add(
            R.id.fragment_container,
            fragment as Fragment,
            "Sequence" + sequencesViewModel.selectedSequence.value
        )
            .addToBackStack("Sequence" + sequencesViewModel.selectedSequence.value)
            .commit()
    }

    /**
     * UPLOAD_DIALOG starts the upload and shows the panel. NOWIFI_DIALOG asks for upload
     * confirmation again, and NONETWORK_DIALOG re-runs the preparation check. Any other id is
     * ignored.
     */
    override fun onDialogOk(dialogId: String?, view: View?) {
        if (dialogId == UPLOAD_DIALOG) {
            sequencesViewModel.upload(listOf(sequencesViewModel.selectedSequence.value!!))
            binding.progressDialog.uploadInProgress.visibility = View.VISIBLE

        }
        if (dialogId == NOWIFI_DIALOG) {
            displayUploadDialog(listOf(sequencesViewModel.selectedSequence.value!!))

            return
        }
        if (dialogId == NONETWORK_DIALOG) {


            checkUploadPrepared()

            return
        }
    }

    override fun onDialogNeutral(id: String?, view: View?) {

    }

    private fun initMapboxMap() {
        // The MapView is created with no saved state. Its lifecycle is started here because it
        // exists only after inflation.
        binding.sequenceMapView.onCreate(null)
        binding.sequenceMapView.onStart()
        binding.sequenceMapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                // Centres at zoom 17 on the first image's EXIF location when one exists;
                // imageFiles must not be empty.
                ExifUtils(SanselanWrapper()).getLocationFor(
                    sequencesViewModel.selectedSequence.value!!.imageFiles[0]
                )?.let {
                    mapboxMap.setCameraPosition(
                        CameraPosition.Builder().target(
                            LatLng(it)
                        ).zoom(17.0)
                            .build()
                    )
                }
                val uiSettings = mapboxMap.uiSettings
                uiSettings.setRotateGesturesEnabled(false)
                // Removes existing annotations before the track lines are added in
                // DrawGpxLine.onPostExecute.
                mapboxMap.clear()
                DrawGpxLine(sequencesViewModel.selectedSequence.value!!, mapboxMap).execute()

                // Symbols are placed only after the style loads, because SymbolManager is bound to
                // a loaded style.
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {
                        val symbolManager = SymbolManager(binding.sequenceMapView, mapboxMap, style)
                        val files = sequencesViewModel.selectedSequence.value!!.imageFiles
                        showPhotoLocations(mapboxMap, style, symbolManager, files)

                    }
                })

            }

        })
    }

    /**
     * An inner class so it can reach mainActivity for the line colour. Parsing runs off the main
     * thread, and drawing runs on it.
     */
    inner class DrawGpxLine(
        private val sequence: MAPSequence,
        private val mapboxMap: MapboxMap
    ) : AsyncTask<Void, Void, List<PolylineOptions>>() {
        private var gpx: Gpx? = null

        /**
         * Returns an empty list when the sequence has no GPX logger or parsing throws, so no line
         * is drawn.
         */
        override fun doInBackground(vararg params: Void): List<PolylineOptions> {
            val polylineOptionsList = mutableListOf<PolylineOptions>()
            if (sequence.gpxLogger == null) {
                return polylineOptionsList
            }

            // Parse file
            try {
                val parser = GPXParser()
                // use closes the stream whether parsing succeeds or fails.
                gpx =
                    FileInputStream(sequence.gpxLogger!!.trackFile).use { parser.parse(it) }
            } catch (e: Exception) {
                return polylineOptionsList
            }

            // Draw one line per track segment
            for (track in gpx!!.tracks) {
                for (segment in track!!.trackSegments) {
                    val route = ArrayList<LatLng>()
                    for (point in segment!!.trackPoints) {
                        val latitude = point.latitude
                        val longitude = point.longitude
                        route.add(LatLng(latitude!!, longitude!!))
                    }
                    val lineL =
                        PolylineOptions()
                            .color(ContextCompat.getColor(mainActivity, R.color.gps_red))

                    lineL.width(2f)
                    lineL.addAll(route)
                    polylineOptionsList.add(lineL)

                }
            }
            return polylineOptionsList

        }

        /**
         * Runs on the main thread, where adding polylines to the map happens.
         */
        override fun onPostExecute(result: List<PolylineOptions>) {
            result.forEach { mapboxMap.addPolyline(it) }
        }
    }

    /**
     * Location calculation runs on a new thread, and each result is handled on the main thread.
     * For every image, a rotated "current_location" symbol is placed from getLocationFor, and a
     * "photo_position" symbol is placed from the capture location. When the stream completes, the
     * camera fits the collected points.
     */
    fun showPhotoLocations(
        mapboxMap: MapboxMap,
        style: Style,
        symbolManager: SymbolManager,
        files: List<File?>
    ) {
        val exifUtils = ExifUtils(SanselanWrapper())
        exifUtils.calculateLocationForSequence(sequencesViewModel.selectedSequence.value!!)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : io.reactivex.Observer<ExifUtils.CapturePropertiesAndFile> {
                // Belongs to this one subscription and collects only capture locations, not the
                // getLocationFor results.
                val points = ArrayList<LatLng>()

                // Zooms once, after every image has been handled.
                override fun onComplete() {
                    zoomMapToInclude(points, mapboxMap)
                }

                override fun onError(e: Throwable) {}
                override fun onNext(value: ExifUtils.CapturePropertiesAndFile) {
                    val file = value.image

                    val capture = value.captureProperties
                    // A zero-based index found by equality; it is -1 when the file is not in the
                    // list.
                    val progressNumber =
                        files.indexOf(file)
                    val progressCount = files.size
                    mainActivity.getString(
                        R.string.rendering_images_progress_description,
                        progressNumber,
                        progressCount
                    )

                    // Registers the bitmaps under the fixed ids that the SymbolOptions below refer
                    // to. The style is loaded because this stream starts from onStyleLoaded.
                    mapboxMap.style!!.addImage(
                        "current_location",
                        BitmapFactory.decodeResource(resources, R.drawable.ic_cameraui_locating)
                    )

                    mapboxMap.style!!.addImage(
                        "photo_position",
                        BitmapFactory.decodeResource(resources, R.drawable.ic_current_position)
                    )
                    // Runs on the main thread, since observeOn moves onNext there.
                    val location = exifUtils.getLocationFor(file)
                    if (location != null) {
                        val options =
                            SymbolOptions().withLatLng(LatLng(location.latitude, location.longitude))
                                .withIconImage("current_location")
                                .withIconRotate(location.bearing)
                        symbolManager.create(options)
                    }

                    // Images without a capture location add no marker and are left out of the
                    // zoom.
                    capture.location?.let {
                        points.add(LatLng(it))
                        val options =
                            SymbolOptions().withLatLng(LatLng(it))
                                .withIconImage("photo_position")
                                .withIconRotate(it.bearing)
                        symbolManager.create(options)
                    }
                }

                // Stored so the fragment can dispose it when its view is destroyed.
                override fun onSubscribe(d: Disposable) {
                    locationsDisposable = d
                }
            })

        // Runs right after subscribing, before any location has arrived.
        binding.sequenceMapView.visibility = View.VISIBLE
    }

    /**
     * Zooms the current maps camera position to include all points in param: positions
     *
     * @param positions points to include with max zoom
     * @param mapboxMap map to update
     */
    @Throws(InvalidLatLngBoundsException::class)
    private fun zoomMapToInclude(positions: List<LatLng?>, mapboxMap: MapboxMap) {
        // Two or more points fit the camera to their bounds with zero padding. A single point only
        // recentres and keeps the current zoom. With no points the camera is left unchanged.
        if (positions.size > 1) {
            val latLngBoundsBuilder =
                LatLngBounds.Builder()
            latLngBoundsBuilder.includes(positions)
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 0))
        } else if (positions.size == 1) {
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLng(positions[0]))
        }
    }

    /**
     * MapView lifecycle calls are forwarded in step with the fragment's own lifecycle.
     */
    override fun onResume() {
        binding.sequenceMapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.sequenceMapView.onPause()
    }

    override fun onStart() {
        super.onStart()
        binding.sequenceMapView.onStart()

    }

    override fun onStop() {
        binding.sequenceMapView.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // Disposed before the MapView is destroyed so no pending result touches a destroyed map.
        locationsDisposable?.dispose()
        binding.sequenceMapView.onDestroy()
        super.onDestroyView()
    }

    /**
     * Runs the base handling, then pops the back stack at once. popBackStackImmediate throws
     * IllegalStateException after state is saved, and that case returns false.
     */
    override fun onBackPressed(): Boolean {
        super.onBackPressed();
       return try {
            this.activity!!.getSupportFragmentManager().popBackStackImmediate();

        } catch (e: IllegalStateException) {
            false
        }

    }
}

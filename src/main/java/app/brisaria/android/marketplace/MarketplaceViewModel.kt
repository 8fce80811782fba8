/*
 * Loads marketplace projects once on creation, keeps only those with a known type, and exposes
 * them with a loading flag. A second list reorders them by distance from the user, but only once
 * both projects and a location exist. Map and list screens report selections through two separate
 * LiveData values, so each side can follow the other. Every update runs on the main thread.
 */
package app.brisaria.android.marketplace

import android.location.Location
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.brisaria.android.common.presentation.BrisariaViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class MarketplaceViewModel : BrisariaViewModel() {
    val projects = MutableLiveData<Resource<List<MarketplaceProject>>>()

    /**
     * Set from the map, by the project nearest its given point; the list can follow it.
     */
    val projectSelectedByMap = MutableLiveData<MarketplaceProject>()
    /**
     * Set from the list; the map can follow it.
     */
    val projectSelectedByList = MutableLiveData<MarketplaceProject>()
    val inProgress = MutableLiveData<Boolean>()

    val sortedProjects: MediatorLiveData<List<MarketplaceProject>>

    private val userLocation = MutableLiveData<Location>()

    init {
        // Either source changing triggers a re-sort, so the order follows whichever arrives last.
        sortedProjects = MediatorLiveData<List<MarketplaceProject>>().apply {
            addSource(projects) { sortProjects() }
            addSource(userLocation) { sortProjects() }
        }

        inProgress.value = true

        // The request starts right away when the view model is built and is stored in the base
        // class's disposables.
        disposables += MarketplaceRepository
            .readProjects()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { inProgress.value = false }
            .subscribeBy(
                onError = {
                    Timber.e(it)
                },
                onSuccess = {
                    projects.value = Resource.Success(it.projects.filter { p -> runCatching { p.type }.isSuccess })
                    Timber.i("Retreived ${it.projects.size} projects")
                }
            )
    }

    private fun sortProjects() {
        val currentProjects = projects.value?.data
        val currentLocation = userLocation.value

        // Without both values the previous sorted list stays as it is.
        if (currentProjects != null && currentLocation != null) {
            // Sorted ascending, so the nearest project comes first.
            sortedProjects.value = currentProjects.sortedBy {
                it.location.toLatLon().distanceTo(LatLng(currentLocation.latitude, currentLocation.longitude))
            }
        }
    }

    fun syncVisibleItemByList(selectedProject: MarketplaceProject) {
        projectSelectedByList.value = selectedProject
    }

    fun syncVisibleItemByMap(latLng: LatLng) {
        // Does nothing until projects have loaded; an empty list posts null.
        projects.value?.data?.let { projects ->
            var result: MarketplaceProject? = projects.firstOrNull()

            if (result != null) {
                var resultDistance = result.location.toLatLon().distanceTo(latLng)

                for (project in projects) {
                    val newDistance = project.location.toLatLon().distanceTo(latLng)

                    // Strict comparison keeps the earlier project on ties: distances 5, 3, 3
                    // select the second project.
                    if (resultDistance > newDistance) {
                        result = project
                        resultDistance = newDistance
                    }
                }
            }

            projectSelectedByMap.value = result
        }
    }

    fun setLocation(lastKnownLocation: Location?) {
        // A null location is ignored, so the last known one keeps its sort order.
        if (lastKnownLocation != null) {
            userLocation.value = lastKnownLocation
        }
    }
}

/*
 * Single shared entry point that fetches marketplace projects from the API with the Android client
 * id.
 */
package app.brisaria.android.marketplace

import app.brisaria.android.activity.BrisariaApplication
import app.brisaria.android.api.BrisariaApiClient
import app.brisaria.android.common.ApiUrlProvider
import io.reactivex.Single

object MarketplaceRepository {
    /**
     * Built once, when the object is first accessed, and reused by every call.
     */
    val client = BrisariaApiClient(ApiUrlProvider.apiUrl)

    fun readProjects(): Single<MarketplaceProjects> = client.api.getProjects(BrisariaApplication.ANDROID_CLIENT_ID)
}

package app.brisaria.android.api

import app.brisaria.android.marketplace.MarketplaceProjects

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit service whose single GET returns marketplace projects for a client id as an RxJava
 * Single.
 */
interface BrisariaApi {
    @GET("v3/marketplace_projects")
    fun getProjects(@Query("client_id") clientID: String): Single<MarketplaceProjects>
}

/*
 * Builds the Retrofit service for BrisariaApi over OkHttp, using Gson that can read Mapbox Point
 * values and RxJava2 call adapters. The companion holds one shared instance, and getInstance
 * creates it only when it is not yet initialized. The base URL passed on that first call therefore
 * fixes the URL for every later caller.
 */
package app.brisaria.android.api

import app.brisaria.android.common.ApiUrlProvider

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mapbox.geojson.Point

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class BrisariaApiClient(apiUrl: String) {

    companion object {
        lateinit var instance: BrisariaApiClient

        // Lazily creates the shared client on first access
        fun getInstance(apiUrl: String = ApiUrlProvider.apiUrl): BrisariaApiClient {
            // apiUrl only matters on the first call; later calls return the existing client
            // whatever URL they pass.
            if (!::instance.isInitialized) {
                instance = BrisariaApiClient(apiUrl)
            }
            return instance
        }
    }

    val api: BrisariaApi

    init {
        // Registering Point's own type adapter lets Gson convert GeoJSON Point fields in
        // responses.
        val gson = GsonBuilder()
            .registerTypeAdapter(Point::class.java, Point.typeAdapter(Gson()))
            .create()

        val interceptor = HttpLoggingInterceptor()
        // BODY level logs the headers and full bodies of every request and response.
        interceptor.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()

        // Relative endpoint paths such as v3/marketplace_projects resolve against apiUrl, which
        // Retrofit requires to end with a slash.
        api = Retrofit.Builder()
            .client(client)
            .baseUrl(apiUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(BrisariaApi::class.java)
    }
}

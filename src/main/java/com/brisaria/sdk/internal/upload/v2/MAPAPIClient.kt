/*
 * Builds the shared Retrofit client behind UploadAPI and AuthAPI once, the first time the object
 * is used. It uses Moshi with Kotlin reflection for JSON, RxJava2 call adapters, and an OkHttp
 * client whose connect, read and write timeouts are each 300 seconds.
 */
package com.brisaria.sdk.internal.upload.v2

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

object MAPAPIClient {

    val upload: UploadAPI
    val auth: AuthAPI

    init {
        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
        val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()
        // At level NONE the interceptor stays in the chain but logs nothing.
        logging.level = HttpLoggingInterceptor.Level.NONE
        val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build()

        val retrofit = Retrofit.Builder()
                .client(client)
                .baseUrl(System.getProperty("brisaria.server", "https://a.brisaria.com") + "/")
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()


        upload = retrofit.create(UploadAPI::class.java)
        auth = retrofit.create(AuthAPI::class.java)
    }
}

/*
 * Declares a Retrofit logout call: a JSON POST with the client id as a query, an Authorization
 * header and an access-key map as the body.
 */
package com.brisaria.sdk.internal.upload.v2

import io.reactivex.Single

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthAPI {


    @Headers("Content-Type:application/json")
    @POST("v3/me/logout")
    fun logOut(@Query("client_id") clientID: String, @Header("Authorization") auth: String, @Body accessKey: Map<String, String>): Single<Response<Int>>
}

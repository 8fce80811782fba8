/*
 * Retrofit calls for the session lifecycle: open a session, post each file to a URL the session
 * supplies, then close the session by its key.
 */
package com.brisaria.sdk.internal.upload.v2

import com.brisaria.sdk.internal.upload.v2.pojo.Session

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface UploadAPI {

    @POST("/v3/me/uploads")
    fun openSession(@Header("Authorization") auth: String, @Query("client_id") clientID: String, @Body uploadType: Map<String, String>): Observable<Session>

    @POST
    fun uploadFile(@Url url: String, @Body body: RequestBody): Observable<Response<Int>>

    @PUT("/v3/me/uploads/{session_key}/closed")
    fun closeSession(@Header("Authorization") auth: String, @Path("session_key") session_key: String, @Query("client_id") clientID: String): Observable<Response<Any>>

}

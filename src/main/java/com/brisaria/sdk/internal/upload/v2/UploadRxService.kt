/*
 * Thin wrapper over MAPAPIClient.upload that adds the stored client id. It prefixes each token
 * with "Bearer" for the Authorization header and sends the session type inline, the same text as
 * UploadType.type. The returned observables are not subscribed here; callers subscribe to them.
 */
package com.brisaria.sdk.internal.upload.v2

import com.brisaria.sdk.internal.upload.v2.pojo.Session

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.Response

class UploadRxService(
            private val client_id: String) {

    fun openSession(token: String): Observable<Session>{
        return MAPAPIClient.upload.openSession("Bearer  " + token,
                client_id,  mapOf("type" to "images/sequence"))
    }

    fun uploadFile(url: String, requestBody: RequestBody): Observable<Response<Int>>{
        return  MAPAPIClient.upload.uploadFile(url, requestBody)
    }

    fun closeSession(token: String, session_key: String):Observable<Response<Any>> {
        return MAPAPIClient.upload.closeSession("Bearer  " + token, session_key, client_id)
    }

}

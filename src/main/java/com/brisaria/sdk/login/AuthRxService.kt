/*
 * Logs a client out, sending the token as a bearer value and the client ID also as a client_id
 * entry.
 */
package com.brisaria.sdk.login

import com.brisaria.sdk.internal.upload.v2.MAPAPIClient

import io.reactivex.Single

import retrofit2.Response

class AuthRxService {
    fun logOut(clientID: String, token: String): Single<Response<Int>> {
        return MAPAPIClient.auth.logOut(clientID, "Bearer  $token", mapOf("client_id" to clientID))
    }
}

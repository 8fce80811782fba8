/*
 * Upload session data that Moshi parses from JSON and Room stores as part of a sequence row.
 */
package com.brisaria.sdk.internal.upload.v2.pojo

import androidx.room.Embedded
import com.squareup.moshi.Json

open class Session {
    @Json(name = "created_at")
    var createdAt: String? = null
    @Json(name = "signed_at")
    var signedAt: String? = null
    /**
     * The only non-null value, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    @Json(name = "key")
    lateinit var key: String
    @Json(name = "key_prefix")
    var keyPrefix: String? = null
    @Json(name = "type")
    var type: String? = null
    @Json(name = "status")
    var status: String? = null
    @Json(name = "url")
    var url: String? = null
    @Json(name = "fields")
    @Embedded
    var fields: Fields? = null

}

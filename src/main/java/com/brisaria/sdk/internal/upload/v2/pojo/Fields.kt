/*
 * Holds the form fields returned for a signed upload, such as the policy, signature, credential,
 * bucket and image metadata values, under the JSON names Moshi maps.
 */
package com.brisaria.sdk.internal.upload.v2.pojo

import com.squareup.moshi.Json

/**
 * Session embeds this class without a prefix, so these property names are also column names in the
 * SequenceSession table, and renaming one changes the database schema.
 */
class Fields {

        @Json(name = "acl")
        var acl: String? = null
        @Json(name = "Policy")
        var policy: String? = null
        @Json(name = "X-Amz-Algorithm")
        var xAmzAlgorithm: String? = null
        @Json(name = "X-Amz-Credential")
        var xAmzCredential: String? = null
        @Json(name = "X-Amz-Date")
        var xAmzDate: String? = null
        @Json(name = "X-Amz-Signature")
        var xAmzSignature: String? = null
        @Json(name = "X-Amz-Meta-Latitude")
        var xAmzMetaLatitude: String? = null
        @Json(name = "X-Amz-Meta-Longitude")
        var xAmzMetaLongitude: String? = null
        @Json(name = "X-Amz-Meta-Captured-At")
        var xAmzMetaCapturedAt: String? = null
        @Json(name = "X-Amz-Meta-Compass-Angle")
        var xAmzMetaCompassAngle: String? = null
        @Json(name = "bucket")
        var bucket: String? = null

    }

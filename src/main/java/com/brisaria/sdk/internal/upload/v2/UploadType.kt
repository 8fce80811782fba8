/*
 * Holds the session type string "images/sequence" as a shared constant.
 */
package com.brisaria.sdk.internal.upload.v2

object UploadType {

    val type: String = "images/sequence"
}

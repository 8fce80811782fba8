/*
 * Numeric image metadata, each value zero until assigned.
 */
package com.brisaria.sdk.internal.upload.v2.pojo

open class ImageFields {
    var xAmzMetaLatitude= 0.0
    var xAmzMetaLongitude= 0.0
    var xAmzMetaCompassAngle= 0.0
    var xAmzMetaCapturedAt= 0L
}

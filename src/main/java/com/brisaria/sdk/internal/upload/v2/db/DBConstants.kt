/*
 * Names the Room database file and the session table.
 */
package com.brisaria.sdk.internal.upload.v2.db

object DBConstants {
    const val DB_NAME = "Upload"
    const val SEQUENCE_SESSION = "SequenceSession"
}

/*
 * Stores one upload session per sequence in a Room table, keyed by the sequence UUID, with the
 * session's columns flattened into the same row.
 */
package com.brisaria.sdk.internal.upload.v2.db

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brisaria.sdk.internal.upload.v2.pojo.Session

@Entity(tableName = DBConstants.SEQUENCE_SESSION)
class SequenceSession(
        @ColumnInfo(name = "sequenceUUID") @PrimaryKey var sequenceUUID: String,
        @Embedded var session: Session
)

/*
 * Room access for stored sequence sessions, where every call returns a deferred RxJava result.
 */
package com.brisaria.sdk.internal.upload.v2.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface UploadDao {
    /**
     * Room's Single errors with EmptyResultSetException when no row has this UUID.
     */
    @Query("select * from ${DBConstants.SEQUENCE_SESSION} where sequenceUUID=:sequenceUDID")
    fun getSession(sequenceUDID: String): Single<SequenceSession>

    /**
     * Replaces any row with the same sequenceUUID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sequenceSession: SequenceSession): Completable


    @Delete
    fun deleteSession(sequenceSession: SequenceSession): Completable
}

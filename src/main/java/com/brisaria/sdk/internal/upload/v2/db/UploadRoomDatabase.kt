/*
 * Declares the Room database that holds the sequence-session table and hands out one shared
 * instance per process, built lazily from the first context passed in.
 */
package com.brisaria.sdk.internal.upload.v2.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ SequenceSession::class], version = 1)
abstract class UploadRoomDatabase : RoomDatabase(){
    companion object{
        @Volatile
        private var INSTANCE : UploadRoomDatabase? = null

        fun getDatabase(context: Context) : UploadRoomDatabase{
            // The fast path reads the volatile field without locking once the instance exists.
            INSTANCE?.let {
                return it
            } ?: run {
                synchronized(this@Companion) {
                    // Checked again under the lock so that two racing first callers build only one
                    // database.
                    INSTANCE?.let { return it }
                    INSTANCE = Room.databaseBuilder(
                            context,
                            UploadRoomDatabase::class.java,
                            DBConstants.DB_NAME
                    ).build()
                    return INSTANCE!!
                }
            }
        }

    }

    abstract fun UploadDao() : UploadDao
}

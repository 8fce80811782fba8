/*
 * Passes session lookup, store and delete calls straight to the given DAO and returns its RxJava
 * results unchanged, so nothing runs until the caller subscribes.
 */
package com.brisaria.sdk.internal.upload.v2.db

import io.reactivex.Completable
import io.reactivex.Single

open class UploadRepository(val uploadDao: UploadDao) {

    fun getSession(sequenceUUID : String): Single<SequenceSession> {
        return uploadDao.getSession(sequenceUUID)
    }

    fun storeSequenceSession(sequenceSession: SequenceSession):Completable{
        return uploadDao.insert(sequenceSession)
    }

    fun deleteSequenceSession(sequenceSession: SequenceSession):Completable{
        return  uploadDao.deleteSession(sequenceSession)
    }
}

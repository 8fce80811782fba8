/*
 * Room-style DAO that stores one row per sequence, holding its upload session and the session's
 * fields flattened into columns. COLUMNS drives both the insert SQL and the bind order, and
 * values() flattens an entity into that same order. getSession reads a row back by column name.
 * Each operation is deferred in an Rx Single or Completable, so it runs on subscription and on the
 * subscriber's thread. Writes run inside a transaction.
 */
package com.brisaria.sdk.internal.upload.v2.db;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brisaria.sdk.internal.upload.v2.pojo.Fields;
import com.brisaria.sdk.internal.upload.v2.pojo.Session;

import java.util.Collections;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The DAO on the SequenceSession table of UploadRoomDatabase_Impl: the sequence key, then the
 * session's and its fields' columns, embedded.
 */
public final class UploadDao_Impl implements UploadDao {

  /**
   * This order must match values() entry for entry: 19 columns, with the sequence key first.
   */
  private static final String[] COLUMNS = {"sequenceUUID", "createdAt", "key", "keyPrefix", "signedAt",
      "status", "type", "url", "acl", "bucket", "xAmzAlgorithm", "xAmzCredential", "xAmzDate", "policy",
      "xAmzSignature", "xAmzMetaLatitude", "xAmzMetaLongitude", "xAmzMetaCompassAngle", "xAmzMetaCapturedAt"};

  private final RoomDatabase __db;
  private final EntityInsertionAdapter<SequenceSession> __insertionAdapterOfSequenceSession;
  private final EntityDeletionOrUpdateAdapter<SequenceSession> __deletionAdapterOfSequenceSession;

  public UploadDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSequenceSession = new EntityInsertionAdapter<SequenceSession>(__db) {
      @Override
      public String createQuery() {
        // Yields INSERT OR REPLACE with 19 placeholders; a row that conflicts on a unique key is
        // replaced instead of failing.
        return "INSERT OR REPLACE INTO `SequenceSession` (`" + String.join("`,`", COLUMNS) + "`) VALUES ("
            + String.join(",", Collections.nCopies(COLUMNS.length, "?")) + ")";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SequenceSession value) {
        String[] values = values(value);
        // SQLite parameters are 1-based, hence i + 1. bindString is never given null; a null value
        // is bound as SQL NULL instead.
        for (int i = 0; i < values.length; i++) {
          if (values[i] == null) {
            stmt.bindNull(i + 1);
          } else {
            stmt.bindString(i + 1, values[i]);
          }
        }
      }
    };
    this.__deletionAdapterOfSequenceSession = new EntityDeletionOrUpdateAdapter<SequenceSession>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `SequenceSession` WHERE `sequenceUUID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SequenceSession value) {
        // Deletion matches on the sequence UUID alone; the other columns play no part.
        stmt.bindString(1, value.getSequenceUUID());
      }
    };
  }

  /** The entity's column values, in COLUMNS order. */
  private static String[] values(SequenceSession value) {
    Session s = value.getSession();
    // A session without fields still binds, with its field columns taking a fresh Fields' values.
    Fields f = s.getFields() != null ? s.getFields() : new Fields();
    return new String[] {value.getSequenceUUID(), s.getCreatedAt(), s.getKey(), s.getKeyPrefix(),
        s.getSignedAt(), s.getStatus(), s.getType(), s.getUrl(), f.getAcl(), f.getBucket(),
        f.getXAmzAlgorithm(), f.getXAmzCredential(), f.getXAmzDate(), f.getPolicy(), f.getXAmzSignature(),
        f.getXAmzMetaLatitude(), f.getXAmzMetaLongitude(), f.getXAmzMetaCompassAngle(), f.getXAmzMetaCapturedAt()};
  }

  @Override
  public Single<SequenceSession> getSession(final String sequenceUDID) {
    // select * is read back by column name, so the table's column order does not matter here.
    final String _sql = "select * from SequenceSession where sequenceUUID=?";
    // The query runs again on each subscription, not when getSession is called.
    return Single.fromCallable(() -> {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindString(1, sequenceUDID);
      final Cursor c = DBUtil.query(__db, _statement, false);
      try {
        // With no matching row the Single fails with EmptyResultSetException rather than emitting
        // null; only the first row is read.
        if (!c.moveToFirst()) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        Session s = new Session();
        Fields f = new Fields();
        s.setCreatedAt(get(c, "createdAt"));
        s.setKey(get(c, "key"));
        s.setKeyPrefix(get(c, "keyPrefix"));
        s.setSignedAt(get(c, "signedAt"));
        s.setStatus(get(c, "status"));
        s.setType(get(c, "type"));
        s.setUrl(get(c, "url"));
        f.setAcl(get(c, "acl"));
        f.setBucket(get(c, "bucket"));
        f.setXAmzAlgorithm(get(c, "xAmzAlgorithm"));
        f.setXAmzCredential(get(c, "xAmzCredential"));
        f.setXAmzDate(get(c, "xAmzDate"));
        f.setPolicy(get(c, "policy"));
        f.setXAmzSignature(get(c, "xAmzSignature"));
        f.setXAmzMetaLatitude(get(c, "xAmzMetaLatitude"));
        f.setXAmzMetaLongitude(get(c, "xAmzMetaLongitude"));
        f.setXAmzMetaCompassAngle(get(c, "xAmzMetaCompassAngle"));
        f.setXAmzMetaCapturedAt(get(c, "xAmzMetaCapturedAt"));
        s.setFields(f);
        return new SequenceSession(get(c, "sequenceUUID"), s);
      } finally {
        // The cursor is closed and the statement released even when reading throws.
        c.close();
        _statement.release();
      }
    });
  }

  private static String get(Cursor c, String column) {
    int index = c.getColumnIndexOrThrow(column);
    // The isNull check keeps SQL NULL as Java null.
    return c.isNull(index) ? null : c.getString(index);
  }

  @Override
  public Completable insert(final SequenceSession sequenceSession) {
    return Completable.fromCallable(() -> {
      // setTransactionSuccessful is reached only if the insert returns. If it throws,
      // endTransaction rolls the insert back and the Completable fails.
      __db.beginTransaction();
      try {
        __insertionAdapterOfSequenceSession.insert(sequenceSession);
        __db.setTransactionSuccessful();
        return null;
      } finally {
        __db.endTransaction();
      }
    });
  }

  @Override
  public Completable deleteSession(final SequenceSession sequenceSession) {
    return Completable.fromCallable(() -> {
      __db.beginTransaction();
      try {
        // If no row has that UUID, nothing is deleted and the Completable still completes.
        __deletionAdapterOfSequenceSession.handle(sequenceSession);
        __db.setTransactionSuccessful();
        return null;
      } finally {
        __db.endTransaction();
      }
    });
  }
}

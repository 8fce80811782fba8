/*
 * Supplies the Room database for a single SequenceSession table of upload session rows, each keyed
 * by sequenceUUID, with the signed upload fields stored as nullable text. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops, validates and opens the schema, and hands it to the
 * configured SQLite helper factory. The database handle captured in onOpen is shared with the
 * invalidation tracker and with the lazily built UploadDao. clearAllTables empties the table
 * inside a transaction, then checkpoints and vacuums the file.
 */
package com.brisaria.sdk.internal.upload.v2.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UploadRoomDatabase_Impl extends UploadRoomDatabase {
  /**
   * Built on the first UploadDao call and reused afterwards; volatile so the unlocked first read
   * in UploadDao sees an instance fully published by another thread.
   */
  private volatile UploadDao _uploadDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 is the schema version; RoomOpenHelper checks the two hash strings passed
    // after the delegate against the identity hash stored in room_master_table to decide whether
    // the file matches this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only sequenceUUID and key are NOT NULL; every other column accepts null, which
        // onValidateSchema mirrors with notNull false.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SequenceSession` (`sequenceUUID` TEXT NOT NULL, `createdAt` TEXT, `key` TEXT NOT NULL, `keyPrefix` TEXT, `signedAt` TEXT, `status` TEXT, `type` TEXT, `url` TEXT, `acl` TEXT, `bucket` TEXT, `xAmzAlgorithm` TEXT, `xAmzCredential` TEXT, `xAmzDate` TEXT, `policy` TEXT, `xAmzSignature` TEXT, `xAmzMetaLatitude` TEXT, `xAmzMetaLongitude` TEXT, `xAmzMetaCompassAngle` TEXT, `xAmzMetaCapturedAt` TEXT, PRIMARY KEY(`sequenceUUID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id makes INSERT OR REPLACE overwrite the single master row instead of adding
        // another when the tables are recreated.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7b873e2bf4f54bcbaad152419b62991b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used on destructive migration; after the drop, each registered callback gets
        // onDestructiveMigration, and mCallbacks may be null when none were added.
        _db.execSQL("DROP TABLE IF EXISTS `SequenceSession`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the tracker is initialised and callbacks run, so both
        // see a usable mDatabase.
        mDatabase = _db;
        // Sets up change tracking for the tables listed in createInvalidationTracker, here only
        // SequenceSession.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before migrations run; this schema declares no FTS tables of
        // its own.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected table description and compares it with what TableInfo.read finds in
        // the file; a difference in columns, types, nullability, primary key position, foreign
        // keys or indices fails validation.
        final HashMap<String, TableInfo.Column> _columnsSequenceSession = new HashMap<String, TableInfo.Column>(19);
        // Arguments are name, affinity, notNull, primary-key position (1 for the sole key column,
        // 0 for the rest), default value null and created-from 1.
        _columnsSequenceSession.put("sequenceUUID", new TableInfo.Column("sequenceUUID", "TEXT", true, 1, null, 1));
        _columnsSequenceSession.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, 1));
        // key is NOT NULL but not part of the primary key, so its position is 0.
        _columnsSequenceSession.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsSequenceSession.put("keyPrefix", new TableInfo.Column("keyPrefix", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("signedAt", new TableInfo.Column("signedAt", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("acl", new TableInfo.Column("acl", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("bucket", new TableInfo.Column("bucket", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzAlgorithm", new TableInfo.Column("xAmzAlgorithm", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzCredential", new TableInfo.Column("xAmzCredential", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzDate", new TableInfo.Column("xAmzDate", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("policy", new TableInfo.Column("policy", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzSignature", new TableInfo.Column("xAmzSignature", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzMetaLatitude", new TableInfo.Column("xAmzMetaLatitude", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzMetaLongitude", new TableInfo.Column("xAmzMetaLongitude", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzMetaCompassAngle", new TableInfo.Column("xAmzMetaCompassAngle", "TEXT", false, 0, null, 1));
        _columnsSequenceSession.put("xAmzMetaCapturedAt", new TableInfo.Column("xAmzMetaCapturedAt", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSequenceSession = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSequenceSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSequenceSession = new TableInfo("SequenceSession", _columnsSequenceSession, _foreignKeysSequenceSession, _indicesSequenceSession);
        final TableInfo _existingSequenceSession = TableInfo.read(_db, "SequenceSession");
        // On mismatch the result carries both descriptions, so a schema change without a matching
        // migration shows exactly which column differs.
        if (! _infoSequenceSession.equals(_existingSequenceSession)) {
          return new RoomOpenHelper.ValidationResult(false, "SequenceSession(com.brisaria.sdk.internal.upload.v2.db.SequenceSession).\n"
                  + " Expected:\n" + _infoSequenceSession + "\n"
                  + " Found:\n" + _existingSequenceSession);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7b873e2bf4f54bcbaad152419b62991b", "9cbc4041d4cb3e06ce641f0d9524f181");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration chooses the SQLite implementation; the helper opens the
    // file named configuration.name with the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty and SequenceSession is the only
    // observed table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "SequenceSession");
  }

  @Override
  public void clearAllTables() {
    // Deleting rows is blocking I/O, so the call is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Going through the RoomDatabase transaction methods rather than _db lets the invalidation
      // tracker sync and then notice the delete when the transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `SequenceSession`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes logged pages back to the main file; the cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open, such as when clearAllTables is called within one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UploadDao UploadDao() {
    // Double-checked lazy init: the fast path reads the volatile field without locking, and the
    // second null check under the lock stops two threads from each creating an UploadDao_Impl.
    if (_uploadDao != null) {
      return _uploadDao;
    } else {
      synchronized(this) {
        if(_uploadDao == null) {
          _uploadDao = new UploadDao_Impl(this);
        }
        return _uploadDao;
      }
    }
  }
}

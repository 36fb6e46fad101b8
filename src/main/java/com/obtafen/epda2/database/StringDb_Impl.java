/*
 * Supplies the concrete Room database for the strings table. It creates and validates that table,
 * and it wires the open helper that runs the create, drop, open and migration hooks.
 * createOpenHelper wraps the schema delegate and the two identity hashes in a RoomOpenHelper and
 * passes it to the configured SQLite helper factory. On open, the database handle is stored and
 * the invalidation tracker, which watches only strings, is started before the registered callbacks
 * run. stringDao builds its DAO lazily and only once.
 */
package com.obtafen.epda2.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class StringDb_Impl
  extends StringDb
{
  /**
   * Volatile, so the unlocked null check in stringDao sees a fully constructed DAO that another
   * thread created.
   */
  private volatile StringDao _stringDao;
  
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration)
  {
    // The delegate is built with schema version 1; each hook below receives the raw
    // SupportSQLiteDatabase.
    RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1)
    {
      @Override
      public void createAllTables(SupportSQLiteDatabase db)
      {
        // Key is both NOT NULL and the primary key, so each key holds at most one value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `strings` (`Key` TEXT NOT NULL, `Value` TEXT NOT NULL, PRIMARY KEY(`Key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to RoomOpenHelper at the end of createOpenHelper. Both literals change
        // together.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9894e2e3c95d84c9d6bd1e052661302b')");
      }
      
      @Override
      public void dropAllTables(SupportSQLiteDatabase db)
      {
        // The table is dropped before any callback hears of the destructive migration.
        db.execSQL("DROP TABLE IF EXISTS `strings`");
        // Guards against a null callback list; size is read once, so the loop walks the list as it
        // stood on entry.
        if (StringDb_Impl.this.mCallbacks != null)
        {
          int i = 0;
          int size = StringDb_Impl.this.mCallbacks.size();
          while (i < size)
          {
            ((RoomDatabase.Callback)StringDb_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
            i += 1;
          }
        }
      }
      
      @Override
      protected void onCreate(SupportSQLiteDatabase db)
      {
        // Each registered callback's onCreate runs in list order, with the same null guard.
        if (StringDb_Impl.this.mCallbacks != null)
        {
          int i = 0;
          int size = StringDb_Impl.this.mCallbacks.size();
          while (i < size)
          {
            ((RoomDatabase.Callback)StringDb_Impl.this.mCallbacks.get(i)).onCreate(db);
            i += 1;
          }
        }
      }
      
      @Override
      public void onOpen(SupportSQLiteDatabase db)
      {
        // mDatabase is set before the tracker and the callbacks, so they see the opened database.
        StringDb_Impl.this.mDatabase = db;
        StringDb_Impl.this.internalInitInvalidationTracker(db);
        if (StringDb_Impl.this.mCallbacks != null)
        {
          int i = 0;
          int size = StringDb_Impl.this.mCallbacks.size();
          while (i < size)
          {
            ((RoomDatabase.Callback)StringDb_Impl.this.mCallbacks.get(i)).onOpen(db);
            i += 1;
          }
        }
      }
      
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {}
      
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db)
      {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }
      
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db)
      {
        // The expected shape is two NOT NULL TEXT columns, with Key at primary-key position 1 and
        // Value at 0 (not in the key), and no foreign keys or indices.
        HashMap<String, androidx.room.util.TableInfo.Column> columns = new HashMap<>(2);
        columns.put("Key", new androidx.room.util.TableInfo.Column("Key", "TEXT", true, 1, null, 1));
        columns.put("Value", new androidx.room.util.TableInfo.Column("Value", "TEXT", true, 0, null, 1));
        HashSet<androidx.room.util.TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        HashSet<androidx.room.util.TableInfo.Index> indices = new HashSet<>(0);
        androidx.room.util.TableInfo expected = new androidx.room.util.TableInfo("strings", columns, foreignKeys, indices);
        androidx.room.util.TableInfo existing = androidx.room.util.TableInfo.read(db, "strings");
        // Any difference, such as a nullable Value or an extra column, fails validation; the
        // message prints both table shapes.
        if (!expected.equals(existing)) {
          return new RoomOpenHelper.ValidationResult(false, "strings(com.obtafen.epda2.database.StringsEntry).\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9894e2e3c95d84c9d6bd1e052661302b", "382f8a1f984d595a65f1c04b3165215f");
    SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    builder.name(configuration.name);
    builder.callback(openHelperCallback);
    // Only the context, the name and the callback are carried from the Room configuration into the
    // SQLite helper configuration.
    return configuration.sqliteOpenHelperFactory.create(builder.build());
  }
  
  @Override
  protected InvalidationTracker createInvalidationTracker()
  {
    HashMap<String, String> shadowTables = new HashMap<>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<>(0);
    // There are no shadow or view tables, and strings is the only table whose writes notify
    // observers.
    return new InvalidationTracker(this, shadowTables, viewTables, new String[] { "strings" });
  }

  @Override
  public void clearAllTables()
  {
    super.assertNotMainThread();
    SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE commits only if execSQL returns normally; otherwise endTransaction rolls it
      // back.
      super.beginTransaction();
      db.execSQL("DELETE FROM `strings`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public StringDao stringDao()
  {
    // This fast path takes no lock once the DAO exists; the second check under the lock stops two
    // threads from each building a DAO.
    if (_stringDao != null) {
      return _stringDao;
    }
    synchronized (this)
    {
      if (_stringDao == null) {
        _stringDao = new StringDaoImpl(this);
      }
      return _stringDao;
    }
  }
}

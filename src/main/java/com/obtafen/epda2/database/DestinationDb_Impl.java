/*
 * Supplies the concrete Room database for destinations. It creates and validates the single
 * destinations table, and it wires the open helper that runs the create, drop, open and migration
 * hooks. createOpenHelper wraps the schema delegate and the two identity hashes in a
 * RoomOpenHelper and passes it to the configured SQLite helper factory. On open, the database
 * handle is stored and the invalidation tracker is started before the registered callbacks run;
 * the tracker watches only destinations. destinationDao builds its DAO lazily and only once.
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
public final class DestinationDb_Impl
  extends DestinationDb
{
  /**
   * Volatile, so the unlocked null check in destinationDao sees a fully constructed DAO that
   * another thread created.
   */
  private volatile DestinationDao _destinationDao;
  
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
        // Id is both NOT NULL and the primary key, so two rows can never share an Id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `destinations` (`Id` TEXT NOT NULL, `Description` TEXT NOT NULL, PRIMARY KEY(`Id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to RoomOpenHelper at the end of createOpenHelper.
        // Both literals are identical and must change together.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a1aeb7cd2e744dec0d7006816582389')");
      }
      
      @Override
      public void dropAllTables(SupportSQLiteDatabase db)
      {
        // The table is dropped first. Then every callback hears of the destructive migration, in
        // list order.
        db.execSQL("DROP TABLE IF EXISTS `destinations`");
        // Guards against a null callback list; size is read once, so the loop walks the list as it
        // stood on entry.
        if (DestinationDb_Impl.this.mCallbacks != null)
        {
          int i = 0;
          int size = DestinationDb_Impl.this.mCallbacks.size();
          while (i < size)
          {
            ((RoomDatabase.Callback)DestinationDb_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
            i += 1;
          }
        }
      }
      
      @Override
      protected void onCreate(SupportSQLiteDatabase db)
      {
        // Each registered callback's onCreate runs in list order, with the same null guard.
        if (DestinationDb_Impl.this.mCallbacks != null)
        {
          int i = 0;
          int size = DestinationDb_Impl.this.mCallbacks.size();
          while (i < size)
          {
            ((RoomDatabase.Callback)DestinationDb_Impl.this.mCallbacks.get(i)).onCreate(db);
            i += 1;
          }
        }
      }
      
      @Override
      public void onOpen(SupportSQLiteDatabase db)
      {
        // mDatabase is set before the tracker and the callbacks run, so they already see the opened
        // database.
        DestinationDb_Impl.this.mDatabase = db;
        DestinationDb_Impl.this.internalInitInvalidationTracker(db);
        if (DestinationDb_Impl.this.mCallbacks != null)
        {
          int i = 0;
          int size = DestinationDb_Impl.this.mCallbacks.size();
          while (i < size)
          {
            ((RoomDatabase.Callback)DestinationDb_Impl.this.mCallbacks.get(i)).onOpen(db);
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
        // The expected shape is two NOT NULL TEXT columns, with Id at primary-key position 1 and
        // Description at 0 (not in the key), and no foreign keys or indices.
        HashMap<String, androidx.room.util.TableInfo.Column> columns = new HashMap<>(2);
        columns.put("Id", new androidx.room.util.TableInfo.Column("Id", "TEXT", true, 1, null, 1));
        columns.put("Description", new androidx.room.util.TableInfo.Column("Description", "TEXT", true, 0, null, 1));
        HashSet<androidx.room.util.TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
        HashSet<androidx.room.util.TableInfo.Index> indices = new HashSet<>(0);
        androidx.room.util.TableInfo expected = new androidx.room.util.TableInfo("destinations", columns, foreignKeys, indices);
        androidx.room.util.TableInfo existing = androidx.room.util.TableInfo.read(db, "destinations");
        // Any difference, such as a nullable Description or an extra column, fails validation; the
        // message prints both table shapes.
        if (!expected.equals(existing)) {
          return new RoomOpenHelper.ValidationResult(false, "destinations(com.obtafen.epda2.database.DestinationEntry).\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2a1aeb7cd2e744dec0d7006816582389", "bcdc1b5e56a7a226fd1773479f85cf16");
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
    // There are no shadow or view tables, and destinations is the only table whose writes notify
    // observers.
    return new InvalidationTracker(this, shadowTables, viewTables, new String[] { "destinations" });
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
      db.execSQL("DELETE FROM `destinations`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public DestinationDao destinationDao()
  {
    // This fast path takes no lock once the DAO exists; the second check under the lock stops two
    // threads from each building a DAO.
    if (_destinationDao != null) {
      return _destinationDao;
    }
    synchronized (this)
    {
      if (_destinationDao == null) {
        _destinationDao = new DestinationDaoImpl(this);
      }
      return _destinationDao;
    }
  }
}

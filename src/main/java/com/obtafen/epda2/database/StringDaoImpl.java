/*
 * Implements a string key-value store over Room's strings table, using handwritten SQL. put runs a
 * shared INSERT OR REPLACE statement in its own transaction. getByKey runs a one-off query and
 * returns the matching row or null. observe gives Room's invalidation tracker a callable that
 * rereads the value when the strings table changes. getByKey releases its query object after one
 * use, while observe releases its query object only on finalize.
 */
package com.obtafen.epda2.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class StringDaoImpl
  implements StringDao
{
  /**
   * Shared with the anonymous classes below; every transaction and query of this DAO goes through
   * it.
   */
  private final RoomDatabase __db;
  /**
   * The one statement this DAO keeps; put borrows it with acquire and returns it with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfPut;
  
  public StringDaoImpl(RoomDatabase database)
  {
    this.__db = database;
    new androidx.room.EntityInsertionAdapter<StringsEntry>(database)
    {
      @Override
      public String createQuery()
      {
        return "INSERT OR ABORT INTO `strings` (`Key`,`Value`) VALUES (?,?)";
      }
      
      @Override
      public void bind(SupportSQLiteStatement statement, StringsEntry entry)
      {
        if (entry.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entry.getKey());
        }
        if (entry.getValue() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entry.getValue());
        }
      }
    };
    new androidx.room.EntityDeletionOrUpdateAdapter<StringsEntry>(database)
    {
      @Override
      public String createQuery()
      {
        return "UPDATE OR ABORT `strings` SET `Key` = ?,`Value` = ? WHERE `Key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StringsEntry entry)
      {
        statement.bindString(1, entry.getKey());
        statement.bindString(2, entry.getValue());
        statement.bindString(3, entry.getKey());
      }
    };
    new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        return "DELETE FROM strings";
      }
    };
    this.__preparedStmtOfPut = new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        // Acts as an upsert by primary key: put("a","1") followed by put("a","2") leaves the
        // single row ("a","2").
        return "INSERT OR REPLACE INTO strings VALUES(?, ?)";
      }
    };
    new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        return "DELETE FROM strings WHERE Key = ?";
      }
    };
  }

  @Override
  public StringsEntry getByKey(String key)
  {
    // Takes one bind argument; the finally block below releases the query object after this single
    // use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from strings WHERE Key = ?", 1);
    // A null key binds NULL, and in SQL Key = NULL matches no row, so the method then returns
    // null.
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    this.__db.assertNotSuspendingTransaction();
    StringsEntry result = null;
    Cursor _cursor = androidx.room.util.DBUtil.query(this.__db, _statement, false, null);
    try
    {
      int _cursorIndexOfKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Key");
      int _cursorIndexOfValue = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Value");
      // Key is the primary key, so at most one row matches; an empty cursor leaves result null.
      if (_cursor.moveToFirst())
      {
        String _tmpKey = _cursor.getString(_cursorIndexOfKey);
        String _tmpValue = _cursor.getString(_cursorIndexOfValue);
        result = new StringsEntry(_tmpKey, _tmpValue);
      }
    }
    finally
    {
      // The cursor is closed before the statement is released, on error as well.
      _cursor.close();
      _statement.release();
    }
    return result;
  }
  
  @Override
  public void put(String key, String value)
  {
    // Fails fast if called inside a suspending transaction, before the statement is borrowed.
    this.__db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.__preparedStmtOfPut.acquire();
    // Parameters are bound before the transaction starts, and only executeInsert runs inside it.
    if (key == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, key);
    }
    // Value is NOT NULL with no default, so for a null value SQLite's REPLACE falls back to abort
    // and executeInsert throws.
    if (value == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, value);
    }
    this.__db.beginTransaction();
    try
    {
      _stmt.executeInsert();
      // setTransactionSuccessful is reached only if executeInsert returns normally. The statement
      // is returned to __preparedStmtOfPut either way.
      this.__db.setTransactionSuccessful();
      return;
    }
    finally
    {
      this.__db.endTransaction();
      this.__preparedStmtOfPut.release(_stmt);
    }
  }
  
  @Override
  public LiveData<String> observe(String key)
  {
    // Key is the primary key, so LIMIT 1 and the single selected column mean each run reads at
    // most one cell.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT \"Value\" from strings WHERE Key = ? LIMIT 1", 1);
    if (key == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, key);
    }
    // The tracker reruns call after any write to strings while the LiveData has observers,
    // including writes to other keys.
    return this.__db.getInvalidationTracker().createLiveData(new String[] { "strings" }, false, new Callable<String>()
    {
      @Override
      protected void finalize()
      {
        // The query object serves every run of call and is released only on finalize.
        _statement.release();
      }
      
      @Override
      public String call()
      {
        String _result = null;
        Cursor _cursor = androidx.room.util.DBUtil.query(StringDaoImpl.this.__db, _statement, false, null);
        try
        {
          // Column 0 is Value, the only selected column; a missing key makes the LiveData emit
          // null.
          return _cursor.moveToFirst() ? _cursor.getString(0) : _result;
        }
        finally
        {
          _cursor.close();
        }
      }
    });
  }
}

/*
 * Implements the destination DAO over a Room database, using handwritten SQL against the
 * destinations table. insert passes the whole list through one insertion adapter inside a single
 * transaction. clear runs one shared DELETE statement in its own transaction. getDestinations
 * gives Room's invalidation tracker a callable that reruns the sorted SELECT when the destinations
 * table changes. Both write methods call assertNotSuspendingTransaction before they touch the
 * database.
 */
package com.obtafen.epda2.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DestinationDaoImpl
  implements DestinationDao
{
  /**
   * Shared with the anonymous classes below; every transaction and query of this DAO goes through
   * it.
   */
  private final RoomDatabase __db;
  /**
   * Turns each DestinationEntry into one execution of the INSERT OR ABORT statement that its
   * createQuery returns.
   */
  private final androidx.room.EntityInsertionAdapter<DestinationEntry> __insertionAdapterOfDestinationEntry;
  /**
   * Reusable DELETE borrowed by clear; each acquire must be paired with a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;
  
  public DestinationDaoImpl(RoomDatabase database)
  {
    this.__db = database;
    this.__insertionAdapterOfDestinationEntry = new androidx.room.EntityInsertionAdapter<DestinationEntry>(database)
    {
      @Override
      public String createQuery()
      {
        // OR ABORT makes a row whose Id already exists fail the statement rather than overwrite
        // the stored row.
        return "INSERT OR ABORT INTO `destinations` (`Id`,`Description`) VALUES (?,?)";
      }
      
      @Override
      public void bind(SupportSQLiteStatement statement, DestinationEntry entry)
      {
        // Parameter 1 is Id and 2 is Description, in the column order of createQuery; a null field
        // is bound as SQL NULL, which the NOT NULL columns reject.
        if (entry.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entry.getId());
        }
        if (entry.getDescription() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entry.getDescription());
        }
      }
    };
    new androidx.room.EntityDeletionOrUpdateAdapter<DestinationEntry>(database)
    {
      @Override
      public String createQuery()
      {
        return "UPDATE OR ABORT `destinations` SET `Id` = ?,`Description` = ? WHERE `Id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, DestinationEntry entry)
      {
        statement.bindString(1, entry.getId());
        statement.bindString(2, entry.getDescription());
        statement.bindString(3, entry.getId());
      }
    };
    // Has no WHERE clause, so clear empties the table but keeps its schema.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        return "DELETE FROM destinations";
      }
    };
    new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        return "INSERT OR REPLACE INTO destinations VALUES(?, ?)";
      }
    };
    new SharedSQLiteStatement(database)
    {
      @Override
      public String createQuery()
      {
        return "DELETE FROM destinations WHERE Id = ?";
      }
    };
  }

  @Override
  public void clear()
  {
    // Fails fast if called inside a suspending transaction, before any statement is borrowed.
    this.__db.assertNotSuspendingTransaction();
    SupportSQLiteStatement statement = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try
    {
      // setTransactionSuccessful is reached only if executeUpdateDelete returns normally. A throw goes straight to the finally block.
      statement.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return;
    }
    finally
    {
      // endTransaction always runs, and the statement goes back to __preparedStmtOfClear even when
      // executeUpdateDelete throws.
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(statement);
    }
  }
  
  @Override
  public LiveData<List<DestinationEntry>> getDestinations()
  {
    // Takes no bind arguments. Id is TEXT, so DESC orders by string: "9" comes before "10" because
    // '9' is greater than '1'.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM destinations ORDER BY Id DESC", 0);
    // false means call is not wrapped in a transaction; the tracker reruns call after writes to
    // destinations while the LiveData has observers.
    return this.__db.getInvalidationTracker().createLiveData(new String[] { "destinations" }, false, new Callable<List<DestinationEntry>>()
    {
      @Override
      protected void finalize()
      {
        // The query object is reused for every run of call and is released only when the
        // callable is finalized.
        _statement.release();
      }
      
      @Override
      public List<DestinationEntry> call()
      {
        Cursor cur = androidx.room.util.DBUtil.query(DestinationDaoImpl.this.__db, _statement, false, null);
        try
        {
          // Columns are found by name, so the column order of SELECT * does not matter; a missing
          // column throws.
          int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cur, "Id");
          int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cur, "Description");
          // Sized to the row count; an empty table yields an empty list, never null.
          List<DestinationEntry> result = new ArrayList<>(cur.getCount());
          while (cur.moveToNext())
          {
            String _tmpId = cur.getString(_cursorIndexOfId);
            String _tmpDescription = cur.getString(_cursorIndexOfDescription);
            // Both columns are NOT NULL, so these strings satisfy the non-null checks in the
            // DestinationEntry constructor.
            result.add(new DestinationEntry(_tmpId, _tmpDescription));
          }
          return result;
        }
        finally
        {
          cur.close();
        }
      }
    });
  }
  
  @Override
  public void insert(List<DestinationEntry> destinations)
  {
    this.__db.assertNotSuspendingTransaction();
    // Example: inserting [A, B, A] fails on the second A, and because no success is marked, A and
    // B are rolled back as well. An empty list commits a transaction that changes nothing.
    this.__db.beginTransaction();
    try
    {
      // setTransactionSuccessful runs only after insert has taken every entry. A failure on any entry skips it.
      this.__insertionAdapterOfDestinationEntry.insert(destinations);
      this.__db.setTransactionSuccessful();
      return;
    }
    finally
    {
      // Commits if success was marked above, otherwise rolls back every row this call inserted.
      this.__db.endTransaction();
    }
  }
}

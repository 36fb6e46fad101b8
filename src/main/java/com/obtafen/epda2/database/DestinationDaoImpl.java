package com.obtafen.epda2.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.j_2;
import androidx.room.m_2;
import androidx.room.q;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DestinationDaoImpl
  implements DestinationDao
{
  private final j_2 __db;
  private final androidx.room.c<DestinationEntry> __insertionAdapterOfDestinationEntry;
  private final q __preparedStmtOfClear;
  
  public DestinationDaoImpl(j_2 database)
  {
    this.__db = database;
    this.__insertionAdapterOfDestinationEntry = new androidx.room.c<DestinationEntry>(database)
    {
      @Override
      public String d()
      {
        // OR ABORT means an existing Id makes the insert fail instead of replacing the row.
        return "INSERT OR ABORT INTO `destinations` (`Id`,`Description`) VALUES (?,?)";
      }
      
      @Override
      public void g(d.o.a.f_2 statement, DestinationEntry entry)
      {
        // Null fields are bound as NULL, which the NOT NULL columns then reject.
        if (entry.getId() == null) {
          statement.K(1);
        } else {
          statement.u(1, entry.getId());
        }
        if (entry.getDescription() == null) {
          statement.K(2);
        } else {
          statement.u(2, entry.getDescription());
        }
      }
    };
    new androidx.room.b<DestinationEntry>(database)
    {
      @Override
      public String d()
      {
        return "UPDATE OR ABORT `destinations` SET `Id` = ?,`Description` = ? WHERE `Id` = ?";
      }
    };
    this.__preparedStmtOfClear = new q(database)
    {
      @Override
      public String d()
      {
        return "DELETE FROM destinations";
      }
    };
    new q(database)
    {
      @Override
      public String d()
      {
        return "INSERT OR REPLACE INTO destinations VALUES(?, ?)";
      }
    };
    new q(database)
    {
      @Override
      public String d()
      {
        return "DELETE FROM destinations WHERE Id = ?";
      }
    };
  }

  @Override
  public void clear()
  {
    this.__db.b();
    d.o.a.f_2 statement = this.__preparedStmtOfClear.a();
    this.__db.c();
    try
    {
      // t is reached only if B returns normally. A throw goes straight to the finally block.
      statement.B();
      this.__db.t();
      return;
    }
    finally
    {
      // g always runs, and the statement goes back to __preparedStmtOfClear even when B throws.
      this.__db.g();
      this.__preparedStmtOfClear.f(statement);
    }
  }
  
  @Override
  public LiveData<List<DestinationEntry>> getDestinations()
  {
    // Id is TEXT, so ordering is by string, not number. "9", "2", "10" is descending order.
    final m_2 _statement = m_2.d("SELECT * FROM destinations ORDER BY Id DESC", 0);
    return this.__db.i().d(new String[] { "destinations" }, false, new Callable<List<DestinationEntry>>()
    {
      @Override
      protected void finalize()
      {
        // The query object is reused for every run of call and is passed to r only when the
        // callable is finalized.
        _statement.r();
      }
      
      @Override
      public List<DestinationEntry> call()
      {
        Cursor cur = androidx.room.t.c.b(DestinationDaoImpl.this.__db, _statement, false, null);
        try
        {
          int _cursorIndexOfId = androidx.room.t.b.b(cur, "Id");
          int _cursorIndexOfDescription = androidx.room.t.b.b(cur, "Description");
          // An empty table yields an empty list, never null.
          List<DestinationEntry> result = new ArrayList<>(cur.getCount());
          while (cur.moveToNext())
          {
            String _tmpId = cur.getString(_cursorIndexOfId);
            String _tmpDescription = cur.getString(_cursorIndexOfDescription);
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
    this.__db.b();
    this.__db.c();
    try
    {
      // t runs only after h has taken every entry. A failure on any entry skips it.
      this.__insertionAdapterOfDestinationEntry.h(destinations);
      this.__db.t();
      return;
    }
    finally
    {
      this.__db.g();
    }
  }
}

package com.obtafen.epda2.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.j_2;
import androidx.room.m_2;
import androidx.room.q;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class StringDaoImpl
  implements StringDao
{
  private final j_2 __db;
  private final q __preparedStmtOfPut;
  
  public StringDaoImpl(j_2 database)
  {
    this.__db = database;
    new androidx.room.c<StringsEntry>(database)
    {
      @Override
      public String d()
      {
        return "INSERT OR ABORT INTO `strings` (`Key`,`Value`) VALUES (?,?)";
      }
      
      @Override
      public void g(d.o.a.f_2 statement, StringsEntry entry)
      {
        if (entry.getKey() == null) {
          statement.K(1);
        } else {
          statement.u(1, entry.getKey());
        }
        if (entry.getValue() == null) {
          statement.K(2);
        } else {
          statement.u(2, entry.getValue());
        }
      }
    };
    new androidx.room.b<StringsEntry>(database)
    {
      @Override
      public String d()
      {
        return "UPDATE OR ABORT `strings` SET `Key` = ?,`Value` = ? WHERE `Key` = ?";
      }
    };
    new q(database)
    {
      @Override
      public String d()
      {
        return "DELETE FROM strings";
      }
    };
    this.__preparedStmtOfPut = new q(database)
    {
      @Override
      public String d()
      {
        // OR REPLACE makes put an upsert: an existing Key's row is replaced rather than failing.
        return "INSERT OR REPLACE INTO strings VALUES(?, ?)";
      }
    };
    new q(database)
    {
      @Override
      public String d()
      {
        return "DELETE FROM strings WHERE Key = ?";
      }
    };
  }

  @Override
  public StringsEntry getByKey(String key)
  {
    final m_2 _statement = m_2.d("SELECT * from strings WHERE Key = ?", 1);
    // A null key binds NULL, and Key = NULL is never true in SQL, so no row matches and null is
    // returned.
    if (key == null) {
      _statement.K(1);
    } else {
      _statement.u(1, key);
    }
    this.__db.b();
    StringsEntry result = null;
    Cursor _cursor = androidx.room.t.c.b(this.__db, _statement, false, null);
    try
    {
      int _cursorIndexOfKey = androidx.room.t.b.b(_cursor, "Key");
      int _cursorIndexOfValue = androidx.room.t.b.b(_cursor, "Value");
      // Key is the primary key, so at most one row matches. No match leaves result null.
      if (_cursor.moveToFirst())
      {
        String _tmpKey = _cursor.getString(_cursorIndexOfKey);
        String _tmpValue = _cursor.getString(_cursorIndexOfValue);
        result = new StringsEntry(_tmpKey, _tmpValue);
      }
    }
    finally
    {
      // The cursor is closed before the statement is passed to r, on error as well.
      _cursor.close();
      _statement.r();
    }
    return result;
  }
  
  @Override
  public void put(String key, String value)
  {
    this.__db.b();
    d.o.a.f_2 _stmt = this.__preparedStmtOfPut.a();
    // Parameters are bound before the transaction starts, and only V runs inside it.
    if (key == null) {
      _stmt.K(1);
    } else {
      _stmt.u(1, key);
    }
    if (value == null) {
      _stmt.K(2);
    } else {
      _stmt.u(2, value);
    }
    this.__db.c();
    try
    {
      _stmt.V();
      // t is reached only if V returns normally. The statement is returned to __preparedStmtOfPut
      // either way.
      this.__db.t();
      return;
    }
    finally
    {
      this.__db.g();
      this.__preparedStmtOfPut.f(_stmt);
    }
  }
  
  @Override
  public LiveData<String> observe(String key)
  {
    // Only Value is selected, so call reads column 0. A missing or null key yields null.
    final m_2 _statement = m_2.d("SELECT \"Value\" from strings WHERE Key = ? LIMIT 1", 1);
    if (key == null) {
      _statement.K(1);
    } else {
      _statement.u(1, key);
    }
    return this.__db.i().d(new String[] { "strings" }, false, new Callable<String>()
    {
      @Override
      protected void finalize()
      {
        // The query object serves every run of call and is passed to r only on finalize.
        _statement.r();
      }
      
      @Override
      public String call()
      {
        String _result = null;
        Cursor _cursor = androidx.room.t.c.b(StringDaoImpl.this.__db, _statement, false, null);
        try
        {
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

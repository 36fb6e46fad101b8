package com.obtafen.epda2.database;

import androidx.room.g_2;
import androidx.room.j_2;
import androidx.room.l_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class StringDb_Impl
  extends StringDb
{
  private volatile StringDao _stringDao;
  
  @Override
  protected d.o.a.c f(androidx.room.a configuration)
  {
    l_2 openHelperCallback = new l_2(configuration, new l_2.a(1)
    {
      @Override
      public void a(d.o.a.b db)
      {
        // Key is the primary key, so each key has at most one row, and neither column accepts
        // NULL.
        db.s("CREATE TABLE IF NOT EXISTS `strings` (`Key` TEXT NOT NULL, `Value` TEXT NOT NULL, PRIMARY KEY(`Key`))");
        db.s("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to l_2 at the end of f. Both literals change
        // together.
        db.s("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9894e2e3c95d84c9d6bd1e052661302b')");
      }
      
      @Override
      public void b(d.o.a.b db)
      {
        // The table is dropped before any callback in h_4 gets b.
        db.s("DROP TABLE IF EXISTS `strings`");
        if (StringDb_Impl.this.h_4 != null)
        {
          int i = 0;
          int size = StringDb_Impl.this.h_4.size();
          while (i < size)
          {
            ((j_2.b)StringDb_Impl.this.h_4.get(i)).b(db);
            i += 1;
          }
        }
      }
      
      @Override
      protected void c(d.o.a.b db)
      {
        if (StringDb_Impl.this.h_4 != null)
        {
          int i = 0;
          int size = StringDb_Impl.this.h_4.size();
          while (i < size)
          {
            ((j_2.b)StringDb_Impl.this.h_4.get(i)).a(db);
            i += 1;
          }
        }
      }
      
      @Override
      public void d(d.o.a.b db)
      {
        // a_3 is set before o and the callbacks, so they see the opened database.
        StringDb_Impl.this.a_3 = db;
        StringDb_Impl.this.o(db);
        if (StringDb_Impl.this.h_4 != null)
        {
          int i = 0;
          int size = StringDb_Impl.this.h_4.size();
          while (i < size)
          {
            ((j_2.b)StringDb_Impl.this.h_4.get(i)).c(db);
            i += 1;
          }
        }
      }
      
      @Override
      public void e(d.o.a.b db) {}
      
      @Override
      public void f(d.o.a.b db)
      {
        androidx.room.t.c.a(db);
      }
      
      @Override
      protected l_2.b g(d.o.a.b db)
      {
        // The expected schema has Key and Value as TEXT NOT NULL, with Key at primary-key position
        // 1. It has no foreign keys and no indices.
        HashMap<String, androidx.room.t.e_2.a> columns = new HashMap<>(2);
        columns.put("Key", new androidx.room.t.e_2.a("Key", "TEXT", true, 1, null, 1));
        columns.put("Value", new androidx.room.t.e_2.a("Value", "TEXT", true, 0, null, 1));
        HashSet<androidx.room.t.e_2.b> foreignKeys = new HashSet<>(0);
        HashSet<androidx.room.t.e_2.d_2> indices = new HashSet<>(0);
        androidx.room.t.e_2 expected = new androidx.room.t.e_2("strings", columns, foreignKeys, indices);
        androidx.room.t.e_2 existing = androidx.room.t.e_2.a(db, "strings");
        // A mismatch returns false, and the message shows both the expected and the found table.
        if (!expected.equals(existing)) {
          return new l_2.b(false, "strings(com.obtafen.epda2.database.StringsEntry).\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new l_2.b(true, null);
      }
    }, "9894e2e3c95d84c9d6bd1e052661302b", "382f8a1f984d595a65f1c04b3165215f");
    d.o.a.c.b.a builder = d.o.a.c.b.a(configuration.b);
    builder.c(configuration.c);
    builder.b(openHelperCallback);
    return configuration.a.a(builder.a());
  }
  
  @Override
  protected g_2 e()
  {
    HashMap<String, String> shadowTables = new HashMap<>(0);
    HashMap<String, Set<String>> viewTables = new HashMap<>(0);
    // Only "strings" is tracked. There are no shadow or view tables.
    return new g_2(this, shadowTables, viewTables, new String[] { "strings" });
  }

  @Override
  public StringDao stringDao()
  {
    // The volatile fast path avoids the lock. The re-check under the lock keeps a single DAO.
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

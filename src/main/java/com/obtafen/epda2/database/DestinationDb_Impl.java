package com.obtafen.epda2.database;

import androidx.room.g_2;
import androidx.room.j_2;
import androidx.room.l_2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class DestinationDb_Impl
  extends DestinationDb
{
  private volatile DestinationDao _destinationDao;
  
  @Override
  protected d.o.a.c f(androidx.room.a configuration)
  {
    l_2 openHelperCallback = new l_2(configuration, new l_2.a(1)
    {
      @Override
      public void a(d.o.a.b db)
      {
        // Id is the primary key, so no two rows share an Id, and both columns reject NULL.
        db.s("CREATE TABLE IF NOT EXISTS `destinations` (`Id` TEXT NOT NULL, `Description` TEXT NOT NULL, PRIMARY KEY(`Id`))");
        db.s("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to l_2 at the end of f. Both literals are
        // identical and must change together.
        db.s("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a1aeb7cd2e744dec0d7006816582389')");
      }
      
      @Override
      public void b(d.o.a.b db)
      {
        // The table is dropped first. Then every entry of h_4 gets b, in list order.
        db.s("DROP TABLE IF EXISTS `destinations`");
        if (DestinationDb_Impl.this.h_4 != null)
        {
          int i = 0;
          int size = DestinationDb_Impl.this.h_4.size();
          while (i < size)
          {
            ((j_2.b)DestinationDb_Impl.this.h_4.get(i)).b(db);
            i += 1;
          }
        }
      }
      
      @Override
      protected void c(d.o.a.b db)
      {
        if (DestinationDb_Impl.this.h_4 != null)
        {
          int i = 0;
          int size = DestinationDb_Impl.this.h_4.size();
          while (i < size)
          {
            ((j_2.b)DestinationDb_Impl.this.h_4.get(i)).a(db);
            i += 1;
          }
        }
      }
      
      @Override
      public void d(d.o.a.b db)
      {
        // a_3 is set before o and the callbacks run, so they already see the opened database.
        DestinationDb_Impl.this.a_3 = db;
        DestinationDb_Impl.this.o(db);
        if (DestinationDb_Impl.this.h_4 != null)
        {
          int i = 0;
          int size = DestinationDb_Impl.this.h_4.size();
          while (i < size)
          {
            ((j_2.b)DestinationDb_Impl.this.h_4.get(i)).c(db);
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
        // The expected schema has two TEXT NOT NULL columns, with Id at primary-key position 1 and
        // Description outside the key. It has no foreign keys and no indices.
        HashMap<String, androidx.room.t.e_2.a> columns = new HashMap<>(2);
        columns.put("Id", new androidx.room.t.e_2.a("Id", "TEXT", true, 1, null, 1));
        columns.put("Description", new androidx.room.t.e_2.a("Description", "TEXT", true, 0, null, 1));
        HashSet<androidx.room.t.e_2.b> foreignKeys = new HashSet<>(0);
        HashSet<androidx.room.t.e_2.d_2> indices = new HashSet<>(0);
        androidx.room.t.e_2 expected = new androidx.room.t.e_2("destinations", columns, foreignKeys, indices);
        androidx.room.t.e_2 existing = androidx.room.t.e_2.a(db, "destinations");
        // Any difference between expected and existing returns false, with both descriptions in
        // the message.
        if (!expected.equals(existing)) {
          return new l_2.b(false, "destinations(com.obtafen.epda2.database.DestinationEntry).\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new l_2.b(true, null);
      }
    }, "2a1aeb7cd2e744dec0d7006816582389", "bcdc1b5e56a7a226fd1773479f85cf16");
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
    // Only "destinations" is listed. There are no shadow or view tables.
    return new g_2(this, shadowTables, viewTables, new String[] { "destinations" });
  }

  @Override
  public DestinationDao destinationDao()
  {
    // This is a double-checked lazy init. The volatile read lets later calls skip the lock, and
    // the check under the lock keeps one DAO per database.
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

/*
 * Checks the key-value string store reached through StringDb. A second put to the same key
 * replaces the first value, getByKey reads it back, and the LiveData from observe gives the latest
 * value to an observer once the main looper is idled.
 */
package com.obtafen.epda2.database;

import android.content.Context;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The string store the services watch for "StopAllServices": put replaces, observe follows. */
@RunWith(RobolectricTestRunner.class)
public class StringDbTest {

    @Test
    public void putReplacesTheValueAndObserversSeeIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringDao dao = StringDb.Companion.getInstance(context).stringDao();
        assertNull(dao.getByKey("StopAllServices"));
        LiveData<String> stop = dao.observe("StopAllServices");
        String[] seen = new String[1];
        // The one-slot array lets the lambda store what it receives, so the loop below can read
        // it.
        stop.observeForever(value -> seen[0] = value);
        dao.put("StopAllServices", "False");
        dao.put("StopAllServices", "True");
        assertEquals("True", dao.getByKey("StopAllServices").getValue());
        // Polls up to 100 rounds of 20 ms, idling the main looper each time, because LiveData
        // delivers on the main thread and the change may arrive after put returns.
        for (int i = 0; i < 100 && !"True".equals(seen[0]); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("True", seen[0]);
    }
}

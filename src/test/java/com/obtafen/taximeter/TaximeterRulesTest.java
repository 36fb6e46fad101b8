/*
 * Tests the byte-level rules behind the taximeter job. It checks TripRecord's field access and
 * validity check on one 22-byte record, and BluetoothTaximeterClient's RecordsState splitting a
 * reply into records. It also checks StatusCommand.Status on five-character box statuses.
 */
package com.obtafen.taximeter;

import com.obtafen.util.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trip-record layout and the box-status rules that the taximeter job rests on. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterRulesTest {

    /** Trip 0: 3400 m, 14:33, 2.5 s, counter 1250, fare 12.50. */
    private static final byte[] TRIP = DataUtils.hexToBytes("040B0000000000220E210000190004E2000004E2001B");

    @Test
    public void tripRecordFieldsAndChecksum() {
        TripRecord record = new TripRecord(TRIP);
        assertTrue(record.isValid());
        assertEquals(0, record.getVersion());
        assertEquals(3400, record.getDistanceMeters());
        assertEquals(14, record.getStatus());
        assertEquals(33, record.getFlag());
        assertEquals(2500, record.getTimeMillis());
        assertEquals(1250, record.getSequence());
        assertEquals(1250, record.getFareTotal());
        byte[] broken = TRIP.clone();
        // Changing the single byte at index 19 makes the record invalid, and indexOfRecord then
        // finds no record from offset 0 and returns -1.
        broken[19]++;
        assertFalse(new TripRecord(broken).isValid());
        assertEquals(-1, TripRecord.indexOfRecord(broken, 0));
    }

    @Test
    public void halaReplyIsSplitIntoItsValidRecords() {
        // The reply is 66 bytes long and holds two copies of TRIP, at offsets 3 and 25. Bytes 27
        // and 46 both fall inside the second copy, at offsets 2 and 21, and the test still expects
        // that copy to be read as a record with version 1.
        byte[] reply = new byte[66];
        reply[0] = 0x04;
        reply[1] = 0x0B;
        System.arraycopy(TRIP, 0, reply, 3, 22);
        System.arraycopy(TRIP, 0, reply, 25, 22);
        reply[27] = 1;
        reply[46] ^= 1;
        BluetoothTaximeterClient client = new BluetoothTaximeterClient(RuntimeEnvironment.getApplication());
        // RecordsState is an inner class, so it is created through a client instance; only the
        // reply is given, the other three arguments are null.
        TripRecord[] records = client.new RecordsState(null, null, null, reply).getRecords();
        assertEquals(2, records.length);
        assertEquals(0, records[0].getVersion());
        assertEquals(1, records[1].getVersion());
    }

    @Test
    public void boxStatusIsFiveCharactersWithBusyFlagAndWaitingRecords() {
        // The same rules hold for the String and the byte constructor. A four-character string
        // fails, and so do five bytes that include values outside single-byte ASCII.
        StatusCommand.Status busy = new StatusCommand.Status("11013");
        assertTrue(busy.isValid());
        assertTrue(busy.isBusy());
        assertEquals(3, busy.getLastDigit());
        StatusCommand.Status free = new StatusCommand.Status("00010".getBytes());
        assertFalse(free.isBusy());
        assertEquals(0, free.getLastDigit());
        assertFalse(new StatusCommand.Status("0101").isValid());
        assertFalse(new StatusCommand.Status(new byte[] {'0', (byte) 0xC3, (byte) 0xA4, '0', '1'}).isValid());
    }
}

/*
 * Performs one request-response round with the box over a TimedInputStream and checks that the
 * reply splits into valid or all-zero 22-byte TripRecords.
 */
package com.obtafen.taximeter;

import com.obtafen.util.DataUtils;

import java.io.IOException;
import java.io.OutputStream;

public class HalaExchange {
    byte[] buffer = null;
	TaximeterLogger logger = null;
    /**
     * length must be a multiple of 22 (66 passes, 65 fails); the records are then checked across
     * the whole array in 22-byte steps, at 0, 22 and 44 for 66 bytes.
     */
    public static boolean isValidBuffer(byte[] buffer, int length) {
        // check buffer length
        if ( (length%22)!=0 )
            return false;
        for(int i=0; i<buffer.length; i+=22) {
            TripRecord tr = new TripRecord(buffer, i, 22);
            if (!tr.isAllZero() && !tr.isValid()) {
                return false;
            }
        }
        return true;
    }
	public HalaExchange()
	{
		logger = TaximeterLogger.getInstance();
	}
    public boolean exchange(TimedInputStream inputStream, OutputStream outputStream) throws IOException, InterruptedException {
        boolean halaFinished=false;
        inputStream.clear();
        // Waits one second, then reads and logs any bytes already waiting, so they are not taken
        // as part of the reply.
        Thread.sleep( 1000 );
        int trashCount = inputStream.available();
        if (trashCount>0) {
            byte[] trashBytes = new byte[trashCount];
            trashCount = inputStream.read(trashBytes);
            logger.logError( "taximeter", String.format( "Found %d bytes of trash data %s", trashCount, DataUtils.toHexString(trashBytes)) );
        }
        String COMMAND="?T\n";
        byte b[] = COMMAND.getBytes();
        outputStream.write(b);
        outputStream.flush();
        logger.logDebug( "taximeter", String.format( "Written command %s", new String(b)) );
        // Room for three 22-byte records.
        buffer = new byte[66];
        // A single read call; fewer than 66 bytes from that call makes the exchange fail.
        int count = inputStream.read(buffer);

        logger.logDebug( "taximeter", String.format( "Bytes read %d", count) );
        
        logger.logDebug( "taximeter", String.format( "Hex Buffer content %s", DataUtils.toHexRange(buffer, 0, 0+count)) );
        
		if (count==buffer.length)
		{ // we have got the data may be it is not correct data
		  // check the data
			logger.logDebug( "taximeter", "Read returns true" );
		   	if (isValidBuffer(buffer, buffer.length))
            {
				logger.logDebug( "taximeter", String.format( "All data are valid", count) );
			 	halaFinished = true;
           	}
		   	else
	        {
          		// An invalid 66-byte reply is still accepted: after two seconds, any further
          		// available bytes are appended and the result is true.
          		Thread.sleep(2000);
	           	int emptyCount = inputStream.available();
	            byte[] extended = new byte[ buffer.length + emptyCount];
	            System.arraycopy(buffer, 0, extended, 0, buffer.length);
	            int readCount = inputStream.read( extended, buffer.length, emptyCount );
	            buffer = extended;
	            halaFinished = true;
	            logger.logError( "taximeter", String.format( "Data was corrupted, read additionaly %d from expected %d bytes"
			   						,readCount, emptyCount) );
	        }
		 }
		 else
		 {
			logger.logWarning( "taximeter", String.format("Read failed, read %d bytes",count) );
			logger.logWarning( "taximeter", "Read returns false" );
			logger.logDebug( "taximeter", String.format( "Full Buffer content %s", DataUtils.toHexString(buffer)) );
            halaFinished = false;
		 }
        return halaFinished;
    }
}

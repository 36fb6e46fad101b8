/*
 * Holds one meter record along with its session start and last-activity time. It decides when an
 * idle wait times out and whether it should be suspended. configure loads the record and stamps
 * the activity time. isTimedOut and getRemainingSeconds measure idleness against a 20-second or
 * 60-second limit, and shouldSuspend checks that both the record's age and the session's age stay
 * within 30 minutes. The record's age depends on the message type that MessageClassifier reports:
 * either a sync record's timestamp or, for a trip record, the time-of-day difference from
 * baseMinutes.
 */
package com.obtafen.epda2.main;

import com.obtafen.taximeter.MessageClassifier;
import com.obtafen.taximeter.SyncRecord;
import com.obtafen.taximeter.TripRecord;

import java.util.Calendar;

public class MeterState {
        long sessionStart = 0;
        long lastActivity = 0;
        boolean fastTimeout = false;
        boolean suppressWhenIdle = false;
        byte[] meterData = null;
        int baseMinutes = 0;

        private long computeElapsed()
        {
            // Type 2 uses the sync record's timestamp, type 1 the trip record's clock offset, and
            // any other type counts as zero elapsed time.
            final int messageType = MessageClassifier.classify(meterData);

            switch(messageType) {
                case 2:
                    return computeMeterElapsed();
                case 1:
                    return computeClockOffset();
            }

            return 0;
        }
        
        // Returns the time (in ms) elapsed since the record's timestamp.
        private long computeMeterElapsed()
        {
            SyncRecord rec = new SyncRecord(meterData);
            if (!rec.isValid())
                return 0;
            long syncTimestamp = rec.getTimestamp();
            long currentTimestamp = System.currentTimeMillis();
            long result = currentTimestamp - syncTimestamp;
            return result;
        }

        // Returns the difference (in ms) between the device time of day and the
        // recorded time of day, beyond a 70 minute tolerance.
        private long computeClockOffset()
        {
            TripRecord rec = new TripRecord(meterData);
            if (!rec.isValid())
                return 0;
            Calendar cal = Calendar.getInstance();
            int currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get
                    (Calendar.MINUTE);
            // Example: baseMinutes 600 checked at 12:00 (720 minutes) gives 120 minutes, or
            // 7200000 ms.
            long minuteDiff = currentMinutes - baseMinutes;
            long msDiff = minuteDiff * 60 * 1000;

            // Differences strictly inside 70 minutes either way count as zero; exactly 70 minutes
            // passes on, but the step below shrinks it to zero.
            if (msDiff < 70 * 60 * 1000 && msDiff > -70 * 60 * 1000)
                return 0;

            if (msDiff > 0)
                msDiff -= 70 * 60 * 1000;
            else
                msDiff += 70 * 60 * 1000;

            // A negative remainder is wrapped by one day, e.g. 08:00 against 600 gives -120
            // minutes, -50 after the tolerance, then 1390 minutes.
            if (msDiff < 0)
                msDiff += 24 * 60 * 60 * 1000;

            return msDiff;
        }

        byte[] getMeterData() {
            return meterData;
        }

        boolean isFastTimeout() {
            return fastTimeout;
        }

        void configure(long oldSessionStart, byte[] record,
                       boolean fastTimeout, boolean suppressWhenIdle) {
            this.sessionStart = oldSessionStart;
            this.lastActivity = System.currentTimeMillis();
            this.fastTimeout = fastTimeout;
            this.suppressWhenIdle = suppressWhenIdle;
            this.meterData = record;

            // Reset first, so a non-trip or invalid record does not keep the previous record's
            // minutes.
            baseMinutes = 0;
            int type = MessageClassifier.classify(record);
            if (type == 1) {
                TripRecord trip = new TripRecord(record);
                if (trip.isValid())
                    baseMinutes = trip.getFlag() + trip.getStatus() * 60;
            }
        }

        public int getRemainingSeconds() {
            int timeout = fastTimeout ? 20000 : 60000;
            long inactiveInterval = System.currentTimeMillis() - lastActivity;
            // Example: with the fast timeout and 5500 ms idle, 14500 / 1000 gives 14 seconds; past
            // the limit the result clamps to 0.
            int result = (int)((timeout - inactiveInterval) / 1000);
            if (result < 0)
                result = 0;
            return result;
        }

        boolean isTimedOut() {
            long timeout = System.currentTimeMillis() - lastActivity;

            if (fastTimeout) {
                // The comparison is strictly greater, so at exactly 20000 ms this is still false
                // while getRemainingSeconds already shows 0.
                if (timeout > 20000) {
                    return true;
                }
            } else if (timeout  > 60000) {
                return true;
            }
            return false;
        }

        boolean shouldSuspend() {
            // Suspension is skipped only when both ages are within 30 minutes and either
            // suppressWhenIdle or fastTimeout is set; every other case suspends.
            boolean ridePretty = computeElapsed() <= 30 * 60 *
                    1000 && getSessionElapsed()
                    <= 30 * 60 * 1000;
            if (suppressWhenIdle && ridePretty)
                return false;
            if (fastTimeout && ridePretty)
                return false;
            return true;
        }

        long getSessionElapsed() {
            return System.currentTimeMillis() - sessionStart;
        }
    }

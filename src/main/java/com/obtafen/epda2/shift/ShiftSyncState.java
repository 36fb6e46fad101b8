/*
 * Holds the time, last successful response time and error text of shift syncing;
 * fillTimeFromValues fills it and toCursor exposes it.
 */
package com.obtafen.epda2.shift;

public class ShiftSyncState implements Cloneable {
    public long time = 0;
    public long lastSuccessfulResponseTime = 0;
    public String errorText = "";

    @Override
    protected ShiftSyncState clone() {
        try {
            // A shallow copy is enough because the fields are primitives and an immutable String.
            // The catch cannot trigger, since the class implements Cloneable.
            return (ShiftSyncState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Clone failed " + e.toString());
        }
    }

    @Override
    public String toString() {
        return "time = "+time+", last successeful time = "+lastSuccessfulResponseTime+", error ='"+errorText+"'}";
    }
}

package com.obtafen.epda2.tour;

import com.obtafen.ip30.core.GpsData;

import kotlin.jvm.internal.Intrinsics;

/**
 * A TourEntry represents a tour.
 */
public final class TourEntry {
    /**
     * Tour ID
     */
    private long id;
    /**
     *  Tour start time in milliseconds
     */
    private long startTimeMs;
    /**
     * Last position of tour start.
     */
    private GpsData startLastGpsPosition;
    /**
     *  Tour end time in milliseconds
     */
    private long endTimeMs;
    /**
     * Last position of tour end.
     */
    private GpsData endLastGpsPosition;
    /**
     * Reason of tour end
     */
    private int endReason;

    /**
     * Creates a new instance of TourEntry with the given properties.
     */
    public TourEntry(long id, long startTimeMs, GpsData startLastGpsPosition, long endTimeMs, GpsData endLastGpsPosition, int endReason) {
        this.id = id;
        this.startTimeMs = startTimeMs;
        this.startLastGpsPosition = startLastGpsPosition;
        this.endTimeMs = endTimeMs;
        this.endLastGpsPosition = endLastGpsPosition;
        this.endReason = endReason;
    }

    /**
     * "Default constructor" of TourEntry that creates a new instance with default properties.
     */
    public TourEntry() {
        // -1 marks unset start and end times; both positions start as empty GpsData with NaN
        // coordinates.
        this(0, -1, new GpsData(), -1, new GpsData(), 0);
    }

    public final long getId() {
        return this.id;
    }

    public final long getStartTimeMs() {
        return this.startTimeMs;
    }

    public final GpsData getStartLastGpsPosition() {
        return this.startLastGpsPosition;
    }

    public final long getEndTimeMs() {
        return this.endTimeMs;
    }

    public final GpsData getEndLastGpsPosition() {
        return this.endLastGpsPosition;
    }

    public final int getEndReason() {
        return this.endReason;
    }

    /**
     * Sets the start timestamp
     * @param startTimeMs Start timestamp
     */
    public final void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    /**
     * Sets the last known position on the start of the tour
     * @param shiftLastGpsPosition Position of the tour start
     */
    public final void setStartLastGpsPosition(GpsData shiftLastGpsPosition) {
        this.startLastGpsPosition = shiftLastGpsPosition;
    }

    /**
     * Sets the timestamp of the ending of the tour
     * @param endTimeMs End timestamp
     */
    public final void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }

    /**
     * Sets the last known position on the end of the tour
     * @param endLastGpsPosition End position of the tour
     */
    public final void setEndLastGpsPosition(GpsData endLastGpsPosition) {
        this.endLastGpsPosition = endLastGpsPosition;
    }

    /**
     * Sets the reason of the tour ending
     * @param reason Reason why the tour stopped
     */
    public final void setEndReason(int reason) {
        this.endReason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TourEntry) {
                TourEntry entry = (TourEntry)other;
                // Positions go through null-safe equality, so two null positions match. GpsData
                // compares with Double.compare, so two unset NaN positions also match.
                if (this.id == entry.id && this.startTimeMs == entry.startTimeMs && Intrinsics.areEqual(this.startLastGpsPosition, entry.startLastGpsPosition) && this.endTimeMs == entry.endTimeMs && Intrinsics.areEqual(this.endLastGpsPosition, entry.endLastGpsPosition) && this.endReason == entry.endReason) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Fields are folded in the same order as in equals, with multiplier 31, and a null
        // position counts as 0. Example: id 1 and startTimeMs 0 give (1*31+0)*31 = 961 before the
        // positions are added.
        int result = (Long.hashCode(this.id) * 31 + Long.hashCode(this.startTimeMs)) * 31;
        GpsData position = this.startLastGpsPosition;
        int partial = (result + (position != null ? position.hashCode() : 0)) * 31 + Long.hashCode(this.endTimeMs);
        partial = partial * 31;
        position = this.endLastGpsPosition;
        return (partial + (position != null ? position.hashCode() : 0)) * 31 + this.endReason;
    }

    @Override
    public String toString() {
        return "TourEntry(Id=" + this.id + ", startTimeMs=" + this.startTimeMs + ", startLastGpsPosition=" + this.startLastGpsPosition + ", endTimeMs=" + this.endTimeMs + ", endLastGpsPosition=" + this.endLastGpsPosition + ", endReason=" + this.endReason + ")";
    }
}

/*
 * Holds one result of the destinations request: the parsed entries, an error code and an error
 * message. DestinationRemoteDataSource and XmlDestinationsConverter also use the message to report
 * local failures. DestinationRepository reads the result this way: error code 300 clears the
 * stored rows, an empty message replaces them, and anything else leaves them. The two mutable
 * fields let the converter fill in a message after construction, and equality, hashing and
 * toString cover all three fields.
 */
package com.obtafen.epda2.destinations;

import com.obtafen.epda2.database.DestinationEntry;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DestinationsResponse {
    private final List<DestinationEntry> destinations;

    private String errorCode;


    private String ip30Error;

    public DestinationsResponse(List<DestinationEntry> destinations, String errorCode, String ip30Error) {
        this.destinations = destinations;
        this.errorCode = errorCode;
        this.ip30Error = ip30Error;
    }

    public final List<DestinationEntry> getDestinations() {
        return destinations;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final String getIp30Error() {
        return ip30Error;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final void setIp30Error(String ip30Error) {
        this.ip30Error = ip30Error;
    }

    // Bits of defaults select which arguments fall back to their default values
    public DestinationsResponse(List list, String errorCode, String ip30Error, int defaults, DefaultConstructorMarker
            marker) {
        // Example: defaults 3 (bits 1 and 2) gives a new empty list and an empty error code but
        // keeps the message passed in, while 7 replaces all three. The marker argument is never
        // read.
        this((defaults & 1) != 0 ? new ArrayList() : list,
                (defaults & 2) != 0 ? "" : errorCode,
                (defaults & 4) != 0 ? "" : ip30Error);
    }

    public DestinationsResponse() {
        this((List) null, (String) null, (String) null, 7, (DefaultConstructorMarker) null);
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is equal at once; otherwise the other object must be a
        // DestinationsResponse whose three fields match, with null equal only to null.
        if (this != other) {
            if (other instanceof DestinationsResponse) {
                DestinationsResponse response = (DestinationsResponse) other;
                if (Intrinsics.areEqual(destinations, response.destinations) && Intrinsics.areEqual(errorCode, response.errorCode) && Intrinsics.areEqual(ip30Error, response.ip30Error)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example with field hashes 1, 2 and 3: (1*31+2)*31+3 = 1026. A null field counts as 0.
        int result = (destinations != null ? destinations.hashCode() : 0) * 31;
        result = (result + (errorCode != null ? errorCode.hashCode() : 0)) * 31;
        return result + (ip30Error != null ? ip30Error.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "DestinationsResponse(destinations=" + destinations + ", errorCode=" + errorCode + ", ip30Error=" + ip30Error + ")";
    }
}

/*
 * Holds one destination row as a pair of non-null strings that compare by value. The two-argument
 * constructor rejects nulls. The no-argument constructor fills both fields with empty strings
 * through the mask constructor. equals and hashCode both use id and description.
 */
package com.obtafen.epda2.database;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DestinationEntry {
private String id;
private final String description;
public final String getDescription() {
	return description;
}
public final String getId() {
	return id;
}
public DestinationEntry(String id, String description) {
	Intrinsics.checkNotNullParameter(id, "id");
	Intrinsics.checkNotNullParameter(description, "description");
	this.id = id;
	this.description = description;
}
public DestinationEntry() {
	this(null, null, 3, null);
}
// Bits of mask select an empty string in place of id (1) and description (2)
public DestinationEntry(String id, String description, int mask, DefaultConstructorMarker marker) {
	// Example: mask 2 with id "x" keeps "x" and sets description to "". Mask 3, as used by the
	// no-argument constructor, gives ("", "").
	this(((mask & 1) != 0) ? "" : id, ((mask & 2) != 0) ? "" : description);
}
@Override
public String toString() {
	return "DestinationEntry(id=" + id + ", description=" + description + ")";
}
@Override
public boolean equals(Object other) {
	// The same reference skips the field checks; otherwise the other object must be a
	// DestinationEntry with equal id and equal description.
	if (this != other) {
		if (!(other instanceof DestinationEntry)) {
			return false;
		}
		DestinationEntry otherDestinationEntry = (DestinationEntry) other;
		if (!(Intrinsics.areEqual(id, otherDestinationEntry.id))) {
			return false;
		}
		if (!(Intrinsics.areEqual(description, otherDestinationEntry.description))) {
			return false;
		}
	}
	return true;
}
@Override
public int hashCode() {
	String id = this.id;
	// Example: id "a" (hash 97) and description "b" (hash 98) give 97 * 31 + 98 = 3105.
	int hash = ((id != null) ? id.hashCode() : 0) * 31;
	String description = this.description;
	return hash + ((description != null) ? description.hashCode() : 0);
}
}

/*
 * Holds one key-value row as a pair of non-null strings that compare by value. The two-argument
 * constructor rejects nulls. The no-argument constructor fills both fields with empty strings
 * through the mask constructor. equals and hashCode both use key and value.
 */
package com.obtafen.epda2.database;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StringsEntry {
    private String key;
    private final String value;
    public final String getKey() {
    	return key;
    }
    public final String getValue() {
    	return value;
    }
    public StringsEntry(String key, String value) {
    	Intrinsics.checkNotNullParameter(key, "key");
    	Intrinsics.checkNotNullParameter(value, "value");
    	this.key = key;
    	this.value = value;
    }
    public StringsEntry() {
    	this(null, null, 3, null);
    }
    // Bits of mask select an empty string in place of key (1) and value (2)
    public StringsEntry(String key, String value, int mask, DefaultConstructorMarker marker) {
    	// Example: mask 1 with value "v" gives ("", "v"). Mask 3, as used by the no-argument
    	// constructor, gives ("", "").
    	this(((mask & 1) != 0) ? "" : key, ((mask & 2) != 0) ? "" : value);
    }
    @Override
    public String toString() {
    	return "StringsEntry(key=" + key + ", value=" + value + ")";
    }
    @Override
    public boolean equals(Object other) {
    	// The same reference skips the field checks; otherwise the other object must be a
    	// StringsEntry with equal key and equal value.
    	if (this != other) {
    		if (!(other instanceof StringsEntry)) {
    			return false;
    		}
    		StringsEntry otherStringsEntry = (StringsEntry) other;
    		if (!(Intrinsics.areEqual(key, otherStringsEntry.key))) {
    			return false;
    		}
    		if (!(Intrinsics.areEqual(value, otherStringsEntry.value))) {
    			return false;
    		}
    	}
    	return true;
    }
    @Override
    public int hashCode() {
    	String key = this.key;
    	// Example: key "a" (hash 97) and value "b" (hash 98) give 97 * 31 + 98 = 3105, the same
    	// hash as a DestinationEntry with those strings.
    	int hash = ((key != null) ? key.hashCode() : 0) * 31;
    	String value = this.value;
    	return hash + ((value != null) ? value.hashCode() : 0);
    }
}

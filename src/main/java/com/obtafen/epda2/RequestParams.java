/*
 * Holds request parameters as an ordered list of name/value strings whose names must be non-empty
 * ASCII letters and digits. Each put method checks the name, formats the value as text, and
 * replaces an existing entry in its original position or appends a new one, so names stay unique.
 * fill clears the list and rebuilds it from a TransactionData, adding most fields only when their
 * validity check passes.
 */
package com.obtafen.epda2;

import java.util.ArrayList;

public class RequestParams {
    /**
     * Inner, non-static class, so each Entry belongs to an enclosing RequestParams; both fields
     * start as empty strings.
     */
    public class Entry {
        public String name = "";
        public String value = "";
    };
    /**
     * Insertion order is kept, and names are unique because every put looks the name up before
     * adding.
     */
    private ArrayList<Entry> entries = new ArrayList<Entry>();

    /**
     * Linear, case-sensitive scan; returns the first matching position or -1.
     */
    private int indexOf(String name) {
        int size = entries.size();
        for ( int i=0;i<size;++i ) {
            if ( entries.get(i).name.equals(name) )
                return i;
        }
        return -1;
    }

    /**
     * "Tip2" passes, while "" and "Client_TAID" fail; a null value throws NullPointerException.
     */
    private boolean isAlphanumeric(String value) {
        int size = value.length();
        if ( size > 0 ) {
            for ( int i=0;i<size;++i ) {
                char c = value.charAt(i);
                if ( (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') )
                    return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Swaps in a new list instead of emptying the old one.
     */
    void clear() {
        entries = new ArrayList<Entry>();
    }

    /**
     * Returns false and stores nothing for an invalid name; otherwise putInt("Amount", -250)
     * stores "-250".
     */
    public boolean putInt(String name, int value) {
        if ( !isAlphanumeric(name) ) {
            return false;
        }
        Entry entry = new Entry();
        entry.name = name;
        String valueStr = String.format("%d", value);
        entry.value = valueStr;
        int idx = indexOf(name);
        // Replacing in place keeps position: putInt("Amount",1) then putInt("Amount",2) leaves one
        // entry "2" where the first stood.
        if ( idx >= 0 ) {
            entries.set(idx, entry);
        } else {
            entries.add(entry);
        }
        return true;
    }

    /**
     * Same flow as putInt for long values, so 1234567890123L is stored as "1234567890123".
     */
    public boolean putLong(String name, long value) {
        if ( !isAlphanumeric(name) ) {
            return false;
        }
        Entry entry = new Entry();
        entry.name = name;
        String valueStr = String.format("%d", value);
        entry.value = valueStr;
        int idx = indexOf(name);
        if ( idx >= 0 ) {
            entries.set(idx, entry);
        } else {
            entries.add(entry);
        }
        return true;
    }

    /**
     * The value is stored unchanged; a null value throws NullPointerException before the list is
     * touched.
     */
    public boolean putString(String name, String value) {
        if ( !isAlphanumeric(name) ) {
            return false;
        }
        Entry entry = new Entry();
        entry.name = name;
        int escapePos = value.indexOf((char) 10);
        entry.value = value;
        int idx = indexOf(name);
        if ( idx >= 0 ) {
            entries.set(idx, entry);
        } else {
            entries.add(entry);
        }
        return true;
    }

    /**
     * Clearing first drops parameters from any earlier fill; each key is paired with the getter
     * beside it.
     */
    public void fill(TransactionData data) {
        clear();
        if ( data.hasValidShiftNumber() ) {
            putInt("ClientTAID", data.getShiftNumber());
        }
        if ( data.hasValidTimestamp() ) {
            putLong("Time", data.getTimestamp());
        }
        if ( data.hasKnownCommand() ) {
            putString("Action", data.getCommandName());
        }
        if ( data.hasValidDiscount() ) {
            putInt("Amount", data.getDiscount());
        }
        if ( data.hasValidMaxAmount() ) {
            putInt("Tip", data.getMaxAmount());
        }
        // Added unconditionally, so a null currency code makes putString throw and leaves the list
        // partly filled.
        putString("Currency", data.getCurrencyCode());
        if ( data.hasValidBatchNumber() ) {
            putInt("Vat", data.getBatchNumber());
        }

        if ( data.hasValidMerchantName() ) {
            putString("ePayTAID", data.getMerchantName());
        }
        if ( data.hasValidTransactionCount() ) {
            putInt("Result", data.getTransactionCount());
        }
    }
}

/*
 * Plain data holder for one client: an id, contact details and a live status that includes a GPS
 * fix. clone() builds a fresh object and copies every part, so a snapshot can be changed without
 * touching the source.
 */
package com.obtafen.ip30.core;

public class ClientInfo implements Cloneable {

    public ContactInfo contact;

    public ClientStatus status;

    public String clientId;

    public ClientInfo() {
        // Defaults are empty strings and fresh nested objects, so a new instance never holds null
        // parts.
        clientId = "";
        contact = new ContactInfo();
        status = new ClientStatus();
    }


    @Override
    public ClientInfo clone() {

        ClientInfo rv = new ClientInfo();

        rv.clientId = this.clientId;
        // Strings are immutable, so copying their references inside ContactInfo.clone() is enough
        // for an independent copy.
        rv.contact = (ContactInfo)this.contact.clone();
        rv.status = (ClientStatus)this.status.clone();
        return rv;
    }


    public static class ContactInfo {

        public String firstName;
        public String lastName;
        public String phone;
        public int rank;

        public ContactInfo() {
            firstName = "";
            lastName = "";
            phone = "";
            rank = 0;
        }

        @Override
        public Object clone() {
            ContactInfo rv = new ContactInfo();

            rv.firstName = this.firstName;
            rv.lastName = this.lastName;
            rv.phone = this.phone;
            rv.rank = this.rank;
            return rv;
        }
    }


    public static class ClientStatus {

        public GpsData location;
        public int statusCode;
        public long lastReactionTime;
        public String destinationId;
        public String destinationText;

        public ClientStatus() {
            location = new GpsData();
            // -1 marks "no status yet"; hasStatus() treats any value from 0 upward as a real
            // status.
            statusCode = -1;
            lastReactionTime = 0;
            destinationId = "";
            destinationText = "";
        }

        public boolean hasStatus() {

            return statusCode > -1;
        }

        @Override
        public Object clone() {
            ClientStatus rv = new ClientStatus();

            rv.statusCode = this.statusCode;
            // The location is copied through GpsData's own clone() rather than shared, so moving
            // the copy leaves the source's fix alone.
            rv.location = (GpsData)this.location.clone();
            rv.lastReactionTime = this.lastReactionTime;
            rv.destinationId = this.destinationId;
            rv.destinationText = this.destinationText;

            return rv;
        }
    }
}

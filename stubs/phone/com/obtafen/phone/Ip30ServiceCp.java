/*
 * Stand-in: the provider of the IP30 service app on the phone, which hosts ip30.core's Ip30Cp under its package
 * name: the authority that ClientInfoCpAdaptor, RunningStateReader and PreauthCancellationRequest are given.
 */
package com.obtafen.phone;

import com.obtafen.ip30.core.Ip30Cp;

import org.robolectric.Robolectric;

public class Ip30ServiceCp extends Ip30Cp {

    public static final String AUTHORITY = "com.obtafen.ip30";

    public Ip30ServiceCp() {
        super(AUTHORITY);
    }

    /** Registers the provider under its authority, as the service app's manifest does on a phone. */
    public static void attach() {
        Robolectric.setupContentProvider(Ip30ServiceCp.class, AUTHORITY);
    }
}

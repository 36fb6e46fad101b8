/*
 * Replacement (stubs/lib) for the USB host comm library's holder of the link states, which no
 * registry serves: only the state that Transport.getState reports.
 */
package com.terminal.comm.core;

public class AppInjector {

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }
}

/*
 * Replacement (stubs/lib) for the USB host comm library's error, which no registry serves: a failed
 * transport step, by its code (1 connect, 2 send, 3 receive).
 */
package com.terminal.comm.core.error;

public class CommException extends Exception {

    public CommException(int code) {
        super("USB comm error " + code);
    }
}

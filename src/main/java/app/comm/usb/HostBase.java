package app.comm.usb;

/**
 * Base of the USB host link: how long it waits for the user's USB permission and for a raw
 * transfer.
 */
abstract class HostBase {
    /** Milliseconds that connect waits for the permission answer. */
    static final int CONNECT_WAIT_TIME = 10000;

    private int timeout = 5000;

    /** Milliseconds that a raw bulk transfer may take. */
    int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}

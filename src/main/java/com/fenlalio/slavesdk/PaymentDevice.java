/*
 * Contract for a connectable device that receives raw bytes and exposes its request handler.
 */
package com.fenlalio.slavesdk;

public interface PaymentDevice {

    void connect();

    boolean isConnected();

    boolean isEnabled();

    RequestHandler getHandler();

    void handleEvent(DeviceSelectedListener event);

    void setAutoReconnect(boolean reconnect);

    void write(byte[] data);
}

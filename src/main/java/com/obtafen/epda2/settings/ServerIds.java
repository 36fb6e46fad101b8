package com.obtafen.epda2.settings;

/**
 * Server names as stored in the ServerId setting, and the server type that PaymentClient takes.
 */
public class ServerIds {
    /**
     * "boncard" is 2 (the epcash gateway); every other name, "payco" included, is 1.
     */
    public static int toCode(String serverId) {
        return "boncard".equals(serverId) ? 2 : 1;
    }
}

package com.obtafen.epda2.ip30;

import com.obtafen.ip30.core.SendMessageCp;

/**
 * Binds the send-message provider to the "com.obtafen.epda2.send_messages" authority.
 */
public class SendIp30MessageCp extends SendMessageCp {
    public SendIp30MessageCp() {
        super("com.obtafen.epda2.send_messages");
    }
}

package com.obtafen.epda2.ip30;

import com.obtafen.ip30.core.SendRpcCp;

/**
 * Binds the RPC provider to the "com.obtafen.epda2.send_rpc" authority.
 */
public class SendIp30RpcCp extends SendRpcCp {
    public SendIp30RpcCp() {
        super("com.obtafen.epda2.send_rpc");
    }
}

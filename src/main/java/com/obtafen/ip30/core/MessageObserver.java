/*
 * Watches a content provider and, on each change, reads the rows waiting to be sent, wraps each
 * row's XML command in an authentication request with the stored credentials, and sends it through
 * RpcClient. A row that is sent is marked with processing type 2; a row whose XML does not parse
 * is marked 4 with an error text. When the client reports a result, the callback writes it back to
 * the matching row through SendRpcDao. setCredentials should run before changes arrive, or
 * requests go out with empty login and password.
 */
package com.obtafen.ip30.core;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import app.auth.rpc.Element;
import app.auth.rpc.RpcClient;
import app.auth.rpc.RpcXml;
import app.auth.rpc.Authenticator.AuthRequest;
import app.auth.rpc.Authenticator.AuthResult;

import java.util.ArrayList;

public class MessageObserver extends ContentObserver {

    // This class listens for new commands and sends them.

    RpcClient rpcClient = new RpcClient();

    Context context = null;
    ClientCallback resultListener = null;
    /**
     * Empty until setCredentials; read again at the start of every processing pass.
     */
    private String login = "", password = "";
    private final String providerUri;

    public void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public MessageObserver(Context context, Handler handler, String packageName) {
        super(handler);
        this.context = context;
        this.providerUri = packageName;
        resultListener = new ClientCallback();
        // Registered in the constructor so results from any later send reach the callback.
        rpcClient.setCallback(resultListener);
    }

    class ClientCallback implements RpcClient.Callback {
        @Override
        public void onResult(RpcClient.Message2 msg) {
            // Only messages with what equal to 1 and a non-null payload are handled; the payload
            // is cast to Envelope, so any other type there throws ClassCastException.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    RpcClient.Envelope r = (RpcClient.Envelope) msg.obj;
                    sendRequest(r.request, r.result);
                }
            }
        }
        void sendRequest(AuthRequest request, AuthResult result) {
            SendRpcDao dao = new SendRpcDao(context, providerUri);
            dao.updateResponseFromResult(request, result);
        }
    }

    Element parseCommand(String source) {
        RpcXml parser = new RpcXml();
        return parser.parseAction(source);
    }

    void processPendingRequests() {
        SendRpcDao dao = new SendRpcDao(context, providerUri);
        ArrayList<SendRpcDao.RpcRecord> pendingRecords = dao.getPendingRows();
        // One request object is reused for every record; its element list is cleared before each
        // send so only the current command goes out.
        AuthRequest req = new AuthRequest();
        req.merchantId = login;
        req.password = password;
        req.userId = "www.ip30-server.example";
        for (SendRpcDao.RpcRecord record : pendingRecords) {
            Element request = parseCommand(record.xmlContent);
            if (request != null) {
                // The command carries the row's request id, so a reply with this value can be
                // matched back to the row by rpc_request_id.
                request.value = record.requestId;
                req.elements.elements.clear();
                req.elements.elements.add(request);
                boolean result = request != null && rpcClient.send(req);
                // When send returns false the row is left as it was.
                if (result) {
                    dao.updateProcessingType(record.rowId, 2);
                }
            } else {
                //  The RPC call is corrupted, set error.
                dao.updateProcessingError(record.rowId, 4, "Failed to create request.");
                Logger2.logError("ip30-send-rpc-co", "ProcessSendRpcRequest, cannot parse command.");
            }
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        Logger2.logInfo("ip30-send-rpc-co", "Ip30Message context provider changed.");
        // Runs the whole send pass on the thread of the Handler passed to the constructor.
        processPendingRequests();
        super.onChange(selfChange);
    }


}

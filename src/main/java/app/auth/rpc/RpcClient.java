/*
 * Runs each authentication on its own worker thread and reports the result on the thread that owns
 * the Handler. send clones the request into a new ClientThread, which runs an Authenticator, wraps
 * clones of request and result in an Envelope and posts it as message 2 to the shared
 * ResponseHandler. The handler passes the Envelope to the callback inside a Message2 with what 1,
 * then removes finished threads from the list. With no callback set, results are dropped.
 */
package app.auth.rpc;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class RpcClient {

    /**
     * The no-argument Handler constructor binds it to the looper of the thread creating this
     * RpcClient, so that thread needs a looper.
     */
    ResponseHandler handler = new ResponseHandler();
    /**
     * Started threads; entries are removed only when a result message is handled.
     */
    ArrayList<RpcClient.ClientThread> threads = new ArrayList<ClientThread>();
    Callback callback = null;

    public interface Callback {
        void onResult(RpcClient.Message2 message);
    }

    public static class Message2 {
        public int what ;
        public Object obj;

        public Message2() {
            what = 0;
            obj = null;
        }
    }

    public static class Envelope implements Cloneable  {
        public Authenticator.AuthRequest request;
        public Authenticator.AuthResult result;

        public Envelope() {
            this.request = null;
            this.result = null;
        }

        public Envelope clone() {
            Envelope env = new Envelope();
            env.request = this.request.clone();
            env.result = this.result.clone();
            return env;
        }

    }

    /**
     * Runs on the handler's thread; with a null callback the envelope is discarded.
     */
    void dispatch(Envelope env) {
        if (this.callback != null) {
            RpcClient.Message2 msg = new RpcClient.Message2();
            msg.obj = env;
            msg.what = 1;
            this.callback.onResult(msg);
        }
    }

    class ResponseHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case 2:
                    dispatch((Envelope)msg.obj);
                    RpcClient.this.pruneThreads();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Walks backwards so removing at i does not shift entries still to be visited. The sender may
     * still be alive here and then stays listed until a later prune.
     */
    public void pruneThreads() {
        for (int i = this.threads.size()-1; i >= 0; i--) {
            RpcClient.ClientThread thread = this.threads.get(i);
            if (!thread.isAlive()) {
                this.threads.remove(i);
            }
        }
    }

    class ClientThread extends Thread {

        public ResponseHandler handler;
        public Authenticator.AuthRequest request;

        public ClientThread() {
            handler = null;
            request = null;
        }

        /**
         * Any exception during the exchange becomes a result with message "Application error" and
         * failed left false.
         */
        Authenticator.AuthResult fetch(Authenticator.AuthRequest request) {
            try {
                Authenticator instance = new Authenticator();
                instance.request = request;
                instance.execute();
                return instance.result;
            }
            catch (Exception e) {
                Log2.logError("HttpRpcAsync", "FetchMessages: Exception");
                Authenticator.AuthResult result = new Authenticator.AuthResult();
                result.message = "Application error";
                return result;
            }
        }

        public void run() {

            Authenticator.AuthResult result = this.fetch(this.request);
            RpcClient.Envelope envelope = new RpcClient.Envelope();
            // Fresh clones keep the envelope independent of this thread's fields.
            envelope.request = this.request.clone();
            envelope.result = result.clone();
            android.os.Message responseMessage = this.handler.obtainMessage
                    (2, envelope);
            this.handler.sendMessage(responseMessage);
            Log2.logDebug("HttpRpcAsync", "HttpRpcAsync2.ClientThread.run(): Thread terminated.");
        }
    }

    public boolean send(Authenticator.AuthRequest request) {
        RpcClient.ClientThread thread = new RpcClient.ClientThread();
        thread.handler = this.handler;
        // Cloned so later edits by the caller cannot reach the running request.
        thread.request = request.clone();
        this.threads.add(thread);
        // send always returns true; success or failure arrives only through the callback.
        thread.start();
        return true;
    }

    public void setCallback(RpcClient.Callback callback) {
        this.callback = callback;
    }

}

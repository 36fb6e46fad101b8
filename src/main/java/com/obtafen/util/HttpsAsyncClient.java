/*
 * Runs one HTTP GET or POST on a background thread and reports completion to java.util.Observable
 * listeners. Start builds the client and request from the public url, postData and useGetMethod
 * fields, then starts a RequestThread that calls ReceiveData and posts MSG_TRANSACTION_COMPLETE to
 * a MessageHandler. That handler runs on the Looper of the thread that called Start, copies the
 * current thread's Result into lastResult and notifies observers with a NotifyEvent. Stop shuts
 * the connection manager down, waits for the thread and keeps its result; StartSync instead does a
 * blocking GET on the caller's thread.
 */
package com.obtafen.util;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Observable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

public class HttpsAsyncClient extends Observable{
  public String url = "";
  public String postData = "";
  MessageHandler mIncomingHandler;
  public Result lastResult = null;
  public boolean useGetMethod = false;

  /**
   * Outcome of one request: completed is set only when a response body was read, reachable is
   * cleared when the host name cannot be resolved, and statusCode holds the HTTP status as text.
   */
  public static class Result implements Cloneable{
    public boolean completed = false;
    public String body = "";
    public boolean reachable = true;
    public String statusCode = "";
    public String errorMessage = "";

    @Override
    public Result clone(){
      try {
        return (Result)super.clone();
      } catch (CloneNotSupportedException e) {
        throw new InternalError();
      }
    }
  }

  /**
   * Holds its own Result, which the worker thread writes and the handler thread or Stop reads, so
   * each access takes the lock on that object.
   */
  static class RequestThread extends Thread{
    private final HttpClient client;
    private final HttpPost post;
    private final HttpGet get;
    private final Result result = new Result();

    public RequestThread(HttpClient client, HttpPost post, HttpGet get) {
        this.client = client;
        this.post = post;
        this.get = get;
    }
    public MessageHandler handler;

    public Result getResult(){
      synchronized(result){
        return result.clone();
      }
    }

    /**
     * Copies field by field instead of replacing the reference, because result is also the lock
     * object and must stay the same instance.
     */
    public void setResult(Result r){
      synchronized(result){
        result.body = r.body;
        result.statusCode = r.statusCode;
        result.completed = r.completed;
        result.errorMessage = r.errorMessage;
        result.reachable = r.reachable;
      }
    }

    /**
     * The message carries this thread so the handler can tell it apart from a thread started
     * later.
     */
    @Override
    public void run() {
      Result r = ReceiveData(this.client, this.post, this.get);
      this.setResult(r);
      handler.sendMessage(handler.obtainMessage(HttpsAsyncClient.MSG_TRANSACTION_COMPLETE, this));
    }
  }

  public static final int MSG_TRANSACTION_COMPLETE = 1;
  /**
   * Created inside Start, so it binds to the calling thread's Looper; Start must therefore run on
   * a thread that has one.
   */
  class MessageHandler extends Handler{

    @Override
    public void handleMessage(Message msg){
      switch(msg.what){
      case MSG_TRANSACTION_COMPLETE:
        // mThread is null once Stop has run, or is a newer thread after Start. The late message is
        // then dropped and observers are not notified.
        if(mThread != null && msg.obj == mThread){
          lastResult = mThread.getResult();
          NotifyListener(MSG_TRANSACTION_COMPLETE);
        }
        break;
      default:
        super.handleMessage(msg);
      }
    }
  }

  public static class NotifyEvent{
    public int type = 0;
  }
  private void NotifyListener(int type){
    NotifyEvent e = new NotifyEvent();
    e.type = type;
    setChanged();
    notifyObservers(e);
  }

  public Result GetLastResult(){
    return lastResult;
  }

  /**
   * True while the worker thread is still executing.
   */
  public boolean IsRunning(){
    return ((mThread != null) && mThread.isAlive()) ? true : false;
  }

  private HttpClient mHttpClient = null;
  private HttpParams mParams = null;
  private RequestThread mThread = null;
  private ClientConnectionManager mConMng = null;
  private SchemeRegistry mSchemeRegistry = null;
  private HttpPost mHttpPost = null;
  private HttpGet mHttpGet = null;
  private URI mUri = null;

  public HttpsAsyncClient(){
    try{
      mParams = new BasicHttpParams();
      mSchemeRegistry = new SchemeRegistry();
      SSLContext ctx = SSLContext.getInstance("TLS");
      SSLSocketFactory.getDefault();
    }catch(Exception e){System.out.print(e);}
  }

  /**
   * Stops any earlier request first, so at most one worker is tracked. Returns false if building
   * the request fails, for example when url is not a valid URI; otherwise the result arrives later
   * through observers.
   */
  public boolean Start(){
    Stop();

    try{
      mParams = new BasicHttpParams();

      mConMng = new ThreadSafeClientConnManager(mParams, mSchemeRegistry);
      mHttpClient = new DefaultHttpClient();
      mConMng = mHttpClient.getConnectionManager();
      mUri = URI.create(url);
      if(useGetMethod){
        mHttpPost = null;
        mHttpGet = new HttpGet(mUri);
      }else{
        mHttpPost = new HttpPost(mUri);
        mHttpGet = null;
        StringEntity postEntity = new StringEntity(postData, "UTF-8"); 
        mHttpPost.setEntity(postEntity);
      }
      mThread = new RequestThread(mHttpClient, mHttpPost, mHttpGet);
      mIncomingHandler = new MessageHandler();
      mThread.handler = mIncomingHandler;
      mThread.start();
      return true;
    }catch(Exception e){}
    finally{
    }
    return false;
  }

  /**
   * Blocking GET of url on the calling thread; every Exception is caught, and the method then
   * returns true.
   */
  public boolean StartSync(){
    HttpClient client = null;
    try{
      client = new DefaultHttpClient();

      URI uri = URI.create(url);
      HttpGet get = new HttpGet(uri);
      HttpResponse response = client.execute(get);

      HttpEntity entity = response.getEntity();
      if (entity != null) {
        InputStream instream = entity.getContent();
        byte[] b = new byte[100];
        StringBuilder sb = new StringBuilder();
        int l;
        try{
          while ((l = instream.read(b)) > 0) {
            sb.append(new String(b).substring(0, l));
          }
        }catch(Exception e){
        }finally{
          get.abort();
        }
      }

      try{
        client.getConnectionManager().shutdown();
      }catch (Exception e) {
      }
      finally{
      }
    }catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }catch(Exception e){
      // no processing
    }finally{
      if(client != null){
        try{
          client.getConnectionManager().shutdown();
        }catch (Exception e) {
        }
      }
    }
    return true;
  }


  /**
   * Shutting the connection manager down makes a running request fail, so join returns. The
   * thread's result is kept, and mThread is cleared so that a late completion message is ignored.
   */
  public void Stop(){
    if((mThread != null) && (mHttpClient != null)){
      try{
        mHttpClient.getConnectionManager().shutdown();
        mThread.join();
        lastResult = mThread.getResult();
      }catch(Exception e){}
      finally{}
      mThread = null;
    }
  }


  /**
   * Sends the POST when post is non-null, and the GET otherwise. The body is collected in 100-byte
   * chunks and decoded as UTF-8 only after the whole stream is read, so a multi-byte character
   * split across chunks still decodes correctly.
   */
  private static Result ReceiveData(final HttpClient client, final HttpPost post, final HttpGet get){
    Result res = new Result();
    res.reachable = true;
    String serverAddress = "";
    try {
      BasicHttpContext ctx = new BasicHttpContext();
      res.reachable = true;
      HttpResponse response = null;
      if(null != post){
        serverAddress = post.getURI().getHost();
        response = client.execute(post, ctx);
      }else{
        serverAddress = get.getURI().getHost();
        response = client.execute(get, ctx);
      }
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        InputStream instream = entity.getContent();
        byte[] b = new byte[100];
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        int l;
        while ((l = instream.read(b)) >= 0) {
          bb.write(b, 0, l);
        }
        entity.consumeContent();
        res.statusCode = String.valueOf(response.getStatusLine().getStatusCode());
        res.body = bb.toString("UTF-8");
        res.completed = true;
      }
    }catch(UnknownHostException she){
      res.errorMessage = she.getMessage().equals(serverAddress) ? "Keine Internet Verbindung" : she.getMessage();
      res.reachable = false;
    }catch(Exception e){
      res.errorMessage = e.getMessage();
      if(post != null){
        post.abort();
      }
      if(get != null){
        get.abort();
      }
    }
    return res;
  }


}

/*
 * Runs one HTTP request on its own thread and reports the result to a listener. The method, cookie
 * flag and context are fixed at construction, but mUri, mHeaders, mParams and the listener are
 * public fields that must be set before start(). run passes them to NetUtils.getInnerHttp and
 * calls onReceive exactly once, with either the response and body stream or nulls and a
 * GetAsyncHttpException. After onReceive returns, the client's connections are shut down, so the
 * body must be read inside the listener.
 */
package net.ixvatro.sqmk.android.lib.utils.net;

import android.content.Context;

import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.IXVATROApplication;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.GetAsyncHttpException;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils.OnGetAsyncHttpListener;

/**
 * 
 * this class use from NetUtils Class.
 *           
 * create connect Http and send to client.
 *
 */
final class Sender extends Thread {
    
/** http connect method. */
    private final int method;
    
    /** save cookie automatically. */
    private final boolean syncCookie;
    
    /** android context. */
    private final Context context;
    
    /** URI. */
    public String mUri;
    
    /** parameter as URL. */
    public Map<String, String> mParams;
    
    /** headers. */
    public Map<String, List<String>> mHeaders;
    
    /** listener. */
    public OnGetAsyncHttpListener mOnGetAsyncHttpListener;

    /**
     * Instantiates a new sender.
     * 
     * @param method the method
     * @param syncCookie the sync cookie
     * @param context the context
     */
    Sender(final int method, final boolean syncCookie, final Context context) {
        super();
        this.method = method;
        this.syncCookie = syncCookie;
        this.context = context;
    }

    @Override
    public void run() {
        HttpClientResponce responce = null;
        try {
            GetAsyncHttpException exception = null;
            try {
                // getInnerHttp rethrows checked exceptions unchecked via sneakyThrow, so catching
                // Exception covers every failure.
                responce = NetUtils.getInnerHttp(method, mUri, mHeaders, mParams, syncCookie, context);
            } catch (Exception ex) {
                exception = new GetAsyncHttpException();
                exception.initCause(ex);
                IXVATROApplication.printStackTrace(this, ex);
                responce = null;
            }
            if (responce == null) {
                mOnGetAsyncHttpListener.onReceive(mUri, null, null, exception);
            } else {
                mOnGetAsyncHttpListener.onReceive(
                        mUri, responce.getHttpResponce(), responce.getResponce(), exception);
            }
        } finally {
            // Only a successful call leaves a client to release; on failure getInnerHttp already
            // shut its own client down.
            if (responce != null) {
                try {
                    responce.getHttpClient().getConnectionManager().shutdown(); 
                } catch (Exception e) {
                    IXVATROApplication.printStackTrace(this, e);
                }
            }
        }
    }
}

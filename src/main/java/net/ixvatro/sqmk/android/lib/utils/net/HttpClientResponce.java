package net.ixvatro.sqmk.android.lib.utils.net;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * save the client connection info for android.
 *
 */
class HttpClientResponce {
    
    /** response. */
    private HttpResponse mHttpResponse;
        
    /** http client. */
    private DefaultHttpClient mHttpClient;
        
    /** http stream. */
    private InputStream mResponce;

    /**
     * Instantiates a new http client responce.
     * 
     * @param response the response
     * @param mHttpClient the m http client
     * @param mResponce the m responce
     */
    public HttpClientResponce(HttpResponse response, DefaultHttpClient mHttpClient
            , InputStream mResponce) {
        // Keeps the client with its response so the owner can shut down the connection manager
        // once the stream has been read. The stream is the entity content of the response.
        this.mHttpResponse = response;
        this.mHttpClient = mHttpClient;
        this.mResponce = mResponce;
    }

    /**
     * Gets the http client.
     * 
     * @return the http client
     */
    public DefaultHttpClient getHttpClient() {
        // Shutting down this client's connection manager ends the stream from getResponce, so read
        // the stream first.
        return mHttpClient;
    }

    /**
     * Gets the http response.
     * 
     * @return the http response
     */
    public HttpResponse getHttpResponce() {
        return this.mHttpResponse;
    }

    /**
     * Gets the responce.
     * 
     * @return the responce
     */
    public InputStream getResponce() {
        return mResponce;
    }
}

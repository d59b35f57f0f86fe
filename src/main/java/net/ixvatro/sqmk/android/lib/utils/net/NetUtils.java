package net.ixvatro.sqmk.android.lib.utils.net;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * Network Utils
 * 
 * create Thread and HttpClient this corresponds to Cookie
 */
public class NetUtils {

    /** The Constant METHOD_GET. */
    public static final int METHOD_GET = 0;

    /** The Constant METHOD_POST. */
    public static final int METHOD_POST = 1;

    /** The Constant TIME_OUT on 30000 miliseconds. */
    private static final int TIME_OUT = 1000 * 30;

    /** user-Agent setting. */
    private static String sUserAgent = null;

    /**
     * clear all cookie.
     * 
     * @param c the c
     */
    @SuppressWarnings("deprecation")
    public static final void clearCookie(final Context c) {
        // getCookieManager runs first so that the CookieSyncManager instance exists before
        // getInstance() is called below.
        NetUtils.getCookieManager(c).removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * execute async http connection.
     *
     * @param uri URI
     * @param l listener
     */
    public static final void getAsyncHttp(
            final String uri, final Map<String, List<String>> headers, final Map<String, String> params
            , final OnGetAsyncHttpListener l) {
        // Cookies are not stored here, so the context is never read and null is passed.
        innerGetAsyncHttp(METHOD_GET, uri, headers, params, l, false, null);
    }

    /**
     * execute async http connection.
     * 
     * @param uri URI
     * @param l listener
     * @param context the context
     */
    public static final void getAsyncHttpWithCookie(
            final String uri, final Map<String, List<String>> headers, final Map<String, String> params
            , final OnGetAsyncHttpListener l, final Context context) {
        innerGetAsyncHttp(METHOD_GET, uri, headers, params, l, true, context);
    }

    /**
     * get cookie manager.
     * .
     * @param context the context
     * @return the cookie manager
     */
    @SuppressWarnings("deprecation")
    public static final CookieManager getCookieManager(final Context context) {
        // getInstance() throws until createInstance() has run once; the first call creates the
        // instance from the application context, so no Activity is held.
        try {
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            CookieSyncManager.createInstance(context.getApplicationContext());
            CookieSyncManager.getInstance().sync();
        }
        CookieManager.getInstance().acceptCookie();
        CookieManager.getInstance().removeExpiredCookie();
        return CookieManager.getInstance();
    }

    /**
     * request and return instance.
     * 
     * @param method the method
     * @param uri the uri
     * @param headers the headers
     * @param params the params
     * @param storeCookie the store cookie
     * @param context the context
     * @return the inner http
     */
    @SuppressWarnings("checkstyle:finalparameters")
    static final HttpClientResponce getInnerHttp(final int method, String uri,
            final Map<String, List<String>> headers, final Map<String, String> params,
            final boolean storeCookie, final Context context) {

        URL url;
        HttpResponse httpResponse = null;
        InputStream in = null;
        DefaultHttpClient httpClient = null;
        try {
            url = new URL(uri);
            try {
                url.toURI();
            } catch (URISyntaxException notEncoded) {
                try {
                    uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                            url.getPath(), url.getQuery(),
                            url.getRef()).toURL().toString();
                } catch (URISyntaxException e) {
                    // keep the uri as given
                }
            }

            // A new client is built on every call; Sender shuts down its connection manager after
            // the listener returns.
            httpClient = null;
            {
                KeyStore trustStore = KeyStore
                        .getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                // Registered for https on port 443, replacing the default https scheme of this
                // client.
                SSLSocketFactory socketFactory = new AnonymouseSSLSocketFactory(trustStore);
                socketFactory.setHostnameVerifier(
                        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                Scheme sch = new Scheme("https", socketFactory,
                        443);

                httpClient = new DefaultHttpClient();
                httpClient.getConnectionManager().getSchemeRegistry().register(sch);
            }
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
            httpContext.setAttribute("http.protocol.expect-continue", false);
            httpContext.setAttribute("http.protocol.content-charset", "UTF-8");

            HttpUriRequest request = null;

            if (method == METHOD_GET) {
                {
                    HttpParams p = httpClient
                            .getParams();
                    // Timeouts of 30000 ms and the cookie policy are set here for GET; POST sets
                    // the same timeouts and keeps the default cookie policy.
                    HttpConnectionParams.setConnectionTimeout(p,
                            TIME_OUT);
                    HttpConnectionParams.setSoTimeout(p, TIME_OUT);
                    p.setParameter("http.protocol.cookie-policy",
                            "compatibility");

                    // For GET, the entries are appended to the URI as a UTF-8 url-encoded query.
                    if (params != null && !params.isEmpty()) {
                        List<NameValuePair> query = new ArrayList<NameValuePair>();
                        for (Entry<String, String> entry : params
                                .entrySet()) {
                            query.add(new BasicNameValuePair(entry.getKey(),
                                    entry.getValue()));
                        }
                        uri += (uri.indexOf('?') < 0 ? "?" : "&")
                                + URLEncodedUtils.format(query, "UTF-8");
                    }

                }

                request = new HttpGet(uri);
            } else {
                request = new HttpPost(uri);
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIME_OUT);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIME_OUT);
                // Form fields are sent url-encoded in UTF-8; null params sends an empty form body.
                List<NameValuePair> log = new ArrayList<NameValuePair>();

                if (params != null) {
                    for (Entry<String, String> entry : params.entrySet()) {
                        log.add(new BasicNameValuePair(entry.getKey(),
                                entry.getValue()));
                    }
                }

                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(log, "UTF-8"));
            }

            // Locale.toString() uses an underscore, e.g. "ja_JP".
            request.addHeader("Accept-Language", Locale.getDefault().toString());
            // sUserAgent is static, so a value given to setUserAgent applies to every later
            // request on every thread.
            if (sUserAgent != null) {
                request.addHeader("User-Agent", sUserAgent);
            }
            if (headers != null) {
                for (Entry<String, List<String>> entry : headers.entrySet()) {
                    List<String> value = entry.getValue();
                    // Each list element adds its own header line, so a key with two values is sent
                    // twice. A null list throws NullPointerException.
                    for (int i = 0; i < value.size(); i++) {
                        request.addHeader(entry.getKey(), value.get(i));
                    }
                }
            }

            httpResponse = httpClient.execute(request, httpContext);
            
            // The context must be non-null here. Cookies are stored under the re-encoded uri, so
            // they match the address actually requested.
            if (storeCookie) {
                Header[] cookies = httpResponse.getHeaders("SET-COOKIE");
                CookieManager manager = NetUtils.getCookieManager(context);
                for (int i = 0; i < cookies.length; i++) {
                    manager.setCookie(uri, cookies[i].getValue());
                }
                manager.removeExpiredCookie();
                CookieSyncManager.getInstance().sync();
            }

            in = httpResponse.getEntity() != null ? httpResponse.getEntity().getContent()
                    : new ByteArrayInputStream(new byte[0]);
            return new HttpClientResponce(httpResponse, httpClient, in);

        } catch (Exception e) {
            // Checked exceptions leave unchanged and undeclared; Sender catches Exception and
            // hands them to the listener.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * true async http connectionmethod core. we can set uri ,and params for http method. and we hit the
     * listener for receive responce.
     *
     * @param method connection method as METHOD_GET,METHOD_POST
     * @param mUri URI
     * @param mParams param as URL
     * @param mOnGetAsyncHttpListener listener
     */
    public static final void innerGetAsyncHttp(
            final int method, final String mUri, final Map<String, List<String>> mHeaders,
            final Map<String, String> mParams, final OnGetAsyncHttpListener mOnGetAsyncHttpListener
            , final boolean syncCookie, final Context context) {
        // The fields are assigned before start(), so the new thread sees them. Each call runs on
        // its own thread, and the listener is called on that thread.
        Sender s = new Sender(method, syncCookie, context);
        s.mUri = mUri;
        s.mHeaders = mHeaders;
        s.mParams = mParams;
        s.mOnGetAsyncHttpListener = mOnGetAsyncHttpListener;
        s.start();
    }

    /**
     * execute async http connection by POST.
     *
     * @param uri URI
     * @param l listener
     */
    public static final void postAsyncHttp(
            final String uri, final Map<String, List<String>> headers, final Map<String, String> params
            , final OnGetAsyncHttpListener l) {
        innerGetAsyncHttp(METHOD_POST, uri, headers, params, l, false, null);
    }

    /**
     * execute async http connection by POST.
     * 
     * @param uri URI
     * @param l listener
     * @param context the context
     */
    public static final void postAsyncHttpWithCookie(
            final String uri, final Map<String, List<String>> headers, final Map<String, String> params
            , final OnGetAsyncHttpListener l, final Context context) {
        innerGetAsyncHttp(METHOD_POST, uri, headers, params, l, true, context);
    }

    /**
     * set setting value as User-Agent.
     * @param tmp
     */
    public static void setUserAgent(String tmp) {
        // Null stops the User-Agent header from being added.
        sUserAgent = tmp;
    }

    /**
     * rethrows the given exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable passes through. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * Listener of an async http request, called on the request's thread. On failure resp and is
     * are null and e holds the cause.
     */
    public interface OnGetAsyncHttpListener {
        void onReceive(String url, HttpResponse resp, InputStream is, GetAsyncHttpException e);
    }

    /**
     * An async http request failed; the cause holds the reason.
     */
    public static class GetAsyncHttpException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}

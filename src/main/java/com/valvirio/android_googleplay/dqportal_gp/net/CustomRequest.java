/*
 * Sends a Volley request to the portal and turns the JSON reply into an object of the requested
 * class. getHeaders adds a form Content-Type for POST and, when asked, the WebView cookies for the
 * portal domain. getParams hands Volley the map given to the constructor as form fields.
 * parseNetworkResponse accepts only replies flagged as successful, and deliverResponse then passes
 * the parsed object to the listener.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valvirio.android_googleplay.dqportal_gp.Facade;
import com.valvirio.android_googleplay.dqportal_gp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRequest<T> extends Request<T> {

    /** Content type for request. */
    private static final String PROTOCOL_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Gson target type for the reply's "data" object.
     */
    private final Class<T> responseClass;
    private final Response.Listener<T> listener;
    /**
     * Despite its name, this map is sent as form parameters through getParams, not as HTTP
     * headers, and it may be null.
     */
    private final Map<String, String> headers;
    private final boolean withCookies;

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param urlString URL of the request to make
     * @param method request method
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of parameters sent with the request
     * @param listener Listener to receive the parsed response
     * @param errorListener Error listener
     * @param withCookies whether the portal's cookies are added to the headers
     */
    public CustomRequest(
            int method,
            String urlString,
            Map<String, String> headers,
            Class<T> clazz,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener,
            boolean withCookies) {
        super(method, urlString, errorListener);
        this.headers = headers;
        this.responseClass = clazz;
        this.listener = listener;
        this.withCookies = withCookies;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> h = super.getHeaders();
        // Volley's default headers are an immutable empty map, so it is swapped for a HashMap
        // before any entry is put into it.
        if (h == null || h.equals(Collections.emptyMap())) {
            h = new HashMap<>();
        }

        int method = getMethod();
        if (method == Method.POST) {
            h.put("Content-Type", PROTOCOL_CONTENT_TYPE);
        }

        if (this.withCookies) {
            addCookies(h);
        }

        return h;
    }

    @Override
    protected Map<String, String> getParams() {
        return this.headers;
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json;
        Response<T> returnResponse;
        try {
            Map<String, String> headers = response.headers;
            Gson gson = new Gson();
            JSONObject jsonObject = null;

            // Decodes the body with the charset named in Content-Type; Volley's parser falls back
            // to ISO-8859-1 when none is given.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            jsonObject = new JSONObject(json);

            if (jsonObject.has("success") && "true".equals(jsonObject.getString("success")) && jsonObject.has("data")) {
                returnResponse = Response.success(gson.fromJson(jsonObject.getString("data"), responseClass), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                returnResponse = Response.error(new CustomError("error"));
            }

        } catch (UnsupportedEncodingException e) {
            // A bad charset, malformed JSON or data that does not fit responseClass each end as a
            // ParseError passed to the error listener.
            returnResponse = Response.error(new ParseError(e));
        } catch (JSONException je) {
            returnResponse = Response.error(new ParseError(je));
        } catch (JsonSyntaxException jse) {
            returnResponse = Response.error(new ParseError(jse));
        }

        return returnResponse;
    }


    /**
     * Puts the WebView's cookies for the portal domain in front of any Cookie header already
     * present. With an existing "b=2" and the WebView cookie "a=1", the header becomes "a=1; b=2".
     * Nothing changes when the WebView holds no cookie for the domain.
     */
    private void addCookies(Map<String, String> headers) {
        final String domain = Facade.getInstance().getString(R.string.portal_top_domain);
        final String cookie = CookieManager.getInstance().getCookie(domain);

        if (!TextUtils.isEmpty(cookie)) {
            StringBuilder cookieValue = new StringBuilder();
            cookieValue.append(cookie);
            if (headers.containsKey("Cookie")) {
                cookieValue.append("; ").append(headers.get("Cookie"));
            }
            headers.put("Cookie", cookieValue.toString());
        }

    }

    /**
     * URL-encodes each key and value and joins them as key=value&, so {"q":"a b"} in UTF-8 becomes
     * "q=a+b&". A null map gives null, and an unknown encoding throws a RuntimeException.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = null;
        if (params == null) {
            return null;
        }
        else {
            encodedParams = new StringBuilder();
        }

        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }


    }

    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] body = encodeParams(this.headers, getParamsEncoding());
        // The bytes returned come from Volley's own getBody, which encodes getParams(), that is,
        // the same map.
        return super.getBody();
    }


}

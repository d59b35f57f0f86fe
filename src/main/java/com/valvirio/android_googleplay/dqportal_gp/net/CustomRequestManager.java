/*
 * Builds portal requests from a path relative to the portal base URL and queues them through the
 * Facade, together with the caller's tag object. Each public method fixes the path, the HTTP
 * method, the response class and whether WebView cookies are sent, and then calls request.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import com.android.volley.Request;
import com.android.volley.Response;
import com.valvirio.android_googleplay.dqportal_gp.ContentInfo;
import com.valvirio.android_googleplay.dqportal_gp.Facade;

import java.util.Map;

public class CustomRequestManager {

    //////////////////////////////////////////////////////////////////////////
    // Getcopyright
    //////////////////////////////////////////////////////////////////////////
    public static void getCopyright(
            Response.Listener<CopyrightVO> successListener,
            Response.ErrorListener failureListener,
            Object tagObject) {
        request("/getcopyright/", Request.Method.GET, null, CopyrightVO.class, successListener, failureListener, false, tagObject);
    }


    //////////////////////////////////////////////////////////////////////////
    // GetLeftMenu
    //////////////////////////////////////////////////////////////////////////
    public static void getLeftMenu(
            boolean withCookies,
            Response.Listener<LeftMenuConnectorVO> successListener,
            Response.ErrorListener failureListener,
            Object tagObject) {
        // The query string is fixed, and the caller chooses whether WebView cookies are attached.
        request("/getleftmenu/?os=A", Request.Method.GET, null, LeftMenuConnectorVO.class, successListener, failureListener, withCookies, tagObject);
    }


    //////////////////////////////////////////////////////////////////////////
    // request
    //////////////////////////////////////////////////////////////////////////
    private static void request(
            String url,
            int method,
            Map<String, String> headers,
            Class responseClass,
            Response.Listener successListener,
            Response.ErrorListener failureListener,
            boolean withCookies,
            Object tagObject) {
        // The path is appended verbatim to the base URL, for example the base followed by
        // "/getcopyright/".
        final String urlString = ContentInfo.getPortalUrl() + url;

        // Raw types leave the listener unchecked against responseClass, so a listener written for
        // another type fails with a ClassCastException when a response is delivered.
        final CustomRequest request =
                new CustomRequest(method, urlString, headers, responseClass, successListener, failureListener, withCookies);

        Facade.getInstance().addToRequestQueue(request, tagObject);

    }

}

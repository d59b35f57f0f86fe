/*
 * Builds one HTTP request to the backend, sends it, and keeps the answer. The first constructor
 * takes a JSON body for any method. The second builds a whole multipart POST body in memory up
 * front. connect then writes that body in 8192-byte chunks and reports the percent sent to the
 * progress callback. It reads the whole answer into data, sets statusCode, and turns a status of
 * 400 or more into an NCMBException built from the JSON error.
 */
package com.calralix.cloud.mb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the backend: a JSON body, or a file upload (multipart/form-data: the part "file"
 * and one part for each field). An answer of 400 or more is the error {"code":..., "error":...}.
 */
class CommonConnection {
    private final String url;
    private final CommonConstant.ConnectType type;
    private final String sessionToken;
    private final String contentType;
    private final byte[] body;
    /**
     * Set by the multipart constructor or by setProgressCallback; while it is null, no progress is
     * reported.
     */
    private ProgressCallback progressCallback = null;
    /**
     * The answer, once connect returned.
     */
    int statusCode = 0;
    /**
     * Raw bytes of the answer; they stay null if connect fails before any answer is read.
     */
    byte[] data = null;

    CommonConnection(String url, CommonConstant.ConnectType type, String sessionToken, String jsonBody) {
        this.url = url;
        this.type = type;
        this.sessionToken = sessionToken;
        this.contentType = "application/json";
        this.body = jsonBody == null ? null : jsonBody.getBytes(StandardCharsets.UTF_8);
    }

    CommonConnection(String url, byte[] data, String mimeType, String sessionToken, JSONObject fields, ProgressCallback progressCallback) {
        this.url = url;
        this.type = CommonConstant.ConnectType.POST;
        this.sessionToken = sessionToken;
        this.progressCallback = progressCallback;
        String boundary = UUID.randomUUID().toString();
        this.contentType = "multipart/form-data; boundary=" + boundary;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file part's filename is the last path segment of url; for example, ".../files/a.png"
        // gives "a.png".
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + url.substring(url.lastIndexOf('/') + 1) + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        if (data != null) {
            out.write(data, 0, data.length);
        }
        StringBuilder tail = new StringBuilder("\r\n");
        // fields must not be null. Each value is written as its string form after the file bytes,
        // and the boundary that closes the body ends with "--".
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            tail.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(key)
                    .append("\"\r\n\r\n").append(fields.opt(key)).append("\r\n");
        }
        tail.append("--").append(boundary).append("--\r\n");
        byte[] tailBytes = tail.toString().getBytes(StandardCharsets.UTF_8);
        out.write(tailBytes, 0, tailBytes.length);
        this.body = out.toByteArray();
    }

    void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * Sends the request and reads the answer.
     *
     * @return null on success, else the backend's error, or the I/O error
     */
    NCMBException connect() {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod(type.toString());
            if (sessionToken != null) {
                http.setRequestProperty("X-Session-Token", sessionToken);
            }
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", contentType);
                // Fixed-length mode sends the exact byte count as the request's length.
                http.setFixedLengthStreamingMode(body.length);
                OutputStream out = http.getOutputStream();
                int sent = 0;
                int percent = -1;
                // A do-while, so an empty body still makes one pass and reports 0 percent once.
                // For a 20000-byte body, the chunks end at 8192, 16384 and 20000 bytes, so the
                // reports are 40, 81 and 100.
                do {
                    int n = Math.min(8192, body.length - sent);
                    out.write(body, sent, n);
                    sent += n;
                    // The callback fires only when the integer percent changes. Math.max avoids
                    // dividing by zero for an empty body, and the long multiplication keeps
                    // sent*100 from overflowing.
                    if (progressCallback != null && sent * 100L / Math.max(1, body.length) != percent) {
                        percent = (int) (sent * 100L / Math.max(1, body.length));
                        progressCallback.done(percent);
                    }
                } while (sent < body.length);
                out.close();
            }
            statusCode = http.getResponseCode();
            // Error answers come from getErrorStream, which can be null. In that case data is
            // empty, parsing it as JSON fails, and connect returns an NCMBException that wraps the
            // JSONException.
            InputStream in = statusCode < 400 ? http.getInputStream() : http.getErrorStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                res.write(buf, 0, n);
            }
            data = res.toByteArray();
            if (statusCode >= 400) {
                JSONObject error = new JSONObject(getResponse());
                // optString turns a missing code or error into an empty string.
                return new NCMBException(error.optString("code"), error.optString("error"));
            }
            return null;
        } catch (IOException | JSONException e) {
            return new NCMBException(e);
        } finally {
            if (http != null) {
                // Runs on every path, including the early return of a backend error.
                http.disconnect();
            }
        }
    }

    /**
     * @return the answer's body, or null before an answer came
     */
    String getResponse() {
        // Decodes the bytes again as UTF-8 on each call.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}

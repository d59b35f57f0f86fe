package com.calralix.cloud.mb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search in one collection of the backend: GET its URL with where={conditions}.
 */
public class NCMBQuery<T extends NCMBObject> {
    private final Class<T> clazz;
    private final JSONObject where = new JSONObject();

    private NCMBQuery(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * @return a query on the collection of clazz
     */
    public static <T extends NCMBObject> NCMBQuery<T> forClass(Class<T> clazz) {
        return new NCMBQuery<T>(clazz);
    }

    /**
     * Keeps only records whose field key equals value.
     */
    public NCMBQuery<T> whereEqualTo(String key, Object value) {
        try {
            where.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Searches now.
     *
     * @return the first matching record, or null when none matches
     */
    public T getFirst() throws NCMBException {
        try {
            String url = NCMBObject.createObject(clazz).getBaseUrl() + "?where=" + URLEncoder.encode(where.toString(), "UTF-8") + "&limit=1";
            CommonConnection con = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getSessionToken(), null);
            NCMBException e = con.connect();
            if (e != null) {
                throw e;
            }
            JSONArray results = new JSONObject(con.getResponse()).getJSONArray("results");
            return results.length() == 0 ? null : NCMBObject.createObject(clazz, results.getJSONObject(0));
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new NCMBException(e);
        }
    }
}

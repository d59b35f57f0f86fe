package com.calralix.cloud.mb;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of the backend: its fields (objectId among them), the operations not saved yet, and
 * the local files under getDir("NCMB").
 */
public abstract class NCMBObject {
    final Object lock = new Object();
    private JSONObject fields = new JSONObject();
    private final Map<String, NCMBFieldOperation> operations = new HashMap<String, NCMBFieldOperation>();

    /**
     * Sets a field of the record; the next save sends it.
     */
    private static class SetOperation implements NCMBFieldOperation {
        private final Object value;

        SetOperation(Object value) {
            this.value = value;
        }

        @Override
        public Object encode() {
            return value == null ? JSONObject.NULL : value;
        }

        @Override
        public Object apply(Object oldValue, NCMBObject object, String key) {
            return value;
        }

        @Override
        public NCMBFieldOperation merge(NCMBFieldOperation previousOperation) {
            return this;
        }
    }

    /**
     * set a value; it is sent with the next save
     *
     * @param key field name
     * @param value field value
     */
    public void put(String key, Object value) {
        synchronized (lock) {
            NCMBFieldOperation operation = new SetOperation(value);
            NCMBFieldOperation previous = operations.get(key);
            operations.put(key, previous == null ? operation : operation.merge(previous));
            try {
                fields.put(key, operation.apply(fields.opt(key), this, key));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    Object getField(String key) {
        synchronized (lock) {
            return fields.opt(key);
        }
    }

    String getStringField(String key) {
        Object value = getField(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * @return the record's id on the backend, null until it is saved
     */
    public String getObjectId() {
        return getStringField("objectId");
    }

    void setObjectId(String objectId) {
        synchronized (lock) {
            try {
                fields.put("objectId", objectId);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * @return this object
     */
    @SuppressWarnings("unchecked")
    public <T extends NCMBObject> T getData() {
        return (T) this;
    }

    /**
     * @return true while some field is not saved
     */
    public boolean isDirty() {
        synchronized (lock) {
            return !operations.isEmpty();
        }
    }

    /**
     * @return the operations not saved yet
     */
    Map<String, NCMBFieldOperation> getOperations() {
        synchronized (lock) {
            return new HashMap<String, NCMBFieldOperation>(operations);
        }
    }

    JSONObject encodeFields(Map<String, NCMBFieldOperation> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, NCMBFieldOperation> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue().encode());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Takes the backend's answer to a save: the sent operations are done, and the answer's fields
     * (objectId, createDate, updateDate) are set. An operation put again meanwhile stays.
     */
    void handleResponse(String connectType, JSONObject json, Map<String, NCMBFieldOperation> map) {
        synchronized (lock) {
            for (Map.Entry<String, NCMBFieldOperation> entry : map.entrySet()) {
                if (operations.get(entry.getKey()) == entry.getValue()) {
                    operations.remove(entry.getKey());
                }
            }
            try {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, json.get(key));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    void setDefaultFields() {
    }

    protected void prepareForSave() {
    }

    /**
     * Removes the local copy of this object; by default there is none.
     */
    protected void deleteLocal() {
    }

    /**
     * @return the URL of this object's collection on the backend
     */
    abstract String getBaseUrl();

    /**
     * save the object in the background
     *
     * @param callback called on the main thread when done, may be null
     */
    public void save(final SaveCallback callback) {
        new AsyncTask<Void, Void, NCMBException>() {
            @Override
            protected NCMBException doInBackground(Void... args) {
                try {
                    saveObject();
                    return null;
                } catch (NCMBException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(NCMBException e) {
                if (callback != null) {
                    callback.complete(null, e);
                }
            }
        }.execute();
    }

    /**
     * save the object now
     */
    public void saveToServer() throws NCMBException {
        saveObject();
    }

    /**
     * Creates the record (POST) while it has no objectId, else updates it (PUT). The current
     * installation is then kept in its local file.
     */
    private void saveObject() throws NCMBException {
        prepareForSave();
        Map<String, NCMBFieldOperation> map = getOperations();
        CommonConstant.ConnectType type = getObjectId() == null ? CommonConstant.ConnectType.POST : CommonConstant.ConnectType.PUT;
        String url = type == CommonConstant.ConnectType.POST ? getBaseUrl() : getBaseUrl() + "/" + getObjectId();
        CommonConnection con = new CommonConnection(url, type, NCMBUser.getSessionToken(), encodeFields(map).toString());
        NCMBException e = con.connect();
        if (e != null) {
            throw e;
        }
        try {
            handleResponse(type.toString(), new JSONObject(con.getResponse()), map);
        } catch (JSONException exception) {
            throw new NCMBException(exception);
        }
        if (this == NCMBInstallation.currentInstallation) {
            JSONObject json = new JSONObject();
            try {
                synchronized (lock) {
                    json.put("class", getClass().getName()).put("data", new JSONObject(fields.toString()));
                }
            } catch (JSONException exception) {
                throw new NCMBException(exception);
            }
            saveFile(NCMB.context, "currentInstallation", json);
        }
    }

    /**
     * Makes an object of a subclass through its no-argument constructor.
     */
    static <T extends NCMBObject> T createObject(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            object.setDefaultFields();
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Makes an object with the given fields, as the backend answered them.
     */
    static <T extends NCMBObject> T createObject(Class<T> clazz, JSONObject data) {
        T object = createObject(clazz);
        NCMBObject base = object;
        synchronized (base.lock) {
            base.fields = data;
        }
        return object;
    }

    /**
     * @return the object kept in a local file, or null when there is none
     */
    static NCMBObject loadObject(Context context, String fileName) {
        JSONObject json = readJsonFile(new File(context.getDir("NCMB", Context.MODE_PRIVATE), fileName));
        try {
            return json == null ? null : createObject(Class.forName(json.getString("class")).asSubclass(NCMBObject.class), json.getJSONObject("data"));
        } catch (JSONException | ClassNotFoundException e) {
            return null;
        }
    }

    static void saveFile(Context context, String fileName, JSONObject json) {
        File file = new File(context.getDir("NCMB", Context.MODE_PRIVATE), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            NCMB.logError("com.calralix.cloud.mb.NCMBObject", "cannot save " + file, e);
        }
    }

    static void clearFile(Context context, String fileName) {
        new File(context.getDir("NCMB", Context.MODE_PRIVATE), fileName).delete();
    }

    static void deleteFile(Context context, String fileName) {
        clearFile(context, fileName);
    }

    /**
     * @return the JSON in the file, or null when it is missing or not JSON
     */
    static JSONObject readJsonFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}

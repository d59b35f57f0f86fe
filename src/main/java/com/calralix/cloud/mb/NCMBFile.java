/*
 * Uploads a byte array under a file name to the server's files endpoint and reads or updates that
 * record as an NCMBObject. Its own dirty flag decides whether saving does anything: only the
 * constructor that takes data sets it, and only a successful server response clears it. Each save
 * first makes sure the file has a name, generating a random unused one if needed. It then queries
 * by name to pick PUT, which sends the encoded fields as JSON only, or POST, which sends the
 * bytes, MIME type and fields. saveWithProgress does this on an AsyncTask that starts a tracked
 * CommonConnectionTask, while saveToServer does it on the calling thread.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  The {@code NCMBFile} for File classes to be uploaded to NCMB
 */

@NCMBClassName(className = "file")
public class NCMBFile extends NCMBObject {
    /**
     * Replaces the base class's change tracking, because isDirty returns only this flag; calling
     * put alone never makes a file need saving.
     */
    boolean dirty = false;
    byte[] data = null;
    /**
     * Keeps the latest outer background task so that a new saveWithProgress call can cancel one
     * that is still pending.
     */
    private AsyncTask<Void, Void, Void> saveTask = null;
    /**
     * Holds each in-flight connection task from just before it runs until its result callback
     * removes it.
     */
    LinkedList<CommonConnectionTask> connectionTasks = null;

    /**
     * Every other constructor chains here, so the task list exists before any save.
     */
    NCMBFile() {
        super();
        connectionTasks = new LinkedList<CommonConnectionTask>();
    }

    /**
     * initialize with a file name
     *
     * @param fileName file name
     */
    public NCMBFile(String fileName) {
        this();
        // Goes through the overridden put, so a name containing "/" throws
        // IllegalArgumentException; a file built from a name alone is not dirty, so saving it
        // finishes at once without a request.
        put("fileName", fileName);
        this.dirty = false;
        this.data = null;
    }

    /**
     * initialize with a file name and the data to upload
     *
     * @param fileName file name
     * @param data file data
     */
    public NCMBFile(String fileName, byte[] data) {
        this(fileName);
        // With data present the file is dirty, so the first save uploads it.
        this.data = data;
        this.dirty = true;
    }
    
    /**
     * get a query to search NCMBFile
     *
     * @return NCMBQuery<NCMBFile>
     */
    public static NCMBQuery<NCMBFile> getQuery() {
        return NCMBQuery.forClass(NCMBFile.class);
    }

    /**
     * Hex form of a random 64-bit value with no leading zeros, for example 255 gives "ff" and -1
     * gives "ffffffffffffffff".
     */
    private String randomHexName() {
        return Long.toHexString(new Random().nextLong());
    }

    /**
     * Loops until a blocking getFirst query finds no file with the candidate name, then stores
     * that name; a query exception ends the loop and propagates to the caller.
     */
    final void generateFileName() throws NCMBException {
        boolean done = false;
        String generateName;
        while (!done) {
            generateName = randomHexName();
            NCMBFile existingFile = getQuery().whereEqualTo("fileName", generateName).getFirst();
            if (existingFile == null) {
              put("fileName", generateName);
              done = true;
            }    
        }
    }

    /**
     * Expects a non-null file name and takes the text after the last dot: "report.pdf" looks up
     * "pdf", while "README" has no dot and falls back to application/octet-stream, as does any
     * extension MimeTypeMap does not know.
     */
    final String getMimeType() {
        String extension = "";
        String fileName = getFileName();
        String mimeType = null;
        if (fileName.lastIndexOf(".") != -1) {
            extension = fileName.substring (fileName.lastIndexOf(".") + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * get the file name
     *
     * @return the file name
     */
    public String getFileName() {
        // Reads the value stored under "fileName" through put.
        return getStringField("fileName");
    }

    /**
     * save NCMBFile to NCMB
     *
     * @param callback callback function once file saved
     */
    @Override
    public void save(SaveCallback callback) {
        // Plain save is the progress save with no progress callback.
        saveWithProgress(callback, null);
    }

    /**
     * save NCMBFile to NCMB with progress generated
     *
     * @param callback callback function once file saved
     * @param progressCallback progress callback function
     */
    public synchronized void saveWithProgress(final SaveCallback callback, final ProgressCallback progressCallback) {
        // When nothing needs uploading, the callback runs at once on the calling thread with a
        // null error and no request is made.
        if (!isDirty()) {
            if (callback != null) {
                callback.complete(null, null);
            }
            return;
        }
        // Cancelling reaches only the outer task; connection tasks it has already started keep
        // running.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        saveTask = new AsyncTask<Void, Void, Void>() {
            // Runs on a background thread, so the blocking name queries below do not hold up the
            // caller, and lookup errors reach the callback from this thread.
            protected Void doInBackground(Void... args) {
                final CommonConstant.ConnectType type;
                // A missing or empty name always means POST with a freshly generated name.
                if (getFileName() == null || getFileName().length() == 0) {
                    type = CommonConstant.ConnectType.POST;
                    try {
                          generateFileName();
                    } catch (NCMBException e) {
                        if (callback != null) {
                            callback.complete(null, e);
                        }
                        return null;
                    }
                } else {
                    NCMBFile existingFile;
                    try {
                        // For a given name, a matching record on the server selects PUT, which
                        // updates metadata only, and no match selects POST, which uploads the
                        // bytes.
                        existingFile = getQuery().whereEqualTo("fileName", getFileName()).getFirst();
                    } catch (NCMBException e) {
                        if (callback != null) {
                            callback.complete(null, e);
                        }
                        return null;
                    }
                    if (existingFile != null) {
                        type = CommonConstant.ConnectType.PUT;
                    } else {
                        type = CommonConstant.ConnectType.POST;
                    }
                }
                // Built after naming, so a generated name is already part of the URL.
                final String url = getFileUrl();
                // The same operations map is passed to handleResponse later so that the response
                // can be applied against it.
                final Map<String, NCMBFieldOperation> map = getOperations();

                final CommonConnection con;
                if (type == CommonConstant.ConnectType.PUT) {
                    // PUT carries the encoded fields as a JSON string and no file bytes.
                    con = new CommonConnection(url,
                        CommonConstant.ConnectType.PUT,
                        NCMBUser.getSessionToken(),
                        encodeFields(map).toString());
                } else {
                    // POST carries the bytes, their MIME type, the encoded fields and the progress
                    // callback.
                    con = new CommonConnection(
                        url,
                            data,
                            getMimeType(),
                            NCMBUser.getSessionToken(),
                            encodeFields(map),
                            progressCallback
                    );
                }
                // A save superseded before this point returns without starting a request and
                // without calling its callback.
                if (isCancelled()) {
                    return null;
                }
                // On success the response is applied and dirty cleared; in both cases the task
                // removes itself and the error, or null, goes to the callback.
                CommonConnectionTask task = new CommonConnectionTask(con, new CommonConnectionCallback() {
                    @Override
                    void onResult(int statusCode, String res, byte[] data, NCMBException e, CommonConnectionTask connectionTask) {
                        connectionTasks.remove(connectionTask);
                        if (e == null) {
                            try {
                                handleResponse(type.toString(), new JSONObject(res), map);
                            } catch (JSONException exception) {}
                            dirty = false;
                        }
                        if (callback != null) {
                            callback.complete(null, e);
                        }
                    }
                });
                // Added before execute so that the removal in onResult finds it.
                connectionTasks.add(task);
                task.execute();
                return null;
            }
        };
        saveTask.execute();
    }

    /**
     * set a value; a fileName containing "/" is rejected
     *
     * @see NCMBObject#put(String, Object)
     */
    @Override
    public void put(String key, Object value) {
        // Only a String containing "/" under "fileName" is rejected, for example "img/a.png"; null
        // and non-string values pass, because the name becomes one path segment of the file URL.
        if (key.equals("fileName") && value != null && (value instanceof String) && ((String) value).contains("/")) {
            throw new IllegalArgumentException("You can not use the \"/\" in the fileName.");
        }
        super.put(key, value);
    }
    
    /**
     * get a string showing the file url
     *
     * @return url of the file
     */
    public String getFileUrl() {
        // For example a name "a.png" gives base + "/a.png", and a null or empty name gives the
        // bare base URL.
        if (getFileName() != null && getFileName().length() > 0) {
            return getBaseUrl() + "/" + getFileName();
        } else {
            return getBaseUrl();
        }
    }

    /**
     * save NCMBFile to NCMB synchronously
     */
    @Override
    public void saveToServer() throws NCMBException {
        // Makes the same name and PUT/POST choice as saveWithProgress but blocks, and errors from
        // naming or the lookup propagate to the caller.
        if (this.isDirty()) {
            final CommonConstant.ConnectType type;
            if (getFileName() == null || getFileName().length() == 0) {
                type = CommonConstant.ConnectType.POST;
                this.generateFileName();
            } else {
                NCMBFile existingFile = getQuery().whereEqualTo("fileName", getFileName()).getFirst();
                if (existingFile != null) {
                    type = CommonConstant.ConnectType.PUT;
                } else {
                    type = CommonConstant.ConnectType.POST;
                }
            }
            final String url = getFileUrl();
            final Map<String, NCMBFieldOperation> map = getOperations();

            final CommonConnection con;
            if (type == CommonConstant.ConnectType.PUT) {
                con = new CommonConnection(url,
                    CommonConstant.ConnectType.PUT,
                    NCMBUser.getSessionToken(),
                    encodeFields(map).toString());
            } else {
                con = new CommonConnection(
                    url,
                    data,
                    this.getMimeType(),
                    NCMBUser.getSessionToken(),
                    this.encodeFields(map),
                    null
                );
            }
            // This synchronous path reports no progress.
            con.setProgressCallback(null);
            // connect returns its error instead of throwing; the error is logged with the response
            // body and thrown, and dirty stays true so that a later save sends again.
            NCMBException err = con.connect();
            if (err != null) {
                NCMB.logError("com.calralix.cloud.mb.NCMBFile", "error: " + con.getResponse(), err);
                throw err;
            } else {
                try {
                    this.handleResponse(type.toString(), new JSONObject(con.getResponse()), map);
                } catch (JSONException exception) {}
                // Only a connection without error clears dirty.
                this.dirty = false;
            }
        }
    }

    /**
     * Not supported for NCMBFile; always throws.
     */
    @Override
    @Deprecated
    public <T extends NCMBObject> T getData() {
        // Calling this always throws.
        throw new UnsupportedOperationException("Please use getData method.");
    }

    @Override
    public boolean isDirty() {
        // Reflects only whether the bytes still need uploading.
        return dirty;
    }

    @Override
    String getBaseUrl() {
        // Joins a string resource, read through NCMB.context, with the files path, so the context
        // must be set; getFileUrl appends the name to this.
        return NCMB.context.getString(com.valvirio.android_googleplay.dqportal_gp.R.string.push_server_url) + "/2013-09-01/files";
    }
}

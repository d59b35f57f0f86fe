/*
 * Holds process-wide engine state in static fields: the Android Context, the frame pacer, the
 * display and text scales, and a random generator. It offers helpers built on these, namely random
 * numbers, regex escaping, UTF-8 conversion, opening resources, assets and app-private files, and
 * text measuring. Loading the class loads the dq2_SLLib native library. setContext and initRandom
 * must run before the helpers that use the Context and Random; without a context the stream
 * openers return null.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Random;

public final class SLFunc {
    static {
        System.loadLibrary("dq2_SLLib");
    }

    static void setScale(float scale) {
        SLFunc.scale = scale;
    }

    static void setTextScale(float scale) {
        SLFunc.textScale = scale;
    }

    public static float getScale() {
        return scale;
    }

    public static float getTextScale() {
        return textScale;
    }

    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void updateObject(SLObject obj) {
        obj.reset();
    }

    /** Releases what a caller is done with: a view leaves the tree that draws it and takes its touches. */
    public static void consume(Object object) {
        // Objects that are not views are ignored.
        if (object instanceof SLView) ((SLView) object).removeFromParent();
    }

    static void setContext(Context toContext) {
        context = toContext;
    }

    public static Context getContext() {
        return context;
    }

    static void initRandom() {
        random = new Random();
    }

    public static String escapeRegex(String regex) {
        String newRegex = "";

        for (int i = 0; i < regex.length(); ++i) {
            String c = regex.substring(i, i + 1);
            // Each regex metacharacter gets a backslash. Example: "a.b" becomes "a\.b".
            if ("\\*+.?{}()[]^$-|".indexOf(c) >= 0) {
                newRegex = newRegex.concat("\\" + c);
            } else {
                newRegex = newRegex.concat(c);
            }
        }
        return newRegex;
    }

    public static int randomBelow(int i) {
        // Values run from 0 to i-1; nextInt throws for i of zero or less.
        return random.nextInt(i);
    }

    public static int randomInt() {
        return random.nextInt();
    }

    public static int randomInRange(int i, int j) {
        // Both bounds are inclusive. Example: 1 and 6 give range 6, nextInt returns 0..5, and
        // adding 1 yields 1..6.
        int range = j - i + 1;
        int num = random.nextInt(range);
        return num + i;
    }

    public static byte[] stringToBytes(String str) {
        byte ret[] = null;
        try {
            ret = str.getBytes("UTF-8");
        } catch (Exception e) {
        }
        return ret;
    }

    public static InputStream openRawResource(int i) {
        Context c = getContext();
        return c == null ? null : c.getResources().openRawResource(i);
    }

    public static InputStream openAsset(String str) {
        InputStream is = null;
        Context c = getContext();
        // A missing asset is swallowed, so callers see null both for a missing context and for a
        // missing file.
        if (c != null) {
            Resources res = c.getResources();
            AssetManager am = res.getAssets();
            try {
                is = am.open(str);

            } catch (Exception e) {

            }
        }

        return is;
    }


    public static int rawResourceId(String name) {
        // The part before the first dot is the resource name. Example: "bgm.ogg" is looked up as
        // raw "bgm", and getIdentifier returns 0 when no such resource exists.
        String[] s = name.split("\\.");

        String s2 = s[0];

        return SLFunc.getContext().getResources().getIdentifier( s2, "raw", SLFunc.getContext().getPackageName());
    }

    public static String resourceEntryName(int resId){

        Resources res = SLFunc.getContext().getResources();

        return res.getResourceEntryName(resId);
    }


    public static String bytesToString(byte[] bytes, int i, int j) {
        String s = null;
        try {
            s = new String(bytes, i, j, "UTF-8");
        } catch (Exception e) {
        }
        return s;
    }

    public static String intToString(int i) {
        // Convert integer to string
        return Integer.toString(i);
    }

    public static FileInputStream openInputFile(String fileName) {
        FileInputStream inputStream = null;

        if (context != null) {
            try {
                inputStream = context.openFileInput(fileName);
            } catch (Exception e) {
            }
        }

        return inputStream;
    }

    public static FileOutputStream openOutputFile(String fileName) {
        FileOutputStream outputStream = null;

        if (context != null) {
            try {
                // MODE_PRIVATE replaces any existing content, which is why the SLFile writers
                // always rewrite a file from its start.
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            } catch (Exception e) {
            }
        }

        return outputStream;
    }


    public static float measureTextWidth(String text, SLFont f) {
        return f.getPaint().measureText(text);
    }

    public static float estimateTextWidth(String text, SLFont f) {
        // Treats every character as one text size wide instead of measuring it.
        return text.length() * f.textSize;
    }

    static void setFps(SLFps fps1) {
        fps = fps1;
    }

    public static SLFps getFps() {
        return fps;
    }


    public static native String GetCompileTime();
    public static native String GetCompileDate();


    private static String encoding = "UTF-8";
    private static Context context = null;
    private static SLFps fps = null;
    private static float scale = 1.f;
    private static float textScale = 1.f;
    private static ProgressDialog progressDialog = null;
    private static Random random = null;

    public static void release(Object object) {
        consume(object);
    }

    public static int random(int i, int j) {
        return randomInRange(i, j);
    }

    public static long now() {
        return currentTimeMillis();
    }

    /** The heap the game may use, at least the asked size. */
    public static int getAllocSize(int size) {
        // maxMemory is capped to the int range before the comparison. Example: asking for 1 MiB
        // with a 256 MiB heap limit returns 268435456.
        return (int) Math.max(size, Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory()));
    }

    public static float measureTextWidth(String text, float size) {
        // The new font uses the shared Paint, so this also sets that Paint's text size for the
        // other default fonts.
        return measureTextWidth(text, new SLFont(size));
    }

    public static float textWidth(String text, float size) {
        return measureTextWidth(text, size);
    }

    public static int rand(int i) {
        return randomBelow(i);
    }

    public static long getTime() {
        return currentTimeMillis();
    }

    public static void removeView(SLView view) {
        view.removeFromParent();
    }
}

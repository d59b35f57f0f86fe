/*
 * Static file helpers for two storage areas. One is absolute paths on external storage, which
 * MainActivity uses for its UUID file. The other is the app-private save.bin in the internal files
 * directory. Failures come back as false or null instead of exceptions. writeFile and readFile act
 * only on existing regular files, so callers create the file first with createFile.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * セーブデータ管理.
 */
public class SaveFile {
    
    // 外部ストレージフォルダを取得
    static String getExternalDir(){
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    // 内部ストレージフォルダを取得
    public static String getFilesDirPath(Activity activity){
        return activity.getFilesDir().getPath();
    }
    
    // ファイルの存在チェック
    static boolean fileExists(Activity activity, String filePath) {
        // ファイルの存在チェック
        File file = new File(filePath);
        // isFile is already false for a missing path, so directories and absent paths both give
        // false.
        return (file.isFile() && file.exists());
    }

    /**
     * ファイル書き込み (ファイルが存在する場合のみ)
     */
    public static boolean writeFile(Activity activity, String filename, byte[] data)
	{
		// ファイルの書き込み
		FileOutputStream out = null;
		boolean result = false;
		// A missing file returns false without being created, unlike writeSaveFile.
		if (fileExists(activity, filename)) {

			try {
				// FileOutputStream truncates old contents, so the file ends up exactly data.length
				// bytes long.
				out = new FileOutputStream(new File(filename));
				out.write(data);
				result = true;
			}
            catch (Exception e) {
				result = false;
			}
            finally {
                //コネクションを閉じる
                if (out != null) {
                    try { out.close(); } catch (Exception ignore) {}
                }
            }
		}
		return result;
	}
	
	/**
	 * save.binを強制上書きする
	 */
	public static boolean writeSaveFile(Activity activity, byte[] data)
	{
		boolean result = true;
		FileOutputStream out = null;
		// openFileOutput with MODE_PRIVATE creates or truncates save.bin in the app files
		// directory.
		try {
			//ファイルを開く
			out = activity.openFileOutput("save.bin", Activity.MODE_PRIVATE);
			out.write(data);
		}
		catch (Exception e) {
			result = false;
		}
		finally {
			//コネクションを閉じる
			if (out != null) {
                try { out.close(); } catch (Exception ignore) {}
			}
		}
		return result;
	}
	
	/**
	 * dir作成
	 */
	public static boolean makeDirs(String filePath) {
	    boolean result = false;
	    File file = new File(filePath);
	    // Any existing path counts as success, even a regular file rather than a directory.
	    if (file.exists()) {
	        result = true;
	    }
	    else {
	        try {
	            // mkdirs also creates missing parents and returns false if any level cannot be
	            // made.
	            result = file.mkdirs();
	        } catch (Exception e) {
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * ファイル作成 
	 */
	public static boolean createFile(Activity activity, String filePath) 
	{
	    boolean result = false;
	    if (fileExists(activity, filePath)) {
	        result = true;
	    }
	    else {
	        File file = new File(filePath);
	        try {
	            // createNewFile throws when the parent directory is missing, which gives false
	            // here; prepareSaveFiles therefore calls makeDirs first.
	            result = file.createNewFile();
	        } catch (Exception e) {
	            result = false;
	        }
	    }
	    return result;
	}

	//ファイルを削除する
	public static void deleteFile(String filePath)
	{
		try {
			File file = new File(filePath);
			// The result of delete is dropped, so the caller cannot tell whether the file was
			// removed.
			file.delete();
		}catch (Exception e) {
		}
	}
	
	/**
	 * 内部ストレージにセーブファイルがなかったら自動生成します。
	 */
	public static boolean ensureSaveFile(Activity activity)
	{
		boolean result = false;
        FileOutputStream out = null;
        String saveFilePath = getFilesDirPath(activity);
        if (saveFilePath != null) {
            saveFilePath += "/save.bin";
            if (fileExists(activity, saveFilePath)) {
                result = true;
            }
            else {
                // getFilesDir is the folder openFileOutput writes to, so both calls target the
                // same save.bin. A new save is 4096 zero bytes.
                if (createFile(activity, saveFilePath)) {
                    try {
                        out = activity.openFileOutput("save.bin", Activity.MODE_PRIVATE);
                        byte[] saveData = new byte[4096];
                        for (int i = 0; i < saveData.length; i++) {
                        	saveData[i] = 0;
                        }
                        out.write(saveData);
                        result = true;
                    }
                    catch (Exception e) {
                        result = false;
                    }
                    finally {
                        //コネクションを閉じる
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ignore) {
                                // A failed close turns the result to false even after a good
                                // write.
                                result = false;
                            }
                        }
                    }
                }
            }
        }
		return result;
	}
	
	/**
	 * セーブファイルを読み込みます
	 */
    public static byte[] readSaveFile(Activity activity) 
    {
        byte[] data;
        FileInputStream in = null;
        // For a local file, available() gives the bytes left to read, so the array matches the
        // whole file, for example 4096 for a fresh save.bin. Any failure, including a missing
        // save.bin, yields null.
        try {
            //ファイルを開く
            in = activity.openFileInput("save.bin");
            //セーブデータの長さを算出
            data = new byte[in.available()];
            //セーブデータの読み込み
            in.read(data);
        } 
        catch (Exception e) {
            data = null;
        }
        finally {
            //コネクションの終了
            if (in != null) {
                try { in.close(); } catch (Exception ignore) {}
            }
        }
        return data;
    }
    
    /**
     * ファイル読み込み
     */
    public static byte[] readFile(Activity activity, String filePath) 
    {
        byte[] data = null;
        FileInputStream in = null;
        if (fileExists(activity, filePath)) {
            // A missing file returns null. An existing empty file returns a zero-length array,
            // which loadUUID treats as not yet created.
            try {
                //ファイルを開く
                in = new FileInputStream(new File(filePath));
                //セーブデータの長さを算出
                data = new byte[in.available()];
                //セーブデータの読み込み
                in.read(data);
            } 
            catch (Exception e) {
                data = null;
            }
            finally {
                //コネクションの終了
                if (in != null) {
                    try { in.close(); } catch (Exception ignore) {}
                }
            }
        }
        return data;
    }

}

/*
 * Static helpers read whole files or byte ranges from four sources: raw resources by id, assets by
 * path, app-private files, and files under the data directory. They also write byte arrays back to
 * app-private files. Every loader passes its stream through readStream, which skips to an offset,
 * fills a buffer and closes the stream, then wraps the bytes in an SLBinary; size queries go
 * through streamLength the same way. Streams from SLFunc are null without a context, and the
 * loaders using them then return null while sizes read as zero.
 */
package com.valvirio.android_googleplay.dq2_gp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SLFile {
	public SLFile()
	{
	}

    public static String asPath(String fileName) {
        return fileName;
    }

    public static int sizeOfResource(int resId) {
        // The size is the stream's available() count, which streamLength reads before closing the
        // stream; a missing context gives 0.
        return streamLength( SLFunc.openRawResource( resId ) );
    }

    /**
     * Returns null when readStream gets no stream or finds nothing to read.
     */
    public static SLBinary loadResource(int resId, int offset, int length) {

        // Retrieve data from resource
        byte[] data = readStream(SLFunc.openRawResource( resId ), offset, length);
        if( data == null )
            return null;

        // Create object at container and return it
        return new SLBinary(data, data.length);
    }

    /**
     * Reads from the app-private file area through openInputFile, where a missing file or context
     * gives null.
     */
    public static SLBinary loadFile(String fileName, int offset, int length) {

        FileInputStream inputStream = SLFunc.openInputFile( fileName );

        if( inputStream == null )
            return null;

        // Retrieve data from file
        byte[] data = readStream(inputStream, offset, length);
        if( data == null )
            return null;

        // Create object at container and return it
        return new SLBinary(data, data.length);
    }

    public static SLBinary loadDataFileFully(String fileName) {
        // The size comes from a separate open of the same file; if that open fails the length is
        // 0, which readStream then replaces with available().
        return loadDataFile(fileName, 0, dataFileSize(fileName));
    }

    public static SLBinary loadDataFile(String dataFileName, int offset, int length) {

        byte[] data = null;

        try
        {
            // The name resolves under dataDirectory, not the app-private area used by loadFile and
            // fileExists.
            File inputFile = new File( dataDirectory(), dataFileName);
            FileInputStream inputStream = new FileInputStream(inputFile);

            // Create object at container and return it
            data = readStream(inputStream, offset, length);
            // If readStream returns null, reading data.length throws and the catch turns it into a
            // null result, as it does for a missing file.
            return  new SLBinary(data, data.length);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int dataFileSize(String dataFileName) {

        InputStream inStream = null;

        try
        {
            File inputFile = new File( dataDirectory(), dataFileName);
            inStream = new FileInputStream(inputFile);
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        if( inStream == null )
            return 0;

        // streamLength closes the stream it measures, so each call opens the file afresh.
        return streamLength( inStream );
    }

    /** Returns the directory of the data files. */
    public static File dataDirectory(){
        return new File( DLActivity.getDataPath() );
    }

    /**
     * Reads length bytes starting offset bytes into the stream and closes the stream in every
     * case. The result is null for a null stream, when nothing is available, or when an exception
     * comes before the buffer is allocated; an error after that returns the partly filled array.
     */
    public static byte[] readStream( InputStream inputStream, int offset, int length ) {
        if( inputStream == null )
            return  null;

        byte[] data = null;

        try {
            // available() is taken before the skip. Example: offset 4 and length -1 on a 10-byte
            // stream allocate 10 bytes, skip 4 and read only 6, so the last 4 bytes of the result
            // stay zero.
            if( length <= 0 )
                length = inputStream.available();

            // Retrieve data from resource
            if( length > 0 )
            {
                data = new byte[length];
                long toSkip = offset;
                // skip may move fewer bytes than asked, so it loops until the offset is used up or
                // skip makes no progress.
                while( toSkip > 0 ) {
                    long skipped = inputStream.skip(toSkip);
                    if( skipped <= 0 )
                        break;
                    toSkip -= skipped;
                }
                int total = 0;
                // read may return fewer bytes than requested; at end of stream the loop stops and
                // the full-length array is still returned.
                while( total < length ) {
                    int n = inputStream.read(data, total, length - total);
                    if( n < 0 )
                        break;
                    total += n;
                }
            }

        } catch(Exception e) {
        } finally {
            try {
                if( inputStream != null )
                    inputStream.close();
            }
            catch (Exception e2){
            }
        }

        return data;
    }

    /**
     * The length is the stream's available() count. The stream is closed afterwards, so callers
     * must open a new stream to read the data.
     */
    public static int streamLength( InputStream inStream ){

        int len = 0;

        if( inStream == null )
            return len;

        try {
            len = inStream.available();
            inStream.close();
        }
        catch (Exception e) {
        }
        finally {
            try {
                if( inStream != null )
                    inStream.close();
            }
            catch (Exception e2){
            }
        }

        return len;
    }

    public static boolean fileExists(String fileName) {
        Context context = SLFunc.getContext();

        // getFileStreamPath names a file in the same app-private area that openInputFile and
        // openOutputFile use.
        File file = context.getFileStreamPath( fileName );

        return file.exists();
    }

    public static SLBinary loadWholeResource(String path) {
        // Length -1 makes readStream read everything available from the start.
        return loadRawResource(path, 0, -1);
    }

    public static int rawResourceSize(String resPath) {
        return streamLength( SLFunc.openAsset( resPath ) );
    }

    public static SLBinary loadRawResource(String resPath, int offset, int length) {

        // Retrieve data from resource
        byte[] data = readStream(SLFunc.openAsset( resPath ), offset, length);
        if( data == null )
            return null;

        // Create object at container and return it
        return new SLBinary(data, data.length);
    }

    public static SLBinary loadWholeFile(String fileName) {
        return loadFile(fileName, 0, -1);
    }

    public static boolean createFile(String fileName, int length) {
        // Writes length zero bytes, replacing any existing content.
        byte[] data = new byte[length];
        return writeFile(fileName, data, length);
    }

    public static boolean writeFile(String fileName, byte[] data, int length) {
        return writeFileAt(fileName, 0, data, length);
    }

    public static boolean writeFileAt(String fileName, int offset, byte[] data, int length) {
        // offset picks the first byte of data to write, not a position in the file; the file is
        // reopened from its start each time.
        return writeStreamAt(SLFunc.openOutputFile(fileName), offset, data, length);
    }

    public static boolean writeBinaryAt(String fileName, int offset, SLBinary data) {
        // Loads the whole file, copies data's bytes in at offset and rewrites the whole file.
        // offset plus data's capacity must lie within the current file length, or the copy throws.
        SLBinary front = loadWholeFile(fileName);

        System.arraycopy( data.getBuffer(), 0, front.getBuffer(), offset, data.getCapacity() );

        return writeStream(SLFunc.openOutputFile(fileName), front.getBuffer(), front.getCapacity());
    }

    public static boolean writeStream(OutputStream outStream, byte[] data, int length) {
        return writeStreamAt(outStream, 0, data, length);
    }

    public static boolean writeStreamAt(OutputStream outStream, int offset, byte[] data, int length) {
        if( outStream == null )
            return  false;

        // Returns false for a null stream or a failed write; the stream is closed either way.
        boolean isSucc = true;
        try
        {
            outStream.write(data, offset, length);
        }
        catch (Exception e) {
            isSucc = false;
        }
        finally {
            try {
                if( outStream != null )
                    outStream.close();
            }
            catch (Exception e2){
            }
        }

        return isSucc;
    }

    /** Returns the free bytes in the data directory. */
    public static long availableStorage(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableBlocks = stat.getAvailableBlocks();

        // The block size is multiplied by a long count, so the product is computed as a long and
        // large volumes don't overflow int.
        return stat.getBlockSize() * availableBlocks;
    }

	static void initBuffers()
	{
        // SLGameView.initEngine calls this during engine startup, and releaseEngine calls
        // releaseAllBuffers at shutdown.
        InitBuffer();
	}

	static void releaseAllBuffers()
	{
        ReleaseBufferAll();
	}

    private static native void InitBuffer();

    public static native int ReadBuffer( int buff_index, int index, byte[] data, int off, int len);

    public static native int RegistBuffer(byte[] data, int index, int length);

    public static native int ReleaseBuffer(int ppkIndex);

    public static native void ReleaseBufferAll();
}

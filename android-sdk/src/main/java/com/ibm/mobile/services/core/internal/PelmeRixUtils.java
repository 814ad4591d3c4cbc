/*
 * Static helpers for stream and JSON handling and native library loading. parseJsonStream reads a
 * UTF-8 stream into text with readStream and then parses it with parseJson. loadLibrary falls back
 * to copying a packaged library into the cache directory with copy, and always releases both
 * streams through closeQuietly.
 */
package com.ibm.mobile.services.core.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PelmeRixUtils {
	
	// logging fields
	private static final String TAG = PelmeRixUtils.class.getName();

	/**
	 * Private so the class only serves its static methods.
	 */
	private PelmeRixUtils() {
		
	}
	
	public static JSONObject parseJsonStream(InputStream is) throws JSONException, IOException {
		final String jsonString = readStream(is);
		Log.v(TAG, jsonString);
		return parseJson(jsonString);
	}

	public static JSONObject parseJson(String jsonText) throws JSONException {
		JSONTokener jt = new JSONTokener(jsonText);
		return new JSONObject(jt);
	}
	
	public static String readStream(InputStream is) throws IOException {

		// decode the stream as UTF-8, line by line
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Each line is re-terminated with "\n", so "\r\n" endings become "\n" and a final newline
		// is added even when the input lacked one.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * The writer is flushed but not closed, so the caller keeps ownership of the stream and must
	 * close it.
	 */
	public static void writeToStream(String string, OutputStream os) throws IOException {

		OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
		writer.append(string);
		writer.flush();
	}

	public static void closeQuietly(Closeable... closeables) {

		// Null entries are skipped, and any Throwable is logged and swallowed so one failed close
		// does not stop the rest.
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Throwable t) {
					// ignore
					Log.v(TAG, "Unable to close stream", t);
				}
			}
		}
	}
	
    /**
     * Neither stream is closed here. If the reads return 4096, 4096 and then 1808 bytes, the
     * result is 10000.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
    
    public static void loadLibrary(String libraryName, Context context) throws IOException {    	
    	Log.v(TAG, "Attempting to load native library " + libraryName);
    	InputStream resourceAsStream = null;
    	OutputStream tempFileStream = null;
    	try {
    		Log.v(TAG, "Load native library " + libraryName);
    		// UnsatisfiedLinkError is an Error, so it must be caught by name to reach the fallback
    		// below.
    		System.loadLibrary(libraryName);
    	} catch (Exception | UnsatisfiedLinkError e) {
    		Log.v(TAG, "Unable to load native library " + libraryName + " using regular method, attempting to load as resource", e);
    		// For a name like "foo", Android maps it to "libs/<ABI>/libfoo.so" inside the class
    		// loader's resources.
    		String mapLibraryName = "libs/" + Build.CPU_ABI + "/" + System.mapLibraryName(libraryName);
    		Log.v(TAG, "Library " + libraryName + " maps to " + mapLibraryName + " attempting to extract from class loader and load from temp folder");
    		ClassLoader classLoader = PelmeRixUtils.class.getClassLoader();
			resourceAsStream = classLoader.getResourceAsStream(mapLibraryName);
			File tempFile = new File(context.getCacheDir(), libraryName + ".so");
			tempFile.deleteOnExit();
			Log.v(TAG, "Writing library to " + tempFile);
			tempFileStream = new FileOutputStream(tempFile);
			long size = copy(resourceAsStream, tempFileStream);
			Log.v(TAG, "Library size is " + size);
			tempFileStream.flush();
			// The file is closed before System.load so the library is fully written; the later
			// close in finally has no further effect.
			tempFileStream.close();
			System.load(tempFile.getAbsolutePath());
    	} finally {
    		closeQuietly(resourceAsStream, tempFileStream);
    	}    	
    }
}

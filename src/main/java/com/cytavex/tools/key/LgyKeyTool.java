package com.cytavex.tools.key;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Java front end for the native key library. load_key returns a handle, and every other native
 * call takes that handle.
 */
public class LgyKeyTool {
	
	// Type of key
	public static final int TYPE_MASTER = 0;
	public static final int TYPE_APPLICATION = 1;
	public static final int TYPE_DEVICE = 2;
	
	static {
		try {
			// This runs once at class load. A missing library throws an Error, which the Exception
			// catch here does not handle.
			System.loadLibrary("lgykeytool");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Installs a license read from a stream as a device key for this application
	 * @param ctx the context
	 * @param is the stream containing an application key
	 * @return true if the device key was saved
	 */
	public static boolean installFromStream(Context ctx, InputStream is) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		long id = 0;
		try {
			// read the full stream
			final byte buf[] = new byte[128];
			int len = 0;
			// read returns -1 at end of stream, so a read of 0 bytes also ends the loop.
			while ((len = is.read(buf)) > 0)
				baos.write(buf, 0, len);
			
			// Instanciate the key structure
			Log.e("LgyKeyTool", "will load key");
			// The whole key is held in memory before parsing, so a partial read gives load_key a
			// truncated buffer.
			id = load_key(baos.toByteArray());
			
			// check type
			Log.e("LgyKeyTool", "will get type");
			int type = get_type(id);
			// Only application keys are converted. Master and device keys are refused and nothing
			// is written.
			if (type != TYPE_APPLICATION) {
				Log.e("LgyKeyTool", "key is not of application type");
				return false;
			}
			
			// add the device model to the key
			add_string(id, "model", Build.MODEL);
			Log.e("LgyKeyTool", "will add model");
			
			// change key type to "device"
			change_type(id, TYPE_DEVICE);
			
			// save the key in application internal memory
			return save(id, ctx.getFilesDir().getAbsolutePath() + File.separator + "lgyproduct.key");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The handle is freed on every path, including early returns and exceptions. An id of
			// 0 means load_key never returned a handle.
			if (id != 0)
				destroy_key(id);
		}
		
		return false;
	}
	
	/**
	 * Indicates if a product licence is installed for this application
	 * @param ctx
	 * @return true if a product licence is installed
	 */
	public static boolean isLicenseInstalled(Context ctx) {
		try {
			// This is the same path that installFromStream saves to. Only the file's existence is
			// checked, not its contents.
			File f = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + "lgyproduct.key");
			return f.exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	////////////////////////////////
	// LGY KEY NATIVE FUNCTIONS
	// 

	private static native long load_key(byte[] keyBuffer);
	private static native void destroy_key(long id);

	private static native void change_type(long id, int type);
	private static native int get_type(long id);
	
	private static native String get_string(long id, String name);
	private static native void add_string(long id, String name, String product);
	
	private static native boolean save(long id, String path);

}

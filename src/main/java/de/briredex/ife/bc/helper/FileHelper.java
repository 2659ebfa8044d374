/*
 * All reads go through readStream, which collects the whole stream in memory and decodes it as
 * UTF-8 only at the end. The file methods pass IOExceptions on to the caller, while
 * readTemplateFile turns any failure into an empty result.
 */
package de.briredex.ife.bc.helper;

import android.content.Context;

import de.briredex.ife.bc.logger.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes whole text files (UTF-8).
 */
public enum FileHelper {
	I;

	private static final String TAG = "FileHelper";
	private static final String CHARSET = "UTF-8";

	public String readFileToString(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readStream(in);
		} finally {
			// Closed in finally, so the file is released even when reading throws.
			in.close();
		}
	}

	/**
	 * Replaces the content of file with text.
	 */
	public void writeFile(File file, String text) throws IOException {
		// FileOutputStream truncates an existing file and creates a missing one; a missing parent
		// directory makes it throw FileNotFoundException.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(text.getBytes(CHARSET));
		} finally {
			out.close();
		}
	}

	/**
	 * The text of the raw resource rawRes (an HTML template), or an empty string when it cannot
	 * be read.
	 */
	public String readTemplateFile(Context context, int rawRes) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(rawRes);
			return readStream(in);
		} catch (Exception e) {
			L.w(TAG, "unable to read template " + rawRes + ": " + e.getMessage());
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Decoding once after all bytes are collected keeps a multi-byte UTF-8 character from
		// being split across two 8192-byte reads.
		return out.toString(CHARSET);
	}
}

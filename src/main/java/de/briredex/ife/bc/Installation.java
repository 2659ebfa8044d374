/*
 * Keeps one random UUID string per installation in a file named INSTALLATION in the app's private
 * files directory, and caches it in a static field. id writes the file only when it is missing,
 * while generateNewId always overwrites it. Both write first and then read the file back, so the
 * cached value matches what is stored, and both are synchronized on the class, so a read and a
 * rewrite never interleave.
 */
package de.briredex.ife.bc;

import android.content.Context;

import de.briredex.ife.bc.logger.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A random id for this installation of the app, kept in a private file so that it stays the
 * same across starts. It is the client id the portal knows this device by.
 */
public class Installation {

	private static final String TAG = "Installation";
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Null until the first id or generateNewId call of this process; afterwards id returns it
	 * without reading the file.
	 */
	private static String sID = null;

	/**
	 * The stored id; made and stored on the first call after installation.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (IOException e) {
				// If the first read fails, sID stays null, so the next id call tries the file
				// again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	/**
	 * Replaces the stored id with a new one and returns it.
	 */
	public synchronized static String generateNewId(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			writeInstallationFile(installation);
			sID = readInstallationFile(installation);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		L.i(TAG, "new installation id generated");
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			// The whole file is the id: a UUID string is 36 ASCII characters, so a file from
			// writeInstallationFile gives a 36-byte buffer and the same string back.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}

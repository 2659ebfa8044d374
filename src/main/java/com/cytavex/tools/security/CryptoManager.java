/*
 * Keeps named byte blobs as encoded files in one directory, with a metadata map recording each
 * name's two random file names and a save counter. The map is serialized to two config files named
 * from the package name and read back at construction, with the second copy as fallback. Blobs are
 * encoded with a key that is kept, itself encoded, in a file named in the metadata and read by
 * loadKey on each load and save. initialize builds the single instance after the native library
 * loads, and getInstance returns it, or null before that.
 */
package com.cytavex.tools.security;

import android.content.Context;
import android.util.Log;

import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.SecuLog;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

public class CryptoManager {	
	
	private final static String KEY_KEYPART = "klmno";
	public static final int FILENAME_LENGTH = 32;
	
	private static CryptoManager instance = null;
	private static boolean libraryLoaded = false;
	
	private boolean initialized = false;
	private String cachedValue = null;
	private HashMap<String, Object> metadata = null;
	
	private Context context = null;
	private String directory = null;
	private String configPath1 = null;
	private String configPath2 = null;
	
	/**
	 * Only ever set to true, so once disableWritting runs, saveConfig and saveFile return false
	 * for this instance.
	 */
	private boolean writingDisabled = false;
	
	public static void deAlloc() {
		instance = null;
	}
	
	public static synchronized CryptoManager getInstance() {
		return instance;
	}
	
	private CryptoManager(Context context, String directory) throws Exception {
		this.context = context.getApplicationContext();
		this.directory = directory;
		
		try {
			File crypted = new File(this.directory);
			if (!crypted.exists()) {
				crypted.mkdirs();
			}
			
			// The second config name runs the first name's nMSRaw result through nMSRaw again.
			configPath1 = resolvePath(buildConfigName(this.context, true));
			configPath2 = resolvePath(buildConfigName(this.context, false));
			
			boolean errorLoading = false;
			if (FileUtils.exists(configPath1)) {
				byte[] conf = CUtils.decodeFileNative(Generator.generateFirstKey(this.context), null,  configPath1);
				
				ObjectInputStream ois = null;
				
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(conf);
					ois = new ObjectInputStream(bais);
					metadata = (HashMap<String, Object>) ois.readObject();
					ois.close();
				}
				catch (Exception e) {
					Log.e("CryptoManager", "conf1 corrupted, data size " + (conf != null ? conf.length : "null"));
					e.getMessage();
					errorLoading = true;
				} finally {
					if (ois != null) {
						ois.close();
					}
					if (conf != null) {
						Arrays.fill(conf, (byte) 0);
					}
				}
			}
			
			// The second copy is read only when the first existed but failed to load; with no
			// first file, errorLoading stays false and fresh metadata is built below.
			if (errorLoading == true && FileUtils.exists(configPath2)) {
				byte[] conf = CUtils.decodeFileNative(Generator.generateFirstKey(this.context), null,  configPath2);
				
				ObjectInputStream ois = null;
				
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(conf);
					ois = new ObjectInputStream(bais);
					metadata = (HashMap<String, Object>) ois.readObject();
					ois.close();
					errorLoading = false;
				}
				catch (Exception e) {
					Log.e("CryptoManager", "conf2 corrupted, data size " + (conf != null ? conf.length : "null"));
					e.getMessage();
					errorLoading = true;
				} finally {
					if (ois != null) {
						ois.close();
					}
					if (conf != null) {
						Arrays.fill(conf, (byte) 0);
					}
				}
			}
			
			// If both copies fail, both files are deleted, and a still-null metadata is rebuilt
			// below with a new registry and key file.
			if (errorLoading) {
				//delete corrupted file
				FileUtils.deleteFile(configPath1);
				FileUtils.deleteFile(configPath2);
			}
			
			// "abcde" names the key file and "fghij" holds the name-to-CryptedFile registry. The
			// config is saved before the second key is derived from this metadata, then bytes from
			// generateSecretKeyBytes are encoded under it into the "abcde" file.
			if (metadata == null) {
				metadata = new HashMap<String, Object>();
				metadata.put("abcde", Generator.getRandomHexString(FILENAME_LENGTH));
				metadata.put(KEY_KEYPART, Generator.getRandomHexString(128));
				metadata.put("fghij", new HashMap<String, CryptedFile>());	
			
				saveConfig();
				
				byte[] secondKey = Generator.generateSecondKey(this.context, metadata);
				
				if (secondKey == null) {
					throw new IllegalStateException("Could not create key");
				}
				
				boolean saved = CUtils.encodeBytesToFileNative(secondKey, null, Generator.generateSecretKeyBytes(FILENAME_LENGTH), resolvePath((String)metadata.get("abcde")));
				
				if (saved == false) {
					throw new IllegalStateException("Could not create key");				
				}
			}
			initialized = true;
		} catch(Exception e) {
			e.printStackTrace();
			throw new Exception("Error of initialization: "+e.getMessage());
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Both config writes are always attempted with the first key, and true means both succeeded;
	 * disabled writing or any exception gives false.
	 */
	@SuppressWarnings("unchecked")
	private synchronized boolean saveConfig() {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		boolean saved = false;
		
		if (writingDisabled) {
			return false;
		}
		
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(metadata);
			oos.flush();
			
			byte[] data = baos.toByteArray();
			
			boolean saved1 = CUtils.encodeBytesToFileNative(Generator.generateFirstKey(this.context), null, data, configPath1);
			saved = CUtils.encodeBytesToFileNative(Generator.generateFirstKey(this.context), null, data, configPath2) && saved1;
			
			if (data != null) {
				Arrays.fill(data, (byte) 0);
			}
			
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (Exception e) {
				e.getMessage();
			}
		}
		
		return saved;
	}

	public byte[] generateRandomSecrateKey() {
		return Generator.generateSecretKeyBytes(256);	
	}
	
	public byte[] generateRandomIV() {
        // A new SecureRandom gives 16 fresh bytes on every call.
        byte[] randBytes = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randBytes);
        
        return randBytes;
	}
	
	private static String buildConfigName(Context context, boolean once) throws NoSuchAlgorithmException {
		byte[] hashed = CUtils.nMSRaw((context.getPackageName()+"327fbaPo").getBytes());
		
		if(once == false) {
			hashed = CUtils.nMSRaw(hashed);
		}
		
		StringBuffer sb = new StringBuffer();
		// Bytes become hex without zero padding, e.g. 0x0A gives "a" and 0xFF gives "ff", so the
		// name's length depends on the bytes.
		for (int i = 0; i < hashed.length; i++) {
			sb.append(Integer.toHexString(0xFF & hashed[i]));
		}
		
		return sb.toString();
	}
	
	/**
	 * Copies are read by save parity: an odd count makes name1 primary and an even one name2, so
	 * after a completed save name2 is tried first. A null or empty result falls back to the other
	 * copy, and dontUserauthentication set to true reads only that other copy. The key is zeroed
	 * on every exit.
	 */
	public synchronized byte[] loadFile(String name, boolean dontUserauthentication) {
		byte[] key = null;
		try {
			CryptedFile crypt = findFile(name);
			
			if (crypt == null) {
				return null;
			}
			
			if (dontUserauthentication == false) {
				key = loadKey();
				byte[] bytes = CUtils.decodeFileNative(key, null, resolvePath(crypt.getSaveCount() % 2 == 1 ? crypt.getRandomName1() : crypt.getRandomName2()));
				
				if (bytes != null && bytes.length > 0) {
					return bytes;
				}
			}
			
			// decodes the other copy when the first one yields nothing
			if (key == null) {
				key = loadKey();
			}
			byte[] other = CUtils.decodeFileNative(key, null, resolvePath(crypt.getSaveCount() % 2 == 1 ? crypt.getRandomName2() : crypt.getRandomName1()));
			if (other != null && other.length > 0) {
				return other;
			}
			return null;
		}
		catch (Exception e) {
			e.getMessage();
			return null;
		} finally {
			if (key != null) {
				Arrays.fill(key, (byte) 0);
			}
		}
	}
	
	/**
	 * Decodes the stored key file with a key derived from context and metadata, then zeroes that
	 * derived key; a null from either step throws IllegalStateException. Callers zero the returned
	 * array.
	 */
	private byte[] loadKey() {
		byte[] secondKey = Generator.generateSecondKey(this.context, metadata);
		
		if (secondKey == null) {
			throw new IllegalStateException("Could not retrieve key");
		}
		
		byte[] bytes = CUtils.decodeFileNative(secondKey, null, resolvePath((String)metadata.get("abcde")));
		
		if (secondKey != null) {
			Arrays.fill(secondKey, (byte) 0);
		}
		
		if (bytes == null) {
			throw new IllegalStateException("Could not retrieve key");
		}
		
		return bytes;
	}
	
	private String resolvePath(String name) {
		return this.directory + File.separator + name;
	}
	
	/**
	 * From a count of 0, the first block writes name1 and sets the count to 1, then the second
	 * writes name2 and sets it to 2; the next save goes 2, 3, 4, so a completed save leaves the
	 * count even.
	 */
	public synchronized boolean saveFile(byte[] bytes, String name) {
		if (writingDisabled) {
			return false;
		}
		
		byte[] key = null;
		
		try {
			key = loadKey();
			
			CryptedFile crypt = findFile(name);
			
			if (crypt == null) {
				crypt = new CryptedFile();
				crypt.setName(name);
				HashMap<String, CryptedFile> registry = (HashMap<String, CryptedFile>) metadata.get("fghij");
				
				if (registry != null) {
					registry.put(name, crypt);
				} else {
					return false;
				}
			}
			
			String randomName = Generator.getRandomHexString(CryptoManager.FILENAME_LENGTH);
			
			if (crypt.getSaveCount() % 2 == 0) {
				// The new copy is written under a fresh name before the slot's old file is
				// deleted; if writing fails, name1 is cleared, the config saved and false
				// returned.
				if (CUtils.encodeBytesToFileNative(key, null, bytes, resolvePath(randomName)) == false) {
					crypt.setRandomName1(null);
					saveConfig();
					return false;
				}
				
				FileUtils.deleteFile(resolvePath(crypt.getRandomName1()));///delete previous file version
				crypt.setRandomName1(randomName);///Save randomName
				crypt.setSaveCount(crypt.getSaveCount()+1);
				saveConfig();
			}
			
			if (crypt.getSaveCount() == 0 || crypt.getSaveCount() % 2 == 1) {
				randomName = Generator.getRandomHexString(CryptoManager.FILENAME_LENGTH);
				
				key = loadKey();
				
				// A failed second write only clears name2; the count still advances and true can
				// still be returned, leaving name1 as the only copy.
				if (CUtils.encodeBytesToFileNative(key, null, bytes, resolvePath(randomName)) == true) {
					FileUtils.deleteFile(resolvePath(crypt.getRandomName2()));///delete previous file version
					crypt.setRandomName2(randomName);///Save randomName
				}
				else {
					crypt.setRandomName2(null);
				}
				if (crypt.getSaveCount() != 0) {
					crypt.setSaveCount(crypt.getSaveCount()+1);
				}
				if (saveConfig() == false) {
					return false;
				}
			}
		}	
		catch (Exception e) {
			e.getMessage();
			return false;
		} finally {
			if (key != null) {
				Arrays.fill(key, (byte) 0);//if the key was loaded 
			}
		}
		return true;
	}
	
	public synchronized void deleteEncryptedFile(String name) {
		CryptedFile crypt = (CryptedFile) findFile(name);
		
		if (crypt != null) {
			FileUtils.deleteFile(resolvePath(crypt.getRandomName1()));
			FileUtils.deleteFile(resolvePath(crypt.getRandomName2()));
		
			HashMap<String, CryptedFile> registry = (HashMap<String, CryptedFile>) metadata.get("fghij");
			
			if (registry != null) {
				registry.remove(name);
			}
		}
		
		// The config is saved even when the name was not registered.
		saveConfig();
	}
	
	public void disableWritting() {
		writingDisabled = true;
	}
	
	/**
	 * Writes are disabled first, so no later save recreates files in the deleted directory; the
	 * in-memory metadata is kept.
	 */
	public void resetAllFilesDir() {
		disableWritting();
		
		FileUtils.deleteDir(directory);
	}
	
	public boolean hasEncryptedFile(String name) {
		CryptedFile crypt = findFile(name);
		
		if(crypt == null) {
			return false;
		}
				
		// True when the name is registered and either copy file exists.
		return FileUtils.exists(resolvePath(crypt.getRandomName1())) || FileUtils.exists(resolvePath(crypt.getRandomName2()));
	}
	
	/**
	 * Null when the registry or the name in it is missing.
	 */
	private CryptedFile findFile(String name) {
		HashMap<String, CryptedFile> filesHashMap = (HashMap<String, CryptedFile>) metadata.get("fghij");
		
		if (filesHashMap == null) {
			return null;
		}
		
		return filesHashMap.get(name);
	}	
	
	//asymetric
	public byte[] decodeBytesAsymetric(byte[] bytes, Key privateKey) {
		// A null key throws into the catch, so it yields null like any other failure; the same
		// holds for encodeBytesAsymetric.
		try {
			if (privateKey == null) {
				throw new NullPointerException("A key must be provided !");
			}
			return CUtils.decodeBytes("RSA", "ECB", "PKCS1Padding", privateKey, null, bytes);
		}
		catch (Exception e) {
			e.getMessage();
			return null;
		}
	}
	
	public byte[] encodeBytesAsymetric(byte[] bytes, Key publicKey) {
		try {
			if (publicKey == null) {
				throw new NullPointerException("A key must be provided !");
			}
			return CUtils.encodeBytes("RSA", "ECB", "PKCS1Padding", publicKey, null, bytes);
		}
		catch (Exception e) {
			e.getMessage();
			return null;
		}
	}
	
	//native lib
	private native static boolean va(Context context);
	
	/**
	 * Loads the library by name first, then liblgys.so from the app's files directory; once
	 * libraryLoaded is true, later calls skip loading.
	 */
	private static synchronized boolean loadNativeLibrary(Context context) {
		if (libraryLoaded == false) {
			try {
				SecuLog.log("will load with System.loadLibrary");
				System.loadLibrary("lgys");
				SecuLog.log("load done");
				libraryLoaded = va(context);
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				SecuLog.log("unsatisfied link error : "+e.getMessage());
				
				try {
					SecuLog.log("will load with System.load : "+context.getFilesDir().getAbsolutePath()+"/liblgys.so");
					System.load(context.getFilesDir().getAbsolutePath()+"/liblgys.so");
					libraryLoaded = va(context);
				} catch (UnsatisfiedLinkError e2) {
					e2.printStackTrace();
					SecuLog.log("unsatisfied link error 2 : "+e2.getMessage());
				}
			}
		}
		return libraryLoaded;
	}

	/**
	 * Repeat calls return at once, even with another dataDir; a constructor exception propagates
	 * and leaves instance null, so a retry rebuilds it.
	 */
	public static synchronized void initialize(Context context, String dataDir) throws Exception {
		if (instance != null) {
			return;
		}
		if (loadNativeLibrary(context)) {
			instance = new CryptoManager(context, dataDir);
		}
		else {
			throw new IllegalStateException("DataLib not activated!");
		}
	}
}

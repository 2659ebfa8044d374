/*
 * Wraps a native content-protection context tied to the application context and forwards every
 * operation to it: opening content by URL or header, preparing a handle, checking rights, reading
 * the KID, building license challenges, installing licenses and acknowledgements, and deleting
 * licenses. The constructor creates the context and fails if it gets none, each forwarding method
 * passes the stored handle unchanged, and release frees it once and zeroes it. The private helpers
 * supply a hashed device id, certificate files from encrypted storage or bundled assets, and a
 * secure clock time.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.res.AssetManager;

import com.cytavex.drm.Constraints;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PK12Wrapper {

    static {
        System.loadLibrary("lgymsdrm");
    }

    /**
     * Native handle returned by open_context; 0 means none was created or it has been released.
     */
    long nativeContext = 0;

    private Context context;

    public PK12Wrapper(Context context) {
        // Keeps the application-wide context, so an Activity passed in is not held for the life of
        // this object.
        this.context = context.getApplicationContext();

        this.nativeContext = open_context(this.context);

        // Fail fast so no instance exists with a zero handle.
        if(nativeContext == 0) {
            throw new IllegalStateException("Could not create native context");
        }
    }

    private byte[] getDeviceID() {
        try {
            // Returns the raw hash of the stored device id, or null when the id cannot be
            // obtained.
            return CUtils.hssHashRaw(HSSAuthentManager.getInstance().getDeviceId());
        } catch (DeviceIdUnavailableException e) {
            return null;
        }
    }

    private void saveData(String path, byte[] data) {
        HSSLog.d("PK12Wrapper", "saving certs though HSS : " + path);
        CryptoManager.getInstance().saveFile(data, path);

    }

    private byte[] getData(String path) {
        HSSLog.d("PK12Wrapper", "getting certs though HSS : " + path);
        boolean isLocalFile = false;


        // Without local certificates, every name is read through CryptoManager storage and nothing
        // comes from assets.
        if(!HSSAgent.hasLocalCertificates()) {
            byte[] result = CryptoManager.getInstance().loadFile(path, false);

            if(result == null) {
                HSSLog.d("PK12Wrapper", "trying with encr extension");

                // Only these four names are retried under an ".encr" name, for example "priv.dat"
                // becomes "priv.encr"; any other name is simply loaded again under the same path.
                if(path.equals("bgroupcert.dat")){
                    path = path.replace(".dat", ".encr");
                } else if(path.equals("devcerttemplate.dat")){
                    path = path.replace(".dat", ".encr");
                } else if(path.equals("priv.dat")){
                    path = path.replace(".dat", ".encr");
                } else if(path.equals("zgpriv.dat")){
                    path = path.replace(".dat", ".encr");
                }

                result = CryptoManager.getInstance().loadFile(path, false);
            }

            return result;
        }

        // With local certificates, these four names are marked as bundled and are read from assets
        // only, never from storage.
        if(path.equals("bgroupcert.dat")) {
            isLocalFile = true;
        } else if(path.equals("devcerttemplate.dat")) {
            isLocalFile = true;
        } else if(path.equals("priv.dat")) {
            isLocalFile = true;
        } else if(path.equals("zgpriv.dat")) {
            isLocalFile = true;
        }

        // Other names come from encrypted storage only if such a file exists, trying the loadFile
        // flag false first and then true.
        if(!isLocalFile && CryptoManager.getInstance().hasEncryptedFile(path)) {
            HSSLog.d("PK12Wrapper", "getting certs (from storage) though HSS : " + path);
            byte[] result = CryptoManager.getInstance().loadFile(path, false);

            if(result == null) {
                result = CryptoManager.getInstance().loadFile(path, true);
            }

           return result;
        }

        if(isLocalFile) {
            HSSLog.d("PK12Wrapper", "getting certs (from assets) though HSS : " + path);
            return getFileFromAssets(path);
        }

        // Reached for a name that is neither bundled nor present in encrypted storage.
        return null;
    }

    public byte[] getFileFromAssets(String path) {
        AssetManager am = context.getAssets();

        // Reads the asset in 64-byte chunks; the loop ends when read returns 0 or -1.
        byte[] buffer = new byte[64];
        int numBytes = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            InputStream ais = am.open(path);
            while ((numBytes = ais.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, numBytes);
            }
        } catch (IOException e) {
            // A missing or unreadable asset yields null rather than a partial array.
            return null;
        }
        return out.toByteArray();
    }

    public long getTime() {
        return HSSClockManager.getInstance().getSecureTimeMillis();
    }

    public void release() {
        // The zero check plus the reset below make repeated release calls harmless.
        if(nativeContext != 0) {
            release_context(nativeContext);
        }

        nativeContext = 0;
    }

    public int open(String url) {
        return open_file(nativeContext, url);
    }

    public int open(byte[] data) {
        return open_header(nativeContext, data);
    }

    /**
     * The array, named returnhandle in the native declaration, lets native code pass a handle back
     * alongside the int status.
     */
    final int  prepareHandle(long[] handleId) {
        return prepare_handle(nativeContext, handleId);
    }


    public int checkRights(Constraints params) {
        return check_rights(nativeContext, params);
    }

    public String getKID() {
        return get_kid(nativeContext);
    }


    public int deleteLicenses(String zoneId) {
        return delete_licenses(nativeContext, zoneId);
    }

    public String getClientInfo() {
        return get_client_info(nativeContext);
    }

    /**
     * The int status comes straight from native code; the StringBuffer arguments are mutable and
     * are handed over as they are.
     */
    public int generateChallenge(byte[] header, StringBuffer type, StringBuffer url,
              StringBuffer data) {
        return generate_challenge(nativeContext, header, type, url, data);
    }

    public int installLicense(byte[] response, StringBuffer type) {
        return install_license(nativeContext, response, type);
    }

    public int install_license_ack(byte[] response) {
        return  install_license_ack(nativeContext, response);
    }

    public void close() {
        close(nativeContext);
    }


    private native long open_context(Context context);

    private native static void release_context(long context);

    private native static int open_file(long context, String url);
    private native static int open_header(long context, byte[] header);
    private native static int prepare_handle(long context, long[] returnhandle);
    native static int release_handle(long context, long handle);

    private native static int check_rights(long handle, Constraints params);

    private native static String get_kid(long handle);

    private native static int delete_licenses(long context, String zoneId);

    private native static String get_client_info(long handle);

    private native static int generate_challenge(long context, byte[] header, StringBuffer type, StringBuffer url, StringBuffer data);

    private native static int install_license(long context, byte[] response, StringBuffer type);

    private native static int install_license_ack(long context, byte[] ack);

    private native static void close(long handle);
}

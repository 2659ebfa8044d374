/*
 * Stores offline Widevine key-set ids per PSSH through CryptoManager, under the name "wdv:" plus
 * the Base64 of the PSSH. Each record is an 8-byte big-endian expiration followed by the key-set
 * id. savePssh writes records, loadPssh reads them back and deletes expired ones, and removePssh
 * deletes them.
 */
package com.cytavex.hss;

import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;

final class WidevineOfflineManager
{
    public static byte[] loadPssh(byte[] pssh) {
        try {
            StringBuilder fileName = new StringBuilder("wdv:");
            fileName.append(Base64.encodeBytes(pssh));
            byte[] data = CryptoManager.getInstance().loadFile(fileName.toString(), false);
            // Records of 8 bytes or fewer hold no key-set id, so they are treated as absent and
            // null is returned.
            if(data != null && data.length > 8) {
                // the first 8 bytes hold the expiration time, big-endian
                long expiration = data[0] & 255;
                for(int i = 1; i < 8; ++i) {
                    // Example: bytes 00 00 00 00 00 00 01 2C give 0x12C, which is 300.
                    expiration = expiration << 8 | data[i] & 255;
                }

                HSSLog.d("WidevineOfflineManager", "loadPssh: found existing keyset with expiration: "+expiration);
                // An expiration of 0 or below is never checked. Any other value is compared with
                // the current time in milliseconds.
                if(expiration > 0 && expiration <= System.currentTimeMillis()) {
                    HSSLog.w("WidevineOfflineManager", "loadPssh: existing keyset expired, remove it");
                    WidevineOfflineManager.removePssh(pssh);
                    return null;
                }

                byte[] keySetId = new byte[data.length - 8];
                System.arraycopy(data, 8, keySetId, 0, keySetId.length);
                return keySetId;
            }
        }
        catch(Exception e) {
            // Load or decode failures are logged and return null, the same as having no record.
            HSSLog.w("WidevineOfflineManager", "loadPssh: an exception occurred: "+e.getMessage());
        }

        return null;
    }

    public static void removePssh(byte[] pssh) {
        try {
            CryptoManager cryptoManager = CryptoManager.getInstance();
            StringBuilder fileName = new StringBuilder("wdv:");
            fileName.append(Base64.encodeBytes(pssh));
            cryptoManager.deleteEncryptedFile(fileName.toString());
        }
        catch(Exception e) {
            HSSLog.w("WidevineOfflineManager", "removePssh: an exception occurred: "+e.getMessage());
        }
    }

    public static void savePssh(byte[] pssh, byte[] keySetId, long expiration) {
        try {
            CryptoManager cryptoManager = CryptoManager.getInstance();
            String encodedPssh = Base64.encodeBytes(pssh);
            StringBuilder fileName = new StringBuilder("wdv:");
            fileName.append(encodedPssh);
            byte[] existing = cryptoManager.loadFile(fileName.toString(), false);
            if(existing != null && existing.length > 8) {
                long existingExpiration = existing[0] & 255;
                for(int i = 1; i < 8; ++i) {
                    existingExpiration = existingExpiration << 8 | existing[i] & 255;
                }

                // A stored expiration that is strictly later wins and the new key set is dropped.
                // An equal or earlier one is overwritten.
                if(existingExpiration > expiration) {
                    HSSLog.w("WidevineOfflineManager", "savePssh: existing key with longer duration available ("+existingExpiration+"), ignore this one: "+expiration);
                    return;
                }
            }

            byte[] data = new byte[keySetId.length + 8];
            for(int i = 0; i < 8; ++i) {
                // Byte i counted from the low end goes to data[7 - i]. For 300, data[6] is 1 and
                // data[7] is 0x2C, the order loadPssh reads.
                data[7 - i] = ((byte)(((int)(expiration >> i * 8 & 255))));
            }

            System.arraycopy(keySetId, 0, data, 8, keySetId.length);
            cryptoManager.saveFile(data, "wdv:"+encodedPssh);
            HSSLog.d("WidevineOfflineManager", "savePSSH: done with expiration "+expiration);
        }
        catch(Exception e) {
            HSSLog.w("WidevineOfflineManager", "savePssh: exception when trying to save pssh: "+e.getMessage());
        }
    }
}

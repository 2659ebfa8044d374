/*
 * Carries a server update status with its message, download URL and version. The mandatory code is
 * 1 and the optional code is 2.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

public class HSSUpdate implements Serializable {
    private static final long serialVersionUID = -1427138949818049785L;

    public static final int STATUS_NO_UPDATE = 0;
    public static final int STATUS_UPDATE_OPTIONAL = 2;
    public static final int STATUS_UPDATE_MANDATORY = 1;

    private int mStatusCode;
    private String mUpdateMessage;
    private String mUpdateUrl;
    private String mVersionNumber;

    public HSSUpdate(int status, String updateMessage, String updateUrl, String version) {
        mStatusCode = status;
        mUpdateMessage = updateMessage;
        mUpdateUrl = updateUrl;
        mVersionNumber = version;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getUpdateMessage() {
        return mUpdateMessage;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    /**
     * Any non-zero code counts as an available update, including values other than 1 and 2.
     */
    public boolean isUpdateAvailable() {
        return mStatusCode != STATUS_NO_UPDATE;
    }

    public String getVersion() {
        return mVersionNumber;
    }
}

package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * Describes one downloadable library entry. Its equality and its hash are both based on mName.
 */
public class Lib implements Serializable {
    private static final long serialVersionUID = 6830478690972279805L;

    public static final int TYPE_DRM = 1;
    public static final int TYPE_DRM_CERT = 2;
    public static final int TYPE_PLAYER_MAIN = 3;

    public static final int TYPE_PLAYER_CODEC  = 4;
    public static final int TYPE_OTHER = 99;

    /**
     * Entries of this type list their contained files through getSobNames.
     */
    public static final int TYPE_SOB = 98; /* special blob, lib contains this type of files */

    private String mMd5 = null;
    private String mName = null;
    private boolean mEncrypted = false;
    private String mUrl = null;
    /**
     * -1 means the type has not been set yet.
     */
    private int mType = -1;
    private long mStartTime = 0;
    private boolean mRetrieved = false;
    private String[] mSobNames = null;
    private String mPath = null;
    private boolean mUrlFromLibList = false;

    private int mId;

    public Lib(int id) {
        mId = id;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getMd5() {
        return mMd5;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isEncrypted() {
        return mEncrypted;
    }

    public void setEncrypted(boolean encrypted) {
        mEncrypted = encrypted;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    /**
     * @return	Time when this lib was created server side.
     */
    public long getStartTime() {
        return mStartTime;
    }

    public void setRetrieved(boolean retrieved) {
        mRetrieved = retrieved;
    }

    public boolean isRetrieved() {
        return mRetrieved;
    }

    public void setSobNames(String[] sobNames) {
        mSobNames = sobNames;
    }

    public String[] getSobNames() {
        return mSobNames;
    }

    /**
     * @return	Relative path (include last / of directory) where lib will be installed.
     */
    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setHasAlwaysSameUrl(boolean alwaysSameUrl) {
        mUrlFromLibList = alwaysSameUrl;
    }

    public boolean hasAlwaysSameUrl() {
        return mUrlFromLibList;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the other name is non-null and matches; two libs with null names are
        // never equal.
        if (obj instanceof Lib) {
            Lib l = (Lib)obj;
            return ((l.mName != null) && l.mName.equals(mName));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Libs that are equal by name get the same hash, whatever their ids.
        return (mName == null) ? 0 : mName.hashCode();
    }
}

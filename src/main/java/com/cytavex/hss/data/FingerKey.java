/*
 * Holds an immutable name, MD5 and size. toJSON emits them under the keys name, md5 and size. A
 * failing put is swallowed, so the returned object may lack the later keys.
 */
package com.cytavex.hss.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Public class which describe a key/value finger.
 */
public class FingerKey implements Serializable {
    private static final long serialVersionUID = -4829054848773884377L;

    private String mKey = null;
    private String mValue = null;
    private long mSize = 0;

    /**
     * codecMd5Size becomes the value that getSize and toJSON report.
     */
    public FingerKey(String key, String value, long codecMd5Size) {
        mKey = key;
        mValue = value;
        mSize = codecMd5Size;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    public long getSize() {
        return mSize;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", getKey());
            obj.put("md5", getValue());
            obj.put("size", getSize());
        }
        catch (Exception ignored) {}
        return obj;
    }
}

package com.cytavex.hss.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Movie object corresponding to one movie/comic of the account.
 */
public class Movie implements Serializable {
    private static final long serialVersionUID = -8472255664727439897L;

    /**
     * Holds the map it was given without copying, so a null map makes every getter throw
     * NullPointerException.
     */
    private Map<String, String> mElements = null;

    /**
     * Cid constant to get the content id value from get.
     * @see #get(String)
     */
    public static String CID = "cid";

    /**
     * Title constant to get the movie title value from get.
     * @see #get
     */
    public static String TITLE = "title";

    /**
     * Streaming constant to know if movie is streamable (1 if it is streamable, 0 if not) from get.
     * @see #get
     */
    public static String STREAMING = "streaming";

    /**
     * Download constant to know if movie is downloadable (1 if it is downloadable, 0 if not) from get.
     * @see #get
     */
    public static String DOWNLOAD = "download";

    public Movie(Map<String, String> values) {
        mElements = values;
    }

    public String getTitle() {
        return mElements.get(TITLE);
    }

    public String getCID() {
        return mElements.get(CID);
    }

    public boolean canStream() {
        // Only the exact string "1" counts; a missing key or any other value means false.
        return "1".equals(mElements.get(STREAMING));
    }

    public boolean canDownload() {
        return "1".equals(mElements.get(DOWNLOAD));
    }

    /**
     * Returns Values keys list ("title", "streaming", ...) for this object.
     *
     * @return all keys present in Movie object
     *
     * @see #get
     */
    public List<String> keys() {
        // Returns a copy, so editing the list does not change the movie.
        return new ArrayList<String>(mElements.keySet());
    }

    /**
     * Returns one value corresponding to a key
     *
     * @param key   cid, title, streaming or download values constants.
     *
     * @return corresponding value
     *
     * @see #TITLE
     * @see #CID
     * @see #STREAMING
     * @see #DOWNLOAD
     */
    public Object get(String key) {
        return mElements.get(key);
    }
}

package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * HSS downloads settings.
 */
public class HSSDownloadConstraints implements Serializable {
	private static final long serialVersionUID = -3884979265149028975L;

	/**
	 * Flag that bypass all constraints if it is set.
	 */
	public static final int FLAG_ALL = 0;
	
	/**
	 * Flag that filter with Wifi only.
	 */
	public static final int FLAG_WIFI = 0x0010;
	
	/**
	 * Flag that filter with Ethernet only.
	 */
	public static final int FLAG_ETHERNET = 0x0020;
	
	/**
	 * Flag that filter with 2G only.
	 */
	public static final int FLAG_2G = 0x0002;
	
	/**
	 * Flag that filter with 3G only.
	 */
	public static final int FLAG_3G = 0x0004;
	
	/**
	 * Flag that filter with 4G only.
	 */
	public static final int FLAG_4G = 0x0008;
	
	/**
	 * Flag that explicitly authorizes mobile data usage.
	 */
	public static final int MASK_MOBILE = FLAG_4G | FLAG_3G | FLAG_2G;
	
	/**
	 * Flag that explicitly authorizes all network types.
	 */
	public static final int MASK_ALL = FLAG_ETHERNET | FLAG_WIFI | FLAG_4G | FLAG_3G | FLAG_2G;

    /**
     *  Flag that forces server confirmation for this download.
     */
    public static final int FLAG_SERVER_CONFIRM = 0x20000000;

	private final int mValue;
	
	/**
	 * Defines download constraints values with flags described in this class.
	 * <p>Eg: <pre><code>new HSSDownloadConstraints(HSSDownloadConstraints.FLAG_WIFI | HSSDownloadConstraints.FLAG_3G)</code></pre></p>
	 * @param value	sum of used flags
	 */
	public HSSDownloadConstraints(int value) {
		mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
}

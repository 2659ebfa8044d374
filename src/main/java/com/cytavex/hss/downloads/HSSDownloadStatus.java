package com.cytavex.hss.downloads;

/**
 * Content status of an HSSDownload.
 */
public enum HSSDownloadStatus {
	/**
	 * Added, its content is not downloaded yet
	 */
	STATUS_PREPARING,
	/**
	 * Its content is being downloaded
	 */
	STATUS_DOWNLOADING,
	/**
	 * Its content is downloaded and can be played
	 */
	STATUS_READY,
	/**
	 * Its license has expired
	 */
	STATUS_EXPIRED,
	/**
	 * Its content could not be downloaded
	 */
	STATUS_ERROR
}

package com.cytavex.hss.downloads;

/**
 * Run state of an HSSDownload.
 */
public enum HSSDownloadState {
	/**
	 * Waits for its turn, or for the network it is allowed to use
	 */
	WAITING,
	/**
	 * Being downloaded
	 */
	RUNNING,
	/**
	 * Paused by the application
	 */
	PAUSED,
	/**
	 * Stopped on an error, see HSSDownload.getError()
	 */
	FAILED,
	/**
	 * All its files are downloaded
	 */
	COMPLETED
}

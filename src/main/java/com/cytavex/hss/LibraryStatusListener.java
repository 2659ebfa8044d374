package com.cytavex.hss;

interface LibraryStatusListener
{

	/**
	 * Notify about status changes.
	 *
	 * @param status
	 * @param data
	 */
	void onLibraryStatusChanged(int status, Object data);

}

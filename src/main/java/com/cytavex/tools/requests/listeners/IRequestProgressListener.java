package com.cytavex.tools.requests.listeners;

/**
 * Told of the bytes downloaded so far out of the expected total.
 */
public interface IRequestProgressListener {
	/**
	 * @return the number of bytes to read before the next call, or -1 to be called after every read
	 */
	int onProgressChanged(int requestId, long downloaded, long total);
}

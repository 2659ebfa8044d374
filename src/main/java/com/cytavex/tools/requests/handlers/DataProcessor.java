package com.cytavex.tools.requests.handlers;

/**
 * Receives the body of a request as it is read, instead of a file or memory buffer, when
 * {@link RequestSettingsHandler#processDataOnTheFly(String)} is true.
 */
public interface DataProcessor
{
	/**
	 * Called once before the first data.
	 */
	void prepare();

	/**
	 * Called for each chunk read; buffer is reused after the call returns.
	 */
	void onMoreDataAvailable(byte[] buffer, int offset, int length);

	/**
	 * Called when the whole body has been read.
	 */
	void onEndReached();

	/**
	 * Called when reading failed; no more data follows.
	 */
	void onErrorReading();
}

package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;

/**
 * Result of the queued HSS service requests.
 */
public interface HSSRequestListener
{
	/**
	 * Success callback with the decrypted response body and the alternate name the request was queued with.
	 */
	void onHSSRequestComplete(int requestId, byte[] response, String alternateName);

	/**
	 * Failure callback.
	 */
	void onHSSRequestError(int requestId, HSSError error);
}

package com.cytavex.hss;

interface KeyExchangeListener
{
	/**
	 * Called when public key exchange is done.
	 *
	 * @param success
	 *            result of exchange.
	 */
	public void onServerPublicKeyCompleted(boolean success);

	/**
	 * Called when fingerprint retrieval is done.
	 *
	 * @param success
	 *            result of exchange
	 */
	public void onFingerprintCompleted(boolean success);
}

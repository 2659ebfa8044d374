package com.cytavex.hss;

/**
 * Base of the DRM agent handlers; HSSAgent keeps its default handler as this type.
 */
abstract class BaseDrmHandler {

	/**
	 * Loads the DRM agent if needed.
	 * @return true if the agent can be used
	 */
	public abstract boolean ensureAgentReady();

	/**
	 * Builds a license challenge for a content header.
	 * @param manifest the content DRM header
	 * @param customData custom data to put in the challenge, may be null
	 * @param urlOut receives the license server url found in the header
	 * @return the challenge, or null on failure
	 */
	public abstract String generateChallenge(byte[] manifest, byte[] customData, StringBuffer urlOut);

	/**
	 * Installs a license answer.
	 * @param data the license server answer
	 * @param manifest the content DRM header
	 * @return 0 on success, an error code otherwise
	 */
	public abstract int installLicense(byte[] data, byte[] manifest);

	/**
	 * Deletes the licenses of a key id.
	 */
	public abstract void deleteLicenses(String keyId);

	/**
	 * Reads the rights of the installed license of a content header.
	 * @return the rights, or null if there is no valid license
	 */
	public abstract HSSDownloadRights checkRights(byte[] manifest);
}

package com.cytavex.hss;

/**
 * This interface defines callbacks dealing with the retrieval of licensing material
 * (license answers and license challenges) from outside the SDK
 *
 */
public interface HSSDownloadLicenseListener {

	/**
	 * Called when a new license challenge is ready for the specified download.
	 * Return true if you want to handle the license request yourself, in which case
	 * the license answer (or null) must be given through the provided ParameterRunnable.
	 * You MUST make sure to make that call at some point, otherwise the download will block in an unknown status
	 */
	public boolean onDownloadLicenseChallengeReady(HSSDownload download, int drmDomain, ParameterRunnable done);
	
	/**
	 * Called when a license has been installed for the specified download
	 * If null, the license was not retrieved for the specified download. The error reason should be obtained using getError() on the HSSDownload
	 * @param download the download the license was downloaded for
	 * @param licenseData the license data, null if license could not be retrieved
	 */
	public void onDownloadLicenseInstalled(HSSDownload download, byte[] licenseData);

	
}

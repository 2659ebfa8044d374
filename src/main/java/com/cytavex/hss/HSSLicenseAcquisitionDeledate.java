package com.cytavex.hss;

import java.util.Map;

/**
 * Lets the application send the DRM license requests itself.
 */
public interface HSSLicenseAcquisitionDeledate {

	/**
	 * Called before a license request is sent.
	 * @param requestId id to pass back to {@link HSSAgent#processLicenseResponse(int, byte[])}
	 * @param method the request method
	 * @param defaultData the default request body
	 * @param renewalData the renewal request body, may be null
	 * @param requestUrl the license server url
	 * @param mpsPrivData private data of the request
	 * @param mpsParams extra request parameters
	 * @return true if the application sends the request itself and later calls
	 * {@link HSSAgent#processLicenseResponse(int, byte[])} with the answer, false to let HSS send it
	 */
	boolean onHSSShouldSendLicenseRequest(int requestId, int method, byte[] defaultData, byte[] renewalData,
			String requestUrl, String mpsPrivData, Map<String, String> mpsParams);
}

/*
 * Callback pair receiving a download when its stream or license-acquisition information changes.
 */
package com.cytavex.hss.listeners;

import com.cytavex.hss.HSSDownload;

public interface HSSDownloadManagerDelegate
{
	void onDownloadUpdateStreamInformation(HSSDownload download);
	void onDownloadUpdateLicenseAcquisitionInformation(HSSDownload download);
	
}

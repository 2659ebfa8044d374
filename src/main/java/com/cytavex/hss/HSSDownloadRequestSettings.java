/*
 * Request settings for download requests, built on DefaultRequestSettingsHandler. They supply the
 * data directory, the policy for files that already exist (override or resume), and whether
 * progress and redirect listeners are on. They also ask for response content to be kept when a
 * request fails.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

public class HSSDownloadRequestSettings extends DefaultRequestSettingsHandler {
	private String dataDirPath;
	private boolean existingFileOverride = true;
	private boolean progressListenerEnabled = false;
	private boolean redirectListenerEnabled = false;

	public HSSDownloadRequestSettings(Context context, int numTimesRetry, String dataDirPath,
			boolean overrideFiles, boolean progressListenerEnabled,
			boolean redirectListenerEnabled) {
		super(context, numTimesRetry);
		this.dataDirPath = dataDirPath;
		this.existingFileOverride = overrideFiles;
		this.progressListenerEnabled = progressListenerEnabled;
		this.redirectListenerEnabled = redirectListenerEnabled;
	}
	
	@Override
	public String getDataDirPath() {
		// Callers of getDataDirPath receive an empty string for a null directory, while
		// keepDataInMemory returns true for that same null, so both must be read together.
		if(dataDirPath == null) return "";
		return this.dataDirPath;
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		if(existingFileOverride){
			return RequestFilePolicies.OVERRIDE;
		}
		return RequestFilePolicies.RESUME;
	}
	
	@Override
	public boolean isProgressListenerEnabled() {
		return this.progressListenerEnabled;
	}
	
	public boolean keepDataInMemory(){
		return this.dataDirPath == null;
	}
	
	public boolean isRedirectListenerEnabled(){
		return this.redirectListenerEnabled;
	}
	
	@Override
	public boolean getContentOnError() {
		return true;
	}

}

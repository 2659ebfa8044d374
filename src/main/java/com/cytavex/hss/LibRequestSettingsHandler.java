/*
 * Supplies the request settings for library downloads by overriding four defaults. Downloads go to
 * a lib folder under the app's internal files directory and replace any existing file. Response
 * content is still kept when a request fails, and data is not held in memory.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

/**
 * Request settings used for library downloads.
 */
final class LibRequestSettingsHandler extends DefaultRequestSettingsHandler
{
	private Context appContext;

	/**
	 * Constructor
	 */
	public LibRequestSettingsHandler(Context context, int requestTimeout)
	{
		super(context, requestTimeout);
		// Only the application context is kept, so the caller's possibly short-lived context is
		// not retained by this handler.
		appContext = context.getApplicationContext();
	}

	/* (non-Javadoc)
	 * @see com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler#getDataDirPath()
	 */
	@Override
	public String getDataDirPath()
	{
		// The path is rebuilt on each call from the internal files directory plus "/lib".
		return appContext.getFilesDir().getAbsolutePath() + "/lib";
	}

	/* (non-Javadoc)
	 * @see com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler#getExistingFilePolicy()
	 */
	@Override
	public RequestFilePolicies getExistingFilePolicy()
	{
		return RequestFilePolicies.OVERRIDE;
	}

	/* (non-Javadoc)
	 * @see com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler#getContentOnError()
	 */
	@Override
	public boolean getContentOnError()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler#keepDataInMemory()
	 */
	@Override
	public boolean keepDataInMemory()
	{
		return false;
	}

}

/*
 * Sets up request handling with cookies held only in a new in-memory BasicCookieStore that
 * saveCookies never writes out, existing files overridden, and in-memory data retention following
 * a flag that starts true.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.security.CryptoManager;

import org.apache.http.impl.client.BasicCookieStore;

public class HSSDefaultRequestSettings extends DefaultRequestSettingsHandler
{
	public static final String COOKIE_FILE = "hss_default_cookies";
	private CryptoManager cryptoManager = null;
	private boolean keepInMemory = true;

	public HSSDefaultRequestSettings(Context context, int maxRequests)
	{
		super(context, maxRequests);
		cryptoManager = CryptoManager.getInstance();
		// Gives this instance its own empty store, so no cookies carry over from earlier
		// instances.
		this.mBasicCookieStore = new BasicCookieStore();
	}

	@Override
	public synchronized void saveCookies()
	{
		// Don't save cookies
	}

	/**
	 * keepDataInMemory reads this flag on every call, so a change affects later queries.
	 */
	public void setKeepInMemory(boolean keepInMemory)
	{
		this.keepInMemory = keepInMemory;
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy()
	{
		return RequestFilePolicies.OVERRIDE;
	}

	@Override
	public boolean keepDataInMemory()
	{
		return keepInMemory;
	}

	@Override
	public String getDataDirPath()
	{
		return "";
	}

	@Override
	public boolean useCookieStore()
	{
		return true;
	}
}

package com.cytavex.tools.requests.handlers;

import java.util.HashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * This abstract class MUST be implemented by user application in order to give the engine all required parameters and settings.<br>
 * Primarily, methods {@link #getHttpClient()} and {@link #getDataDirPath()} must be re-implemented
 */
public abstract class RequestSettingsHandler
{
	/**
	 * This required method must return the {@link DefaultHttpClient} instance that will be used to make http requests.<br>
	 * 
	 * @return DefaultHttpClient
	 */
	public abstract DefaultHttpClient getHttpClient();

	/**
	 * Params that clients and connection managers are built with.
	 */
	public abstract HttpParams getHttpParams();

	public abstract ClientConnectionManager getClientConnectionManager();

	/**
	 * Directory where Request class will store created files
	 * 
	 * @return String
	 */
	public abstract String getDataDirPath();

	/**
	 * Whether available space should be checked before a download starts.
	 * 
	 * @return boolean
	 */
	public abstract boolean shouldEnsureSpaceBeforeStarting();

	/**
	 * Return value can be true or false<br>
	 * 
	 * if true - all downloaded data will be stored in memory<br>
	 * 
	 * if false - downloaded data will be stored in a file under DataDirPath<br>
	 *
	 * @return boolean
	 */
	public abstract boolean keepDataInMemory();

	/**
	 * Return value can be true or false<br>
	 * if true - downloaded data will be sent to the {@link DataProcessor} created by {@link #getDataProcessor(String)}.<br>
	 * 
	 * @return boolean
	 */
	public abstract boolean processDataOnTheFly(String url);

	/**
	 * Method that will create the DataProcessor according to url<br>
	 * 
	 * @param url
	 * @return {@link DataProcessor}
	 */
	public abstract DataProcessor getDataProcessor(String url);

	/**
	 * Connection timeout in milliseconds.
	 * 
	 * @return int
	 */
	public abstract int getConnectionTimeout();

	/**
	 * Socket timeout in milliseconds.
	 * 
	 * @return int
	 */
	public abstract int getSocketTimeout();

	/**
	 * Return the number of retry after connection failure
	 *
	 * @return int
	 */
	public abstract int getRetryCount();

	/**
	 * Read buffer size in bytes.
	 */
	public abstract int getBufferSize();

	public abstract boolean isProgressListenerEnabled();

	public abstract boolean isRedirectListenerEnabled();

	/**
	 * Whether the response body is still read when the server returns an HTTP error.
	 */
	public abstract boolean getContentOnError();

	public abstract String getUserAgent();

	public abstract CookieStore getCookieStore();

	public abstract CredentialsProvider getCredentials();

	public abstract HashMap<String, String> getCustomHeaders();

	/**
	 * Whether to use httpclient cookie store. If yes, {@link #getCookieStore()} will be used
	 * @return boolean
	 */
	public abstract boolean useCookieStore();

	/**
	 * Controls how the engine will handle file if it already exists.
	 * @return RequestFilePolicies
	 */
	public abstract RequestFilePolicies getExistingFilePolicy();
	
	/**
	 * Called so that cookies can be persisted; implementations may leave it empty.
	 */
	public abstract void saveCookies();
	
	
}

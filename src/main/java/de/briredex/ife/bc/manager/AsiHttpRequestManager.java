/*
 * Static factory for Apache HTTP clients whose connect and read timeouts are read from Scm each
 * time a client is built, so a changed timeout applies from the next request on.
 */
package de.briredex.ife.bc.manager;

import de.briredex.ife.bc.model.Scm;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Gives the loaders their HTTP client, with the connection and read timeouts of the current SCM.
 */
public class AsiHttpRequestManager {

	private AsiHttpRequestManager() {
	}

	/**
	 * A new client for one request. Each client has its own connection, so loaders on several
	 * threads never share one, and a response a loader does not read to the end holds no
	 * connection of another request.
	 */
	@SuppressWarnings("deprecation")
	public static DefaultHttpClient getClient() {
		HttpParams params = new BasicHttpParams();
		// Both values are milliseconds: the first bounds opening the connection, the second each
		// wait for data, and zero means no limit.
		HttpConnectionParams.setConnectionTimeout(params, Scm.getOpenTimeout());
		HttpConnectionParams.setSoTimeout(params, Scm.getReceiveTimeout());
		return new DefaultHttpClient(params);
	}
}

/*
 * Same three callbacks as IRequestStateChangeListener, except that error and completion also
 * receive the Request object itself alongside its id, body and headers.
 */
package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.handlers.RequestErrors;

import org.apache.http.Header;

public interface IRequestStateChangeListener2 {
	void onRequestStarted(int requestId, String filePath);
	void onRequestError(int requestId, RequestErrors error, String errorMessage, byte[] messageData, Header[] headers, Request request);
	void onRequestComplete(int requestId, byte[] messageData, String filePath, Header[] headers, Request request);
}

/*
 * Callbacks that report a request's start, its failure with error kind, message, body and headers,
 * or its completion with body, file path and headers, each keyed by request id.
 */
package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.handlers.RequestErrors;

import org.apache.http.Header;

public interface IRequestStateChangeListener {
	void onRequestStarted(int requestId, String filePath);
	void onRequestError(int requestId, RequestErrors error, String errorMessage, byte[] messageData, Header[] headers);
	void onRequestComplete(int requestId, byte[] messageData, String filePath, Header[] headers);
}

/*
 * Immutable record of one queued service request: what is needed to send it later, plus the
 * requestId and alternateName under which its result is reported.
 */
package com.cytavex.hss;

import java.util.HashMap;

/**
 * Queue entry of HSSRequestManager.addServiceRequest.
 */
final class ServiceRequest {
	final int requestId;
	final String name;
	final String url;
	final byte[] body;
	final HashMap<String, String> extraHeaders;
	final String alternateName;
	final HashMap<String, String> queryParams;
	final int mode;

	/**
	 * The body array and both maps are stored by reference, not copied, so later changes the
	 * caller makes to them are seen through this entry.
	 */
	ServiceRequest(int requestId, String name, String url, byte[] body, HashMap<String, String> extraHeaders,
			String alternateName, HashMap<String, String> queryParams, int mode) {
		this.requestId = requestId;
		this.name = name;
		this.url = url;
		this.body = body;
		this.extraHeaders = extraHeaders;
		this.alternateName = alternateName;
		this.queryParams = queryParams;
		this.mode = mode;
	}
}

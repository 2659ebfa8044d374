package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;
import com.cytavex.tools.requests.Request;

import java.util.Map;

public interface HSSRequestListener2
{
	/**
	 * Success callback carrying the response bytes, the alternate name the request was queued with,
	 * the final URL, headers and request.
	 */
	void onHSSRequestComplete(int requestId, byte[] response, String alternateName, String finalUrl, Map<String, String> responseHeaders, Request request);
	
	/**
	 * Failure callback; response bytes and headers are passed alongside the error.
	 */
	void onHSSRequestError(int requestId, HSSError error, byte[] response, String finalUrl, int statusCode, Map<String, String> responseHeaders, Request request);
	
}

/*
 * Plugs into HttpClient's redirect step so that every 3xx response comes back to the caller
 * unchanged. The only real logic is turning the Location header into a URI.
 */
package com.cytavex.tools.requests;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Keeps HttpClient from following redirections itself: {@link Request} handles 301/302/303/307 and
 * asks its redirection listener first.
 */
@SuppressWarnings("deprecation")
public class RequestNoRedirectHandler implements RedirectHandler {

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		// Returning false for every response, even one that carries a Location header, makes the
		// 301 or 302 the final response.
		return false;
	}

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		// HttpClient matches header names without regard to case. A relative value such as "/next"
		// parses as a relative URI and is not resolved against the request.
		Header location = response.getFirstHeader("location");
		if (location == null) {
			return null;
		}
		try {
			return new URI(location.getValue());
		} catch (URISyntaxException e) {
			throw new ProtocolException("Invalid redirect URI: " + location.getValue(), e);
		}
	}

}

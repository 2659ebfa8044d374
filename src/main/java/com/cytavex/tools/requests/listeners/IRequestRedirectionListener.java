package com.cytavex.tools.requests.listeners;

/**
 * Asked before a request follows a redirection.
 */
public interface IRequestRedirectionListener {
	/**
	 * @param redirectCount redirections already followed by this request
	 * @return false to cancel the request instead of following newLocation
	 */
	boolean onRedirectionPossible(int requestId, int redirectCount, String newLocation);
}

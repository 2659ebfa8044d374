/*
 * Callback that a request calls with itself and its new numeric state on every transition.
 */
package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.Request;

/**
 * Told by a request of each change of its status (1 running, 2 complete, 3 error, 4 cancelled).
 */
public interface IRequestListener {
	void onRequestStateChanged(Request request, int state);
}

package com.cytavex.hss.handlers;

import com.cytavex.hss.data.SecurityEvent;

/**
 * Implemented by the application to be told of security events (corrupted data, rooted device,
 * application refused by the server...).
 */
public interface HSSSecurityHandler {

	/**
	 * @param event the event, its reason tells what happened
	 * @param detail a readable description
	 */
	void securityEventReceived(SecurityEvent event, String detail);
}

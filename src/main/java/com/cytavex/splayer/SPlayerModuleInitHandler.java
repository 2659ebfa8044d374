/*
 * Callback contract for opening, closing and choosing among modules and fetching per-session data,
 * keyed by module and session id.
 */
package com.cytavex.splayer;

public interface SPlayerModuleInitHandler {
	int initModule(int module, byte[] contentHeader, long[] sessionId);
	int closeModule(int module, long sessionId);
	int getPreferedModule(int[] supported_modules);
	Object getSpecificData(int module, long sessionId, int what);
}

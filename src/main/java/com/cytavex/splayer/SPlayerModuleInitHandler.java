package com.cytavex.splayer;

/**
 * Callbacks keyed by the MODULE_* identifiers of LgySDRMPlayer.
 */
public interface SPlayerModuleInitHandler {
	int initModule(int module, byte[] content_id, long[] buffer_size);
	int closeModule(int module, long buffer_size);
	int getPreferedModule(int[] supported_modules);
	Object getSpecificData(int module, long buffer_size, int what);
}

package com.cytavex.hss;

/**
 * Listener registered with HSSServiceManager for the data service requests. HSSServiceManager
 * records the data requests but delivers none of their results, so it declares no callback.
 */
public interface HSSServiceDataListener {
}

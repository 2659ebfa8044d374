/*
 * Declares the callbacks through which HSSServiceManager returns the outcome of each request kind,
 * one method per kind, each getting an HSSError next to its data. Where a request has a key, such
 * as the content id of a token or the id of a heartbeat, that key is passed back so that several
 * outstanding requests of one kind can be told apart.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;

import java.util.List;

/**
 * Receives the results of the HSSServiceManager requests (catalog, play token, heartbeat and
 * device registration/activation). On failure the error is set and the data is null.
 */
public interface HSSServiceListener {

	void onCatalogReceived(List<Movie> movies, HSSError error);

	void onHSSTokenReceived(String contentId, String token, HSSError error);

	void onHeartBitComplete(long heartbeatId, int statusCode, HSSError error, String data);

	void onRegisterDeviceResult(int status, HSSError error);

	void onActivateDeviceResult(int status, HSSError error, String[] lines, String right);

	void onDeactivateDeviceResult(int status, HSSError error, String right);

	void onDeactivateAndActivateDeviceResult(int status, HSSError error, String[] lines, String right);
}

/*
 * Plain mutable holder whose fields all start null; a consumer should check error before reading
 * the others.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

/**
 * Result of the "play" service request, delivered by PlayTokenLoader. error is null on success.
 */
public class PlayTokenResult {
	public HSSError error = null;
	public String url = null;
	public String licenseUrl = null;
	public String licenseCustomData = null;
	public String fid = null;
	public String token = null;
}

/*
 * Loader that asks the service for playback data for a token, either a normal play or a replay of
 * a given fid, and turns the newline-separated text reply into a PlayTokenResult. onForceLoad
 * registers with the shared request manager and records the request id. The completion and error
 * callbacks build the result, cache it and post delivery to the main thread, and the loader
 * unregisters on reply, abandon or reset. A cached success is redelivered on restart, and a cached
 * error triggers a new request.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.HashMap;

public class PlayTokenLoader extends Loader<PlayTokenResult> implements HSSRequestListener {

	private PlayTokenResult 	result = null;
	private HSSRequestManager 	requestManager = HSSAgent.getRequestManager();
	private Handler				handler = new Handler(Looper.getMainLooper());

	private String 				token = null;
	private String 				deviceA = null;
	private String 				replayFid = null;
	private String 				deviceRomId = null;

	private Bundle 				arguments = null;
	/**
	 * Id of the outstanding request, or -1 when none; callbacks carrying any other id are ignored.
	 */
	private int					requestId = -1;


	public PlayTokenLoader(Context context, String token, String replayFid, String deviceA, String deviceRomId) {
		super(context);

		this.token = token;
		this.deviceA = deviceA;
		this.replayFid = replayFid;
		this.deviceRomId = deviceRomId;
	}

	public PlayTokenLoader(Context context, String token, String replayFid) {
		this(context, token, replayFid, null, null);
	}

	public Bundle getArguments() {
		return arguments;
	}

	@Override
	public void deliverResult(PlayTokenResult result) {
		// Drops results that arrive after a reset and delivers only while started, leaving the
		// cached result for the next start.
		if (isReset()) {
			// An async result came in while the loader is reset
			this.result = null;
			return;
		}

		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();

		requestManager.registerListener(this);

		HashMap<String,String> args = new HashMap<String,String>();
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("X-Lgy-Hss-Rom-Id", HSSAuthentManager.getInstance().getRomId());

		args.put("delivery", "streaming");
		// A non-null replayFid switches the mode to replay and adds it as "f"; otherwise mode is
		// play.
		if(replayFid != null) {
			args.put("t", token);
			args.put("m", "replay");
			args.put("f", replayFid);
		}
		else {
			args.put("t", token);
			args.put("m", "play");
		}

		// Explicit device values win; otherwise the stored device uuid and ROM id are used.
		args.put("device-a", deviceA != null ? deviceA : HSSAuthentManager.getInstance().getStoredDeviceUuid());
		args.put("device-rom-id", deviceRomId != null ? deviceRomId : HSSAuthentManager.getInstance().getRomId());
		args.put("e", "play");
		requestId = requestManager.addServiceRequest("play", "play/tsr", null, args, headers, null);
	}

	@Override
	protected void onAbandon() {
		super.onAbandon();

		requestManager.unregisterListener(this);
	}

	@Override
	protected void onReset() {
		super.onReset();

		requestManager.unregisterListener(this);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();

		// Redelivers a cached success at once; a missing or failed result, or a content change,
		// starts a fresh request.
		if (result != null && result.error == null) {
			deliverResult(result);
		}

		if (takeContentChanged() || result == null || result.error != null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}

	@Override
	public void onHSSRequestComplete(int what, byte[] body, String contentType) {
		if (what == requestId) {
			requestId = -1;
			if (!isReset()) {
				PlayTokenResult result = new PlayTokenResult();
				try {
					String[] separated = new String(body).split("\n");
					String url = null;
					String licenseUrl = null;
					String licenseCustomData = null;
					String fid = null;

					if(separated.length > 0 && "ok".equalsIgnoreCase(separated[0])) {
						url = separated.length > 1 ? separated[1] : null;
					} else {
						int errorCode = -1;

						try {
							// Error code from an "E<n>" first line, for example "E12" gives 12;
							// "E0" becomes -1, and any other or unparsable first line gives 0.
							if(separated.length > 0 && separated[0].startsWith("E")) {
								errorCode = Integer.parseInt(separated[0].substring(1), 10);

								if(errorCode == 0) {
									errorCode = -1;
								}
							} else {
								errorCode = 0;
							}
						} catch (Exception e) {
							errorCode = 0;
						}

						result.error = new HSSError(9, errorCode, separated.length > 0 ? separated[0] : "empty response");
					}

					// extract license data
					licenseUrl = separated.length > 4 ? separated[4] : null;
					licenseCustomData = separated.length > 5 ? separated[5] : null;

					fid = separated.length > 7 ? separated[7] : null;

					result.url = url;
					result.licenseUrl = licenseUrl;
					result.licenseCustomData = licenseCustomData;
					result.fid = fid;
					result.token = token;
				} catch (Exception e) {
					result.error = new HSSError(9, 0, "error parsing response");
					result.token = token;
				}

				this.result = result;

				// Delivery runs on the main looper and reads the cached field when it runs, not
				// the local variable.
				handler.post(new Runnable() {
					@Override
					public void run() {
						deliverResult(PlayTokenLoader.this.result);
					}
				});

				// One reply per request, so the listener is dropped once it is handled.
				requestManager.unregisterListener(this);
			}
		}
	}

	@Override
	public void onHSSRequestError(int what, final HSSError error) {
		if (what == requestId) {
			requestId = -1;
			if (!isReset()) {
				PlayTokenResult result = new PlayTokenResult();
				result.error = error;

				this.result = result;

				handler.post(new Runnable() {
					@Override
					public void run() {
						deliverResult(PlayTokenLoader.this.result);
					}
				});

				requestManager.unregisterListener(this);
			}
		}
	}

}

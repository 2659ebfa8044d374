/*
 * Fire-and-forget poster. send queues a task on one shared daemon thread, and post builds a JSON
 * POST, runs it with the client from AsiHttpRequestManager, drains the response, and passes
 * non-200 answers or exceptions to L.w.
 */
package de.briredex.ife.bc;

import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.AsiHttpRequestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts a telemetry or acknowledge message (JSON) to the portal. The post runs on a background
 * thread, one message after the other, so send can be called on the main thread. Failures are
 * only logged.
 */
public class EventsAsiHttpClientRequest {

	private static final String TAG = "EventsAsiHttpClientRequest";

	/**
	 * Static, so all instances share one thread and one queue, and messages go out in the order
	 * send was called. As a daemon, the thread does not keep the JVM from exiting.
	 */
	private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	public EventsAsiHttpClientRequest() {
	}

	public void send(final String url, final String json) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				post(url, json);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void post(String url, String json) {
		try {
			DefaultHttpClient client = AsiHttpRequestManager.getClient();
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(json, "UTF-8");
			entity.setContentType("application/json; charset=utf-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int code = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null) {
				// The body is read to the end so that the connection can be reused for the next
				// post.
				EntityUtils.consume(response.getEntity());
			}
			// Any code other than 200, including 201 or 204, takes this branch.
			if (code != 200) {
				L.w(TAG, "event post to " + url + " answered " + code);
			}
		} catch (Exception e) {
			L.w(TAG, "event post to " + url + " failed: " + e.getMessage());
		}
	}
}

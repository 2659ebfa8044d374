/*
 * Runnable that sleeps a fixed 100 ms and then passes its one download to
 * HSSDownloadManager.processDownload; if the sleep is interrupted, the trace is printed and
 * processing still goes ahead.
 */
package com.cytavex.hss;

final class HSSDownloadManagerDelayTask implements Runnable {
	final long delayMillis;
	final HSSDownload download;
	final HSSDownloadManager manager;

	HSSDownloadManagerDelayTask(HSSDownloadManager downloadManager, HSSDownload download) {
		this.manager = downloadManager;
		this.delayMillis = 100L;
		this.download = download;
	}

	public final void run() {
		try {
			Thread.sleep(this.delayMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.manager.processDownload(this.download);
	}
}

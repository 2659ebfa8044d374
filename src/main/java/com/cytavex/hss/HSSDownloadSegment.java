/*
 * Serializable record for one media segment of a download: its uri, index, pl_index, an optional
 * byte range (-1 when unset), size, duration and a downloaded flag. Equality compares uri only,
 * ignoring case.
 */
package com.cytavex.hss;

import java.io.Serializable;

/* package */class HSSDownloadSegment implements Serializable {

	private static final long serialVersionUID = 2841769302761557297L;
	public String originalUri;
	public String uri;
	public int index = 0;
	public int pl_index = -1;
	public long rangeStart = -1;
	public long rangeEnd = -1;
	public boolean downloaded = false;
	public long size = 0;
	public long duration = 0;

	public HSSDownloadSegment(String uri, int idx) {
		this.uri = uri;
		this.index = idx;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof HSSDownloadSegment) {
			return (uri != null && uri.equalsIgnoreCase(((HSSDownloadSegment) o).uri));
		}
		return false;
	}
}

/*
 * Serializable description of one playlist inside a download: its URLs, bitrate, dimensions, index
 * fields and a list of segments that is created only when first needed. Equality compares url
 * only, ignoring case.
 */
package com.cytavex.hss;

import java.io.Serializable;
import java.util.ArrayList;

/* package */class HSSDownloadPlaylist implements Serializable {

	private static final long serialVersionUID = -4829008939828843316L;
	public String url, originalUrl, redirectedUri;
	public boolean redirectionChecked;
	public int qualityIndex;
	public long bitrate;
	public int width, height;
	public String type;
	public String representationId;
	public boolean download = false;
	public int index = 0;
	public int globalIndex = 0;
	public int timescale = 0;
	public ArrayList<HSSDownloadSegment> segments;

	public HSSDownloadPlaylist() {
		width = 0;
		height = 0;
	}

	public void addSegment(HSSDownloadSegment seg) {
		// The segment list stays null until the first addSegment call, so code reading segments
		// must handle null for a playlist that has none.
		if (segments == null)
			segments = new ArrayList<HSSDownloadSegment>();
		segments.add(seg);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof HSSDownloadPlaylist) {
			// A null url is never equal to anything, not even another playlist whose url is also
			// null.
			return (url != null && url
					.equalsIgnoreCase(((HSSDownloadPlaylist) o).url));
		}
		return false;
	}
}

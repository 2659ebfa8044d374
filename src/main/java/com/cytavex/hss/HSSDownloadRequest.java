/*
 * Record that ties a request type and an untyped payload to one download; creationTime is read
 * from the wall clock once, when the request is constructed.
 */
package com.cytavex.hss;

/* package */final class HSSDownloadRequest {
	public enum RequestType {
		RequestTypePlay, RequestTypeMainFile, RequestTypeSlice, RequestTypeLicense, RequestTypePlaylist, RequestTypeSegment, RequestTypeHLSKey, RequestTypeExtraFile
	}

	public RequestType requestType;
	public HSSDownload download;
	public Object data;
	public final long creationTime;

	public HSSDownloadRequest(RequestType type, HSSDownload download, Object data) {
		this.requestType = type;
		this.download = download;
		this.data = data;
		creationTime = System.currentTimeMillis();
	}

}

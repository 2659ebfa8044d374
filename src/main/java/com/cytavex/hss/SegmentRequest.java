/*
 * Mutable record for one byte-range download of a segment, holding the source URL, target file,
 * start and end bytes, index and owning segment. The constructor leaves attempts at -1 and
 * finished false.
 */
package com.cytavex.hss;

final class SegmentRequest {
    public boolean finished = false;
    public long startByte = -1;
    public long endByte = -1;
    public int index = -1;
    public int attempts = -1;
    
    public HSSDownloadSegment segment = null;
    public String url = null;
    public String filePath = null;
    
    public SegmentRequest(String url, String filePath, long startByte, long endByte, int index, HSSDownloadSegment segment)
    {
        this.url = url;
        this.filePath = filePath;
        this.finished = false;
        this.startByte = startByte;
        this.endByte = endByte;
        this.index = index;
        this.segment = segment;
    }
    
}

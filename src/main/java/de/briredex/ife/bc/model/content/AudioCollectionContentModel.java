/*
 * Metadata for an audio collection: artist, release date, runtime in milliseconds, track-list URL,
 * audience classification and ordering text.
 */
package de.briredex.ife.bc.model.content;

public class AudioCollectionContentModel extends ContentItemModel
{
	public String Title;
	public String Description;
	public String Artist;
	public String ReleaseDate;
    public long RuntimeInMilliSeconds;
	public String TrackListUrl;
	public String AudienceClassification;
	public String AudienceClassificationReason;
	public String Ordering;
}

/*
 * Video item extending the shop base with description, release date, runtime in milliseconds,
 * classification, actors, directors and license type.
 */
package de.briredex.ife.bc.model.content;

public class VideoContentModel extends BaseShopContentModel
{
	public String Description;
	public String ReleaseDate;
	public long RuntimeInMilliSeconds;
	public String AudienceClassification;
	public String AudienceClassificationReason;
	public String Actors;
	public String Directors;
	public String VideoLicenseType;
}

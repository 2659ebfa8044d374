package de.briredex.ife.bc.model.content;

/**
 * Adds descriptive texts and the list URLs for mixtures and related products to the price.
 */
public class ProductContentModel extends BaseShopContentModel
{
	public String Description;
	public String AudienceClassification;
	public String AudienceClassificationReason;
	// this is url to receive json for mixture
	public String MixtureListUrl;
	public String AvailabilityText;
	public int InitialAmount;
	// this is url to receive json for other products
	public String ProductListUrl;
}

package de.briredex.ife.bc.model.content;

/**
 * Purpose of this class is to avoid dublication of code for all shopping.
 * 
 *
 */
public class BaseShopContentModel extends ContentItemModel {
	
	public double Price;

}

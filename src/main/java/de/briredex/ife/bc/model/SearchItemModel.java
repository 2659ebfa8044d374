/*
 * Plain holder pairing a URL string with a double ordering value.
 */
package de.briredex.ife.bc.model;

public class SearchItemModel
{
	public String Url;
	public double SeachOrder;
	
	public SearchItemModel(String url, double searchOrder)
	{
		this.Url = url;
		this.SeachOrder = searchOrder;
	}

}

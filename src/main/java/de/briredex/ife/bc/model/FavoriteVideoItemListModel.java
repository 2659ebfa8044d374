/*
 * Holds a list of id strings along with an error text, a status code starting at 0, and a start
 * id.
 */
package de.briredex.ife.bc.model;

import java.util.ArrayList;
import java.util.List;

public class FavoriteVideoItemListModel
{
	public List<String> list = new ArrayList<String>();
	public String error;
	public int status = 0;
	public String startId;
	
	public String[] getArray()
	{
		// The result is a new array, so changing it does not change the list.
		return list.toArray(new String[0]);
	}
}

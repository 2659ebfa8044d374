/*
 * Holds one media entry with a plain string type and a playback position.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;

public class MyMediaItem {
	
	public String type;
	public String id;
	public int index;
	public String title;
	public String artist;
	public String prefix = "";
	public long duration = 0;
	public long position = 0;
	public boolean present = true;

	public String getCurrentId()
	{
		String url = null;
		
		// The id path is built as in FavoriteItem, but here a null FE.Lang() or FE.instance()
		// gives null before any concatenation.
		if(FE.Lang()!=null && FE.instance()!=null)
			url = (prefix.isEmpty()?"":prefix+"/")+FE.instance()+"/"+FE.Lang().feedLanguage+"/"+type+"/"+id;
		return url;
	}
	
	public boolean isPresent()
	{			
		return FE.isDataModelAlreadyLoaded(getCurrentId());
	}
}

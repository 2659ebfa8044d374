/*
 * Holds one saved audio or video entry and turns its type and id into a data model id. It can also
 * report whether that model is already loaded. The constructor accepts only the AUDIO and VIDEO
 * types, so every built item has a usable type for the id path.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumFavoriteItemType;
import de.briredex.ife.bc.logger.L;

import java.security.InvalidParameterException;

public class FavoriteItem 
{
	public EnumFavoriteItemType type;
	public String id;
	public int index;
	public String prefix = "";
	public long duration = 0;
	public String title;
	public String artist;
	public boolean present = true;
	
	public FavoriteItem(EnumFavoriteItemType type)
	{
		// A null type or any type other than AUDIO or VIDEO is logged and then rejected with an
		// InvalidParameterException, so no object is created.
		if(type == null || (!type.equals(EnumFavoriteItemType.AUDIO) && !type.equals(EnumFavoriteItemType.VIDEO)))
    	{
    		L.e(FavoriteItem.class.getSimpleName(), "Favorite item can be only Video or Audio type... but received type was: "+ (type == null ? "null" : type.type()));
    		throw new InvalidParameterException("Favorite item can be only Video or Audio type... but received type was: "+ (type == null ? "null" : type.type()));
        }
		this.type = type;
	}
	
	public String getCurrentId()
	{
		String url = null;
		try
		{
			// The path is prefix, instance, feed language, type, id, joined with slashes. An empty
			// prefix adds nothing, while a prefix of "p" adds "p/" in front.
			url = (prefix.isEmpty()?"":prefix+"/")+FE.instance()+"/"+FE.Lang().feedLanguage+"/"+type.type()+"/"+id;
		}
		catch(NullPointerException exc)
		{
			url = null;
			L.e(FavoriteItem.class.getSimpleName(), "NullPointerException on getCurrentId() with id: "+id);
		}
		return url;
	}
	
	public boolean isPresent()
	{	
		// This asks the cache each time and does not read or update the present field.
		return FE.isDataModelAlreadyLoaded(getCurrentId());
	}
}

package de.briredex.ife.bc.model.content;

import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.FilterModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation settings contain:
 * 
 * NavigationListUrl - Url where menu list is found
 * create and save filters as String's in List<String>
 * 
 * 	..Filter
 * 	..Filter ..
 * 
 * Types" - select from which type of content menu is composed. separated with ';'
 * 	Format:
 * 		AUDIO
 * 		VIDEO...
 * string[] types = Types.split(';')
 * show corresponding content around and add it to menu
 * 
 * SortOrder
 * 	For what you want to sort and what direction of sorting
 * 	Can have something like: Position,asc or Position,desce; Title, asc; Pos, asc
 * 
 */
public class NavigationModel extends ContentItemModel
{
	public String NavigationListUrl;
	public String sortOrder;
	private String[] mTypes;
	public List<FilterModel> filters = new ArrayList<FilterModel>();

	/**
	 * Null until setTypes is called.
	 */
	public String[] types()
	{
		return mTypes;
	}

	/**
	 * Stores the semicolon-split list of content types.
	 */
	public void setTypes(String types)
	{
		mTypes = StringHelper.splitBySemicolon(types);
	}

	@Override
	public String toString()
	{
		L.d("   Catalog settings: ");
		if(mTypes != null)
		{
			String tmp = "";
			for (int i = 0; i < mTypes.length; i++){
				// Every entry gets a leading separator, so types A and B log as ";A;B".
				tmp += (";" + mTypes[i]);
			}
			L.d("       types: " + tmp);
		}
		L.d("       sortOrder: " + sortOrder);
		return super.toString();
	}
}

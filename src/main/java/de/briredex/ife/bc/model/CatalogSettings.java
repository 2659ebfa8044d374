package de.briredex.ife.bc.model;

import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;

import java.util.ArrayList;
import java.util.List;

/**
 * mTypes stays null until setTypes is called.
 */
public class CatalogSettings {

    private String[] mTypes;                                                 // overview of the types of the specific cataloglink

    public String sortOrder;                                            // sort order of the specific catalog link
    public List<NavigationFilterModel> filters = new ArrayList<>();     // filters used in the catalog

    public String[] types()
    {
        return mTypes;
    }

    public void setTypes(String _types)
    {
        // Types are split on semicolons, but prefixes elsewhere are split on commas.
        mTypes = StringHelper.splitBySemicolon(_types);
    }

    /**
     * Prints out details concerning the catalog settings for a specific catalog
     * @return data output
     */
    public String toString()
    {
        // Logs the types and the sort order as a side effect.
        L.d("   Catalog settings: ");

        if(mTypes != null)
        {
            String result = "";

            for(int i = 0; i < mTypes.length; i++)
            {
                // Every entry gets a leading ";", so types {a,b} log as ";a;b".
                result += (";" + mTypes[i]);
            }

            L.d("       types: " + result);
        }

        L.d("       sortOrder: " + sortOrder);

        return super.toString();
    }

}

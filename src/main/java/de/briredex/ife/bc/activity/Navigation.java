/*
 * Chooses a navigation fragment class for the current model and shows it in R.id.fragment.
 * getEnumCatalogType looks through the NavigationModel's type strings for the first one with the
 * device prefix ("IPad" on tablets, "IPhone" otherwise) that maps to a catalog entry. If none
 * maps, it falls back to main or sub navigation. onCreate builds the fragment only when
 * getFragment() returns null, passes it the catalog's layout and type, records the model as the
 * current navigation, and finishes when no fragment could be made.
 */
package de.briredex.ife.bc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.content.NavigationModel;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class Navigation extends AbstractBase
{
	public static final int FILTER_REQUEST_CODE = 4231;

	/**
	 * Returns null for a null model or for content that is not a NavigationModel. On a tablet with
	 * types {"IPhone…", "IPad…"}, the first entry is skipped for its prefix and the second is used
	 * if getEnumByType resolves it. When no typed entry resolves, the model's main-navigation flag
	 * decides the result.
	 */
	private EnumCatalogTypes getEnumCatalogType(final DataModel model)
			throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException
	{
		if (model != null && model.contentObject() instanceof NavigationModel)
		{
			NavigationModel navigations = (NavigationModel) model
					.contentObject();
			String[] types = navigations.types();
			if (types != null && types.length > 0)
			{
				for (String type : types)
				{
					if (type.startsWith(FE.isTablet() ? "IPad"
							: "IPhone"))
					{
						EnumCatalogTypes catalog = EnumCatalogTypes
								.getEnumByType(type);
						if (catalog != null)
						{
							return catalog;
						}
					}
				}
			}
			if (model.isMainNavigation())
			{
				return EnumCatalogTypes.MAIN_NAVIGATION;
			}
			else
			{
				return EnumCatalogTypes.SUB_NAVIGATION;
			}
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.navigation_activity);
		super.onCreate(savedInstanceState);

		if (getFragment() == null)
		{
			BaseFragment fragment = null;
			EnumCatalogTypes catalog = null;
			try
			{
				catalog = getEnumCatalogType(getModel());
				// A null catalog makes this line throw, and the catch leaves fragment null, so the
				// activity finishes below instead of running on.
				fragment = (BaseFragment) catalog.getCls().newInstance();
			}
			catch (Exception e)
			{
				L.e("Error during parsing mode and instantianting class instance "
						+ e.getMessage());
			}
			if (fragment == null)
			{
				finish();
				return;
			}
			L.i(catalog.toString());
			// The model is recorded as the current navigation only after a fragment exists for it.
			FE.setCurrentNavigation(getModel().getId());
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			fragment.setDataModelId(modelId);
			Bundle bundle = new Bundle();
			// The fragment receives the catalog's layout resource and type string under the keys
			// "layout" and "type".
			bundle.putInt("layout", catalog.getLayout());
			bundle.putString("type", catalog.getType());
			fragment.setArguments(bundle);
			fragment.setRetainInstance(true);
        	fragment.setHasOptionsMenu(true);
			ft.add(R.id.fragment, fragment);
			ft.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

}

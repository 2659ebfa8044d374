/*
 * Represents one cart line: an item id, a quantity (default 1), a unit price, a product type and a
 * list of selected mixture ids. The constructor copies type and price from the model FE caches for
 * the id, but only if that model exists and is loaded; otherwise price stays 0 and type stays
 * PRODUCT. Titles and bundle products are fetched from FE on every call rather than stored.
 * setCount reports old and new quantities to FE.shopManager before storing the new one, so
 * assigning the public count field directly skips that bookkeeping.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumShopItemType;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.BaseShopContentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ShoppingCartRow
{
	public String id;
	public int count = 1;
	public double price;
	public int productType = EnumShopItemType.PRODUCT.type();

	public List<String> mixtures;

	public ShoppingCartRow(String id, List<String> mixtureIDs)
	{
		mixtures = new ArrayList<String>();
		this.id = id;
		// Mixture ids are copied only inside this branch, so for an unloaded item the list stays
		// empty even when ids are passed.
		if (FE.getDataModelFromCache(id) != null
				&&
				FE.getDataModelFromCache(id).isLoaded())
		{
			productType = EnumShopItemType.getTypeByAtom(FE.getDataModelFromCache(id).getModelType());
			try
			{
				// Price is read through a cast to BaseShopContentModel; on a NumberFormatException
				// a warning is logged and price keeps 0.
				price = ((BaseShopContentModel) FE.getDataModelFromCache(id).contentObject()).Price;
			}
			catch (NumberFormatException e)
			{
				L.w(this.getClass().getSimpleName(),
						"error parse price for item: " + id);
			}
			if (mixtureIDs != null && mixtureIDs.size() > 0)
			   mixtures.addAll(mixtureIDs);
		}
	}

	public ShoppingCartRow(String id, List<String> mixtureIDs, int count)
	{
		// The chained constructor runs first, then count overrides the default 1; the shop manager
		// is not told about this initial count.
		this(id, mixtureIDs);
		this.count = count;
	}

	public String getId()
	{
		return id;
	}

	public String getCountAsText()
	{
		return Integer.toString(count);
	}

	public int getCount()
	{
		return count;
	}

	public double getPrice()
	{
		return price;
	}

	public String getProductTitle()
	{
		if (FE.isDataModelAlreadyLoaded(id))
		{
			return FE.getDataModelFromCache(id).getTitle();
		}
		else
			return "";
	}

	public int getMixturesCount()
	{
		return mixtures.size();
	}

	public int getProductCount()
	{
		// Non-bundle rows report 0 products, so getProductsTitles returns a one-element list
		// holding "" and getProductIdAtIndex returns null.
		if (productType != EnumShopItemType.BUNDLE.type())
			return 0;
		return getProducts().size();
	}

	public Collection<String> getMixturesTitles()
	{
		String[] temp = new String[mixtures.size()];
		for (int i = 0; i < mixtures.size(); i++)
		{
			// Each mixture id must resolve in the FE cache, since getTitle is called on the result
			// without a null check.
			temp[i] = FE.getDataModelFromCache(mixtures.get(i)).getTitle();
		}
		return Arrays.asList(temp);
	}

	public Collection<String> getProductsTitles()
	{
		if (getProductCount() > 0)
		{
			String[] temp = new String[getProductCount()];
			// getProductCount and getProducts query FE again on every pass of this loop.
			for (int i = 0; i < getProductCount(); i++)
			{
				temp[i] = getProducts().get(i).title;
			}
			return Arrays.asList(temp);
		}
		else
			return Arrays.asList("");
	}

	public double getSubtotal()
	{
		// Example: price 2.5 with count 3 gives 7.5.
		return price * count;
	}

	public List<String> getMixtures()
	{
		// Returns the live list, so changes made by callers change this row.
		return mixtures;
	}

	public List<BundleProductModel> getProducts()
	{
		return FE.getProductListByBundleId(getId());
	}

	public boolean isMixtureSelected(String id)
	{
		return mixtures.contains(id);
	}

	public void addMixture(String id)
	{
		// The contains check keeps each mixture id at most once.
		if (!isMixtureSelected(id))
		{
			mixtures.add(id);
		}
	}

	public void removeMixture(String id)
	{
		if (isMixtureSelected(id))
		{
			mixtures.remove(id);
		}
	}

	public String getProductIdAtIndex(int index)
	{
		if (getProductCount() > 0 && index > -1 && index < getProductCount())
		{
			return getProducts().get(index).id;

		}
		else
			return null;
	}

	public String getMixtureIdAtIndex(int index)
	{
		if (mixtures != null && mixtures.size() > 0 && index > -1 && index < mixtures.size())
		{
			return mixtures.get(index);
		}
		else
			return null;
	}

	public int getProductType()
	{
		return productType;
	}

	// keeps the shop manager's cart counters in sync with this row
	public void setCount(int newCount)
	{
		// The old count is removed before the new one is added. Example: going from 2 to 5
		// decreases by 2 and increases by 5, a net change of +3.
		FE.shopManager.decreaseProductCountInCart(this.getId(), this.getCount());
		FE.shopManager.increaseProductCountInCart(this.getId(), newCount);
		this.count = newCount;
	}

	public void updateMixturesList(List<String> newMixtures)
	{
		// Replaces the contents wholesale, with no duplicate check unlike addMixture; a null
		// argument throws after the list is already cleared.
		mixtures.clear();
		mixtures.addAll(newMixtures);
	}

}

/*
 * Builds the search screen in code and runs searches. onCreate stacks a query container above a
 * content container inside R.id.fragment and keeps their generated ids across recreation. It
 * points fragmentId at the content container, where the category list and a category's results
 * replace each other. A search stores its term in FE.searchQuery. Its response fills
 * FE.searchResult, recounts every category, loads each found item not yet loaded and refreshes the
 * shown fragment; every finished item load refreshes again.
 */
package de.briredex.ife.bc.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.fragment.BaseFragment;
import de.briredex.ife.bc.fragment.SearchListFragment;
import de.briredex.ife.bc.fragment.SearchQueryFragment;
import de.briredex.ife.bc.fragment.SearchResultFragment;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.network.AudioCollectionItemRequest;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.ProductRequest;
import de.briredex.ife.bc.network.SearchRequest;

import java.util.List;

/**
 * Search screen: the query field above, below it the result categories and, in their place, the
 * results of the chosen category.
 */
public class SearchFragments extends AbstractBase implements SearchQueryFragment.OnSearchQueryListener,
		SearchListFragment.OnSearchSelectedListener
{
	private static final String TAG = "SearchFragments";

	/**
	 * The content type of each category, in FE's category order (position 0 holds them all).
	 */
	private static final EnumAtomType[] CATEGORY_TYPES = {null, EnumAtomType.AUDIO_COLLECTION,
			EnumAtomType.DOCUMENT_READER, EnumAtomType.INFOPAGE, EnumAtomType.SURVEY, EnumAtomType.VIDEO,
			EnumAtomType.EBOOK, EnumAtomType.HTMLAPP, EnumAtomType.PRODUCT, EnumAtomType.POSTFLIGHTPRODUCT,
			EnumAtomType.COUPON, EnumAtomType.BUNDLE, EnumAtomType.NEWS_FEED, EnumAtomType.ORDER_HISTORY,
			EnumAtomType.CHAT_ROOM};

	/**
	 * Kept so onSaveInstanceState can store it with the content id.
	 */
	private int mQueryId;
	private SearchQueryFragment mQueryFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.navigation_activity);
		// the query field sits above the container the categories and results take turns in
		FrameLayout frame = (FrameLayout) findViewById(R.id.fragment);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		FrameLayout query = new FrameLayout(this);
		FrameLayout content = new FrameLayout(this);
		// Restored ids keep recreated fragments matched to containers with the same ids; a first
		// start takes fresh ones from View.generateViewId.
		mQueryId = savedInstanceState != null ? savedInstanceState.getInt("searchQueryId") : View.generateViewId();
		query.setId(mQueryId);
		content.setId(savedInstanceState != null ? savedInstanceState.getInt("searchContentId") : View.generateViewId());
		column.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the content all the height left below the query field.
		column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		frame.addView(column);
		// fragmentId is pointed at the content container before super.onCreate, so every later use
		// of fragmentId here targets it.
		fragmentId = content.getId();
		super.onCreate(savedInstanceState);

		if (getActionBar() != null)
		{
			getActionBar().setDisplayShowTitleEnabled(true);
			getActionBar().setTitle(Html.fromHtml(Helper.getLanguageResource(this, R.string.search_title, "search.title")));
		}
		if (FE.searchCategories.isEmpty())
		{
			// An empty category list is first filled with the minimum items count.
			FE.createEmptyList(getResources().getInteger(R.integer.minimum_items_count), getApplicationContext());
		}
		// A new query fragment and a new list are shown on every onCreate, recreation included,
		// replacing any restored ones.
		mQueryFragment = new SearchQueryFragment();
		getSupportFragmentManager().beginTransaction().replace(mQueryId, mQueryFragment).commit();
		showList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// the query field drops its listener each time it pauses
		mQueryFragment.setOnSearchQueryListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("searchQueryId", mQueryId);
		outState.putInt("searchContentId", fragmentId);
	}

	private void showList()
	{
		SearchListFragment list = new SearchListFragment();
		list.setOnSearchSelectedListener(this);
		getSupportFragmentManager().beginTransaction().replace(fragmentId, list).commitAllowingStateLoss();
	}

	/**
	 * Looks the term up and loads every item found, so the results can be shown and opened.
	 */
	@Override
	public void onSearch(final String term)
	{
		// Only the latest term counts. After searches for "a" then "ab", a late answer for "a"
		// fails this check and can't overwrite the results for "ab".
		FE.searchQuery = term;
		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), new SearchRequest(term, new Response.Listener<List<String>>()
		{
			@Override
			public void onResponse(List<String> ids)
			{
				if (!term.equals(FE.searchQuery))
				{
					return;
				}
				// The new ids replace the old results rather than adding to them.
				FE.searchResult.clear();
				FE.searchResult.addAll(ids);
				// Counts come from the ids alone, so they are ready before any item has loaded.
				countResults();
				for (String id : ids)
				{
					loadItem(id);
				}
				refresh();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				L.w(TAG, "search for [" + term + "] failed: " + error);
			}
		}), true);
	}

	private void countResults()
	{
		for (int i = 0; i < FE.searchCategories.size(); i++)
		{
			int position = FE.searchCategories.get(i).position;
			int count = 0;
			for (String id : FE.searchResult)
			{
				// Position 0 counts every id, and it short-circuits before the null at
				// CATEGORY_TYPES[0] is read. Other positions count ids containing their type's
				// marker, e.g. position 5 counts ids containing VIDEO's marker. A position past
				// the array counts 0.
				if (position == 0 || (position < CATEGORY_TYPES.length && id != null
						&& id.contains(CATEGORY_TYPES[position].getTypeForContains())))
				{
					count++;
				}
			}
			FE.searchCategories.get(i).count = count;
		}
	}

	private void loadItem(String id)
	{
		// Models already loaded are skipped, so a repeated search doesn't fetch them again.
		if (FE.isModelLoaded(id))
		{
			return;
		}
		DataModel item = FE.getModelInstanceByIdOrCreateNew(id);
		// The type part of the id sets the model's type, which picks the request below.
		item.setDataModelType(BaseFragment.getDataModelTypeByTypeName(StringHelper.getTypeFromId(id)));
		Response.Listener<String> loaded = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String loadedId)
			{
				// Each finished load refreshes, so results fill in as their items arrive.
				refresh();
			}
		};
		Response.ErrorListener failed = new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				L.w(TAG, "search result item not loaded: " + error);
			}
		};
		ContentItemRequest request;
		// Types are matched case-insensitively: products and bundles use ProductRequest, audio
		// collections their own request, and all else ContentItemRequest.
		if (EnumAtomType.PRODUCT.getType().equalsIgnoreCase(item.getModelType())
				|| EnumAtomType.BUNDLE.getType().equalsIgnoreCase(item.getModelType()))
		{
			request = new ProductRequest(id, loaded, failed);
		}
		else if (EnumAtomType.AUDIO_COLLECTION.getType().equalsIgnoreCase(item.getModelType()))
		{
			request = new AudioCollectionItemRequest(id, loaded, failed);
		}
		else
		{
			request = new ContentItemRequest(id, loaded, failed);
		}
		FE.getApplicationQueue().add(request);
	}

	private void refresh()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
		// Results reload only when their view exists; the category list refreshes its counts
		// whenever it is shown.
		if (fragment instanceof SearchResultFragment && fragment.getView() != null)
		{
			((SearchResultFragment) fragment).reloadItems();
		}
		else if (fragment instanceof SearchListFragment)
		{
			((SearchListFragment) fragment).refresh();
		}
	}

	@Override
	public void onSearchSelected(int index)
	{
		// The chosen category's index goes into FE.searchFilterIndex before the results are shown.
		FE.searchFilterIndex = index;
		getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left)
				.replace(fragmentId, SearchResultFragment.getInstance()).commit();
	}

	@Override
	public void onBackPressed()
	{
		// Back does nothing while a public announcement runs.
		if (FE.PublicAnnouncementInProgress)
		{
			return;
		}
		// from the results, back returns to the categories first
		if (getSupportFragmentManager().findFragmentById(fragmentId) instanceof SearchResultFragment)
		{
			showList();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Search and filter are hidden, since this screen is the search.
		menu.findItem(R.id.ab_menu_search).setVisible(false);
		menu.findItem(R.id.ab_menu_filter).setVisible(false);
		return true;
	}
}

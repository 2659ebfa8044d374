/*
 * Shows the catalog types from an `AdapterCategoryTypes` in a `GridView` and passes item taps to
 * the inherited navigation listener. `onCreateView` inflates `getLayout()`, attaches
 * `getAdapter()` and this click listener, then shows the grid. `onPause` detaches the click
 * listener and records the grid's selection; `onResume` reattaches it, so taps are handled only
 * while the fragment is resumed. The adapter is built from `getType()`: `setupAdapter` creates it
 * only once, while `createAdapterForType` replaces it each time.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.adapter.AdapterCategoryTypes;
import de.briredex.ife.bc.logger.L;

import java.util.List;

public class BaseCatalogTypeFragment extends NavigationFragment implements AdapterView.OnItemClickListener
{

	/**
	 * The grid exists only after `onCreateView`. The pause, resume and visibility methods check it
	 * for null, while `getLoadingForItem` relies on its catch block instead.
	 */
	private GridView	itemsController;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		L.d("LIFECICLE", "MatrixFragment.onActivityCreated called");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		L.d("LIFECICLE", "MatrixFragment.onCreate called");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		L.d("LIFECICLE", "MatrixFragment.onPause called");
		super.onPause();
		if (itemsController != null)
		{
			itemsController.setOnItemClickListener(null);
			// Writes into the same inherited selection field that `onItemClick` sets.
			selectedNavigationItem = itemsController.getSelectedItemPosition();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		L.d("LIFECICLE", "MatrixFragment.onResume called");
		// if the adapter exists, we have the content to show
		if (adapter != null)
		{
			showItemController();
		}
		if (itemsController != null)
		{
			itemsController.setOnItemClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		L.d("LIFECICLE", "MatrixFragment.onCreateView called");
		View view = inflater.inflate(getLayout(), container, false);
		itemsController = (GridView) view.findViewById(R.id.itemsController);
		itemsController.setAdapter(getAdapter());
		itemsController.setOnItemClickListener(this);
		showItemController();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int selectedIndex, long id)
	{
		this.selectedNavigationItem = selectedIndex;
		if (listener != null)
		{
			listener.OnNavigationItemClicked(parent, itemView, selectedIndex, id);
		}
	}

	@Override
	public void setupAdapter(Context context, List<Object> models)
	{
		// The adapter depends only on `getType()`; the models list plays no part, and later calls
		// keep the first adapter.
		if (this.adapter == null)
		{
			this.adapter = new AdapterCategoryTypes(context, this.getType());
		}
	}

	@Override
	public void setupAdapter(Context context)
	{
		if (this.adapter == null)
		{
			this.adapter = new AdapterCategoryTypes(context, this.getType());
		}
	}

	@Override
	public void reloadItems()
	{
		if (this.adapter != null)
		{
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public View getLoadingForItem(int index)
	{
		View loadingView = null;
		try
		{
			// `getChildAt` counts only visible children, so the item index is shifted by the first
			// visible position: item 12 with position 10 first on screen is child 2. An item
			// scrolled out of view gives a null child, and the caught exception makes this return
			// null.
			loadingView = itemsController.getChildAt(index - itemsController.getFirstVisiblePosition()).findViewById(R.id.loading);
		} catch (Exception e)
		{}

		return loadingView;
	}

	@Override
	public void hideItemController()
	{
		if (itemsController != null)
		{
			itemsController.setVisibility(View.GONE);
		}
	}

	@Override
	public void showItemController()
	{
		if (itemsController != null)
		{
			itemsController.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void createAdapterForType()
	{
		// Unlike `setupAdapter`, this replaces any adapter that already exists.
		adapter = new AdapterCategoryTypes(getActivity(), this.getType());
	}

}

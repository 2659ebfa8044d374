/*
 * Shows the items of a NavigationFragment's category adapter in a Band view, with an "n / total"
 * counter. The inherited selectedNavigationItem is saved from the Band in onPause and applied
 * again in onResume. setupAdapter rebuilds the adapter and, when there is a view, reattaches it.
 * Clicks reach the inherited listener only for the item that is already selected.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.adapter.AdapterCategoryTypes;
import de.briredex.ife.bc.library.band.Band;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

import java.util.List;

public class BandFragment extends NavigationFragment 
implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{

	private TextView itemCounter;
	private Band itemsController;
	private FrameLayout categoryFrame;
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		L.d("LIFECICLE", "MatrixFragment.onActivityCreated called");

		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		L.d("LIFECICLE", "MatrixFragment.onCreate called");

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {

		super.onPause();

		L.d("LIFECICLE", "MatrixFragment.onPause called");

		if (itemsController != null) {
			itemsController.setOnItemClickListener(null);
			// Saved so that onResume can put the Band back on the same item.
			selectedNavigationItem = itemsController.getSelectedItemPosition();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		L.d("LIFECICLE", "MatrixFragment.onResume called");

		if (itemsController != null) {
			itemsController.setOnItemClickListener(this);
			itemsController.setSelection(selectedNavigationItem, false);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		L.d("LIFECICLE", "MatrixFragment.onCreateView called");

		final View v = inflater.inflate(getLayout(), container,
				false);

		itemCounter = (TextView) v.findViewById(R.id.item_counter);
		itemCounter.setTextColor(ThemeManager.getColor(getResources(),
				"color.base.dark.text", R.color.color_base_dark_text));
		categoryFrame = (FrameLayout) v.findViewById(R.id.categoryFrame);
		itemsController = (Band) v.findViewById(R.id.itemsController);
		itemsController.setAdapter(getAdapter());
		itemsController.setOnItemSelectedListener(this);
		itemsController.setSpacing(30);
		// Starts on the inherited selectedNavigationItem, which holds the position saved in
		// onPause.
		itemsController.setSelection(selectedNavigationItem, true);
		itemsController.setAnimationDuration(1000);
		itemsController.setOnItemClickListener(this);

		showItemController();
		

		return v;

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the centered item reacts to clicks
		if(parent.getSelectedItemPosition()!=position){
			return;
		}
		// Example: with item 2 selected, tapping item 2 forwards it to the listener, while tapping
		// item 3 returns early.
		selectedNavigationItem = position;
		L.i("Listener is: "+Boolean.toString(listener == null));
		if(listener != null){
			listener.OnNavigationItemClicked(parent, view, position, id);
		}
		
	}
	
	@Override
	public void setupAdapter(final Context context, final List<Object> list){
		adapter = new AdapterCategoryTypes(context, this.getType());
		// A null list, as from setupAdapter(Context), still sets up the Band; the adapter is
		// always replaced but the Band is left untouched when the view is missing or the list is
		// empty.
		if (itemsController != null && (list == null || list.size() > 0)) {
			// Resets only when the count is strictly below the saved index: with 5 items, a saved
			// 7 becomes 0, but a saved 5 is kept.
			if(adapter.getCount() < selectedNavigationItem){
				selectedNavigationItem = 0;
			}
			itemsController.setOnItemSelectedListener(this);
			itemsController.setSpacing(30);
			itemsController.setAdapter(getAdapter());
			itemsController.setSelection(selectedNavigationItem, false);
			itemsController.setAnimationDuration(1000);
			itemsController.setOnItemClickListener(this);
		}
	}

	@Override
	public void reloadItems() {
		getAdapter().notifyDataSetChanged();
		
	}

	@Override
	public View getLoadingForItem(int position) {
		View loading = null;
		try {
			// Child views exist only for visible items, so the index is offset by the first
			// visible position. For an off-screen item getChildAt gives null, the exception is
			// caught and the method returns null.
			View item = itemsController.getChildAt(position - itemsController.getFirstVisiblePosition());
			loading = item.findViewById(R.id.loading);
		}catch (Exception e) {
		}
		
		return loading;
	}

	@Override
	public void hideItemController() {
		if(categoryFrame != null){
			categoryFrame.setVisibility(ViewGroup.GONE);
		}
		
	}

	@Override
	public void showItemController() {
		if(categoryFrame != null){
			categoryFrame.setVisibility(ViewGroup.VISIBLE);
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The counter is 1-based: position 0 of 12 items shows "1 / 12", and with no adapter the
		// total is 0.
		itemCounter.setText(String.format("%d / %d", position + 1,	adapter != null ? adapter.getCount() : 0));
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With no selection the counter shows 0 against the adapter's count.
		itemCounter.setText(String.format("%d / %d", 0,	adapter != null ? adapter.getCount() : 0));
		
	}
	
	@Override
	protected void createAdapterForType(){
		// Uses the activity as context, whereas setupAdapter uses the context it is given.
		adapter = new AdapterCategoryTypes(getActivity(), getType());
	}

	@Override
	public void setupAdapter(Context context) {
		// Passing null takes the branch in setupAdapter that sets up the Band whenever the view
		// exists.
		setupAdapter(context, null);
		
	}
	
	@Override
	protected void updateItemsCount(){
		// Uses the Band's current selection, so itemCounter and itemsController must already be
		// set by onCreateView.
		itemCounter.setText(String.format("%d / %d",	itemsController.getSelectedItemPosition() + 1,	adapter != null ? adapter.getCount() : 0));
	}
}

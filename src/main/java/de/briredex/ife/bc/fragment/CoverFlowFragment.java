/*
 * Shows navigation items in a CoverFlow carousel, with a "current / total" counter under it. When
 * the AdapterCoverflow reports Integer.MAX_VALUE items it is treated as a loop, and raw positions
 * are mapped back to real items with modulo getRealCount(). The inherited selectedNavigationItem
 * holds the raw position: onItemSelected and onPause store it, and initialSelection reduces it to
 * a real index and, for a looping adapter, shifts it DEFAULT_MULTIPLIER rounds in. The view is
 * wired the same way in onCreateView and again in setupAdapter when a new adapter is installed.
 * Clicks reach the navigation listener only for the centered item.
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
import de.briredex.ife.bc.adapter.AdapterCoverflow;
import de.briredex.ife.bc.library.coverflow.CoverFlow;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

import java.util.List;

public class CoverFlowFragment extends NavigationFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    // The value multiplied by the real item count to start the selection far inside a looping adapter
    private final static int DEFAULT_MULTIPLIER = 1000000;

    private CoverFlow itemsController;
    private FrameLayout categoryFrame;
    private TextView itemCounter;

    //region Lifecicle
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        L.d("LIFECICLE", "CoverFlowFragment.onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d("LIFECICLE", "CoverFlowFragment.onCreate called");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        L.d("LIFECICLE", "CoverFlowFragment.onPause called");
        super.onPause();
        if (itemsController != null) {
            itemsController.setOnItemClickListener(null);
            // Saves the raw carousel position so initialSelection can restore the same item on
            // resume.
            selectedNavigationItem = itemsController.getSelectedItemPosition();
        }
    }

    @Override
    public void onResume() {
        L.d("LIFECICLE", "CoverFlowFragment.onResume called" + " - itemsController.getSelectedItemPosition() == " + itemsController.getSelectedItemPosition());
        super.onResume();

        if (itemsController != null) {
            // The selection is restored before the click listener is set again, because onPause
            // removed it.
            initialSelection();
            itemsController.setOnItemClickListener(this);
        }
    }
    // endregion

    @Override
    protected void createAdapterForType() {
        L.d("LIFECICLE", "CoverFlowFragment.createAdapterForType called");
        adapter = new AdapterCoverflow(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        L.d("LIFECICLE", "CoverFlowFragment.onCreateView called");
        // getLayout() comes from the parent class, so subclasses can supply another layout with
        // the same view ids.
        View view = layoutInflater.inflate(getLayout(), viewGroup, false);

        itemCounter = (TextView) view.findViewById(R.id.item_counter);
        itemCounter.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));

        categoryFrame = (FrameLayout) view.findViewById(R.id.categoryFrame);
        itemsController = (CoverFlow) view.findViewById(R.id.itemsController);
        itemsController.setOnItemSelectedListener(this);
        // Spacing 0 is used here, while setupAdapter sets -20 so that items overlap.
        itemsController.setSpacing(0);
        itemsController.setAnimationDuration(1000);
        itemsController.setAdapter(getAdapter());
        // The selection has to be set after setAdapter, since initialSelection reads the adapter's
        // counts.
        initialSelection();
        itemsController.setOnItemClickListener(this);

        showItemController();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getSelectedItemPosition() != position) {
            // Only clicks on the currently selected item are handled
            return;
        }

        // The navigation listener is optional; without one, centered clicks do nothing.
        if (listener != null) {
            listener.OnNavigationItemClicked(parent, view, position, id);
        }
    }

    public void initialSelection() {
        // Nothing is selected while the adapter is empty.
        if (getAdapter().getCount() > 0) {
            // Reduces any saved raw position to a real index; for example, with 5 real items a
            // saved 3000007 becomes 2, and with a looping adapter it then becomes 2 + 5 × 1000000
            // = 5000002, leaving room to scroll either way.
            selectedNavigationItem %= ((AdapterCoverflow) getAdapter()).getRealCount();
            L.d("Coverflow", "selectedNavigationItem" + " ==  " + selectedNavigationItem +
                    "; ((AdapterCoverflow) getAdapter()).getRealCount() == " + ((AdapterCoverflow) getAdapter()).getRealCount() +
                    "; adapter.getCount() == Integer.MAX_VALUE - " + (adapter.getCount() == Integer.MAX_VALUE));
            if (adapter.getCount() == Integer.MAX_VALUE) {
                selectedNavigationItem += ((AdapterCoverflow) getAdapter()).getRealCount() * DEFAULT_MULTIPLIER;
            }
            // The second argument animates the carousel to the target position.
            itemsController.setSelection(selectedNavigationItem, true);
            L.d("Coverflow", "current selected position[" + selectedNavigationItem + "]");
        }
    }

    @Override
    public void setupAdapter(Context context, List<Object> items) {
        L.i("setupAdapter called");
        // The adapter is replaced even when no view exists yet; the given list is only checked for
        // emptiness, so the null passed from setupAdapter(Context) is accepted.
        adapter = new AdapterCoverflow(context);

        // A new adapter always starts at its first item.
        selectedNavigationItem = 0;
        // The one-argument overload passes null, so the view is rewired when the list is null or
        // non-empty. An empty list leaves the carousel on its previous adapter, even though the
        // field already holds the new one.
        if (itemsController != null && (items == null || items.size() > 0)) {
            itemsController.setOnItemSelectedListener(this);
            itemsController.setSpacing(-20);
            itemsController.setAnimationDuration(1000);
            itemsController.setAdapter(adapter);
            initialSelection();
            itemsController.setOnItemClickListener(this);
        }
    }

    @Override
    public void setupAdapter(Context context) {
        setupAdapter(context, null);
    }

    @Override
    public void reloadItems() {
        // No-op until an adapter exists, since setupAdapter or createAdapterForType creates it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getLoadingForItem(int index) {
        // The index is a child of the carousel, meaning a visible item view and not an adapter
        // position; if no such child exists or the lookup throws, null is returned.
        View loading = null;
        try {
            View child = itemsController.getChildAt(index);
            loading = child.findViewById(R.id.loading);
        } catch (Exception e) {
        }
        return loading;
    }

    @Override
    public void hideItemController() {
        if (categoryFrame != null) {
            categoryFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void showItemController() {
        if (categoryFrame != null) {
            categoryFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Maps the raw position onto a real item; for example, with 5 real items position 5000002
        // gives p = 2 and the counter reads "3 / 5".
        int p = (adapter == null) ? 0 : position % ((AdapterCoverflow) adapter).getRealCount();
        // The raw position is kept, not p, so that onPause and initialSelection can work from the
        // actual carousel position.
        selectedNavigationItem = position;
        itemCounter.setText(String.format("%d / %d", (adapter == null) ? 0 : p + 1, (adapter != null) ? ((AdapterCoverflow) adapter).getRealCount() : 0));

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected the counter reads "0 / n", where n is the real count.
        selectedNavigationItem = 0;
        itemCounter.setText(String.format("%d / %d", 0, (adapter != null) ? ((AdapterCoverflow) adapter).getRealCount() : 0));
    }

    @Override
    protected void updateItemsCount() {
        L.i("Coverflow", "updateItemsCount. Selected item is: " + selectedNavigationItem);

        L.i("Coverflow", "itemsController.getSelectedItemPosition()[" + itemsController.getSelectedItemPosition() + "] % ((AdapterCoverflow) adapter).getRealCount()[" + ((AdapterCoverflow) adapter).getRealCount() + "] + 1");
        // Reapplies the selection first, so the counter below reflects the restored position.
        initialSelection();
        itemCounter.setText(String.format("%d / %d", (adapter == null) ? 0 : itemsController.getSelectedItemPosition() % ((AdapterCoverflow) adapter).getRealCount() + 1, (adapter != null) ? ((AdapterCoverflow) adapter).getRealCount() : 0));
        L.i("Coverflow", "updateItemsCount. Selected item is: " + selectedNavigationItem);
    }
}

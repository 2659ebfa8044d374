/*
 * Lists the filters of the catalog identified by FilterFragments.catalogId that are enabled at the
 * catalog's current depth, padded with blank rows to fill the screen. A click on a row with a
 * non-blank label marks it checked, redraws the list and passes the position to the registered
 * listener. The static FilterFragments.selectedFilter controls which row shows its selector icon.
 * On tablets it also makes clicks on the already selected row do nothing.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.FilterFragments;
import de.briredex.ife.bc.enums.EnumFilterType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.FilterModel;

import java.util.ArrayList;
import java.util.List;

public class FilterListFragment extends ListFragment {

    /**
     * Optional; clicks still update the list when it is null.
     */
    private OnFilterSelectedListener listener;
    private FilterAdapter adapter;

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    public FilterListFragment() {
        super();
        // Keeps the fragment and its adapter across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListShown(true);
        getListView().setItemChecked(FilterFragments.selectedFilter, true);
        // The filter list is rebuilt on each call, and the adapter then appends padding rows to
        // it.
        adapter = new FilterAdapter(getActivity().getApplicationContext(), getEnabledFiltersFotCatalog());
        getListView().setAdapter(adapter);
        getListView().setHorizontalScrollBarEnabled(false);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setDividerHeight(0);
        getListView().setFadingEdgeLength(0);
        getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Single choice only on tablets, matching the selector icon that getView shows only on
        // tablets.
        if (FE.isTablet()) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    /**
     * Depth is the number of children of the catalog's data model; a filter is kept when its
     * enableOn is at most that depth, in cache order. Example: with 3 children, a filter with
     * enableOn 2 is kept and one with enableOn 4 is dropped.
     */
    private List<FilterModel> getEnabledFiltersFotCatalog() {
        List<FilterModel> res = new ArrayList<>();
        int depth = FE.getDataModelFromCache(FilterFragments.catalogId).getChildrenList().size();

        List<FilterModel> allFiltersForCatalog = FE.getFilterModelListFromCache(FilterFragments.catalogId);

        for(FilterModel fm : allFiltersForCatalog) {
            if(fm.getEnableOn() <= depth) {
                res.add(fm);
            }
        }
        return res;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // On tablets, clicking the already selected filter is ignored; on phones every click goes
        // on.
        if ((FilterFragments.selectedFilter != position) || !FE.isTablet()) {
            // Only rows whose label is non-null and not blank react, so clicks on unlabeled rows
            // are ignored.
            if (adapter != null && adapter.filters.get(position) != null && adapter.filters.get(position).getLabel()!= null && adapter.filters.get(position).getLabel().trim().length() > 0) {
                getListView().setItemChecked(position, true);
                refresh();
                if (listener != null) {
                    // The position indexes the enabled, padded list, not the catalog's full filter
                    // list.
                    listener.onFilterSelected(position);
                }
            }
        }
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the host to react when a labeled filter row is clicked.
     */
    public interface OnFilterSelectedListener {

        public void onFilterSelected(int position);

    }

    private static class FilterAdapter extends BaseAdapter {

        private final LayoutInflater li;
        /**
         * Public because onListItemClick reads it to check the clicked row's label.
         */
        public List<FilterModel> filters;
        private Context ctx;
        /**
         * Base number of rows the list is padded up to, before the resource-defined extra rows are
         * added.
         */
        private static final int SCREEN_MINIMAL_AMOUNT = 7;
        private int color;

        public FilterAdapter(Context ctx, List<FilterModel> l) {
            this.filters = l;
            this.ctx = ctx;
            // pad the list with empty filters so the screen is filled
            int amountToFill = ctx.getResources().getInteger(R.integer.extra_filter_items_count) + SCREEN_MINIMAL_AMOUNT - getCount();
            for (int i = 0; i < amountToFill; i++) {
                filters.add(new FilterModel());
            }
            this.li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.color = ThemeManager.getColor(this.ctx.getResources(), "color.base.dark.text", R.color.color_base_dark_text);
        }

        @Override
        public int getCount() {
            return this.filters.size();
        }

        @Override
        public FilterModel getItem(int n) {
            return this.filters.get(n);
        }

        @Override
        public long getItemId(int n) {
            return n;
        }

        @Override
        public View getView(int n, View v, ViewGroup parent) {
            if (v == null) {
                v = this.li.inflate(R.layout.search_item, null);
            }

            FilterModel f = filters.get(n);

            TextView text =((TextView) v.findViewById(R.id.search_item_text));
            text.setText(f.getLabel());
            text.setTextColor(color);

            // Language filters show a fixed localized caption instead of their own label.
            if (f.getFilterType() == EnumFilterType.LANGUAGE) {
                text.setText(Helper.getLanguageResource(ctx, R.string.filter_language_audio, "filter.language.audio"));
            }

            ImageView selector = ((ImageView) v.findViewById(R.id.search_item_selector));
            // The selector icon marks only the selected filter, and only on tablets.
            if (n == FilterFragments.selectedFilter && FE.isTablet()) {
                selector.setVisibility(View.VISIBLE);
            } else {
                selector.setVisibility(View.INVISIBLE);
            }

            return v;
        }

    }


}

/*
 * Lists search result categories from the shared FE.searchCategories, each shown as "type
 * (count)", with a marker on the row at FE.searchFilterIndex. Clicking a different row checks it
 * in the ListView and reports its position to an OnSearchSelectedListener. This fragment never
 * writes FE.searchFilterIndex itself, so the marker moves only after that index changes elsewhere
 * and refresh() runs. The instance is retained across activity recreation, and onResume refreshes
 * the adapter every time.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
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
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.CategoryModel;

public class SearchListFragment extends ListFragment
{
    private SearchAdapter adapter;

    public interface OnSearchSelectedListener
    {
        /**
         * Receives the position of the clicked row.
         */
        void onSearchSelected(int index);
    }

    private OnSearchSelectedListener listener;

    public void setOnSearchSelectedListener(final OnSearchSelectedListener listener)
    {
        this.listener = listener;
    }

    public SearchListFragment()
    {
        // The instance is retained, so the adapter and listener fields survive activity
        // recreation.
        this.setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // List styling and adapter setup run only on a fresh start, when no saved state is given.
        if (savedInstanceState == null)
        {
            getListView().setVerticalScrollBarEnabled(false);
            adapter = new SearchAdapter(getActivity());
            setListAdapter(adapter);
            // Checks the row at the current filter index.
            getListView().setItemChecked(FE.searchFilterIndex, true);
            getListView().setHorizontalScrollBarEnabled(false);
            getListView().setVerticalScrollBarEnabled(false);
            getListView().setDividerHeight(0);
            getListView().setFadingEdgeLength(0);
            // A transparent selector removes the default press highlight, leaving the row's own
            // selector image as the only marker.
            getListView().setSelector(new ColorDrawable(0));
            ((ViewGroup.MarginLayoutParams) getListView().getLayoutParams()).setMargins(0, FE.isTablet() ? -2 : -4, 0, 0);
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);

            if (FE.isTablet())
            {
                getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // Clicking the row that is already selected does nothing.
        if (FE.searchFilterIndex != position)
        {
            getListView().setItemChecked(position, true);

            if (listener != null)
            {
                listener.onSearchSelected(position);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refresh();
    }

    public void refresh()
    {
        // adapter is null until onActivityCreated has created it, and refresh() then does nothing.
        L.i("Search adapter is null: " + Boolean.toString(adapter == null));
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

    }

    private static class SearchAdapter extends BaseAdapter
    {
        private final int layout = R.layout.search_item;
        private final LayoutInflater li;
        private final int color;

        public SearchAdapter(final Context context)
        {
            li = (LayoutInflater) context.getSystemService("layout_inflater");
            color = ThemeManager.getColor(context.getResources(), "color.base.dark.text", R.color.color_base_dark_text);
        }

        @Override
        public int getCount()
        {
            // The count is the live size of FE.searchCategories, which must not be null.
            return FE.searchCategories.size();
        }

        @Override
        public CategoryModel getItem(final int position)
        {
            return FE.searchCategories.get(position);
        }

        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            if (convertView == null)
            {
                // No view holder is used, so the views are looked up on every call.
                convertView = li.inflate(R.layout.search_item, null);
            }

            final CategoryModel item = getItem(position);
            if (item != null)
            {
                TextView textView = (TextView) convertView.findViewById(R.id.search_item_text);
                // An empty type gives an empty label instead of " (n)". Example: type "Movies"
                // with count 12 shows "Movies (12)". type must not be null.
                textView.setText(item.type.equals("") ? "" : item.type + " (" + item.count + ")");
                textView.setTextColor(color);
                L.i("Category type is: " + item.type + "; Category item count is: " + item.count);

                ImageView selectorView = (ImageView) convertView.findViewById(R.id.search_item_selector);
                // INVISIBLE, unlike GONE, keeps the selector's space in the layout for rows that
                // are not selected.
                if (position == FE.searchFilterIndex)
                {
                    selectorView.setVisibility(View.VISIBLE);
                }
                else
                {
                    selectorView.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }

}

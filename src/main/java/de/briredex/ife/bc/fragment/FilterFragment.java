/*
 * Shows a wheel picker over the values of the filter that the hosting FilterFragments activity
 * currently exposes, and on button press writes the picked index back into that filter and closes
 * the activity with RESULT_OK. The filter is held in a static field, so the static nested adapter
 * can read it, and updateSelectedFilter reloads it from the activity. updateSelectedFilter uses
 * the wheel, so onCreateView must have run before onActivityCreated or setSelectedFilter call it.
 * The index reported by onChanged is kept in newValue and is the value saved on click.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.FilterFragments;
import de.briredex.ife.bc.enums.EnumFilterType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.library.wheelview.OnWheelChangedListener;
import de.briredex.ife.bc.library.wheelview.WheelView;
import de.briredex.ife.bc.library.wheelview.WheelViewAdapter;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.model.FilterModel;

import java.util.Locale;

public class FilterFragment extends Fragment implements OnWheelChangedListener, OnClickListener {

    TextView hint;
    /**
     * Last wheel index reported by onChanged; 0 doubles as "nothing picked yet" in
     * onActivityCreated, so an explicit pick of index 0 looks the same as no pick.
     */
    private int newValue = 0;
    Button button;
    WheelView wheel;
    /**
     * Static so the static WheelAdapter can read it; every instance of this fragment shares it.
     */
    private static FilterModel filterModel;

    public FilterFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps newValue across activity recreation, while onCreateView and
        // onActivityCreated still run again, so the wheel can be restored from it.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads filterModel, which the branch below reads, and sets cyclic mode from its value
        // count.
        updateSelectedFilter();
        L.i("onActivityCreated. NewValue value is: " + newValue);
        // Example: first open with stored selection 3 gives newValue 0, so the wheel goes to 3;
        // after recreation with the wheel moved to 2, newValue is 2 and the wheel goes to 2.
        if (newValue == 0) {
            // no value picked on the wheel yet: restore the filter's stored selection
            if (filterModel.isSelected()) {
                wheel.setCurrentItem(filterModel.getSelectedValue());
            } else {
                // newValue is 0 here, so this selects the first item.
                wheel.setCurrentItem(newValue);
            }
        } else {
            wheel.setCurrentItem(newValue);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wheel_select_fragment, container, false);
        hint = (TextView) v.findViewById(R.id.hint);
        hint.setText(Helper.getLanguageResource(getActivity(), R.string.filter_hint, "filter.hint"));
        hint.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));

        button = (Button) v.findViewById(R.id.button);
        ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
        button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
        button.setOnClickListener(this);
        button.setText(Helper.getLanguageResource(getActivity(), R.string.filter_button_setfilter, "filter.button.setfilter"));

        wheel = (WheelView) v.findViewById(R.id.wheel);
        // Only a default; updateSelectedFilter switches cyclic mode off for short value lists.
        wheel.setCyclic(true);
        wheel.setVisibleItems(5);
        // The adapter reads its count and items from the static filterModel each time, not from a
        // copy.
        wheel.setViewAdapter(new WheelAdapter(getActivity()));
        wheel.setBackgroundResource(R.drawable.wheel_bg);
        wheel.addChangingListener(this);
        wheel.setCenterDrawable(ThemeManager.getDrawable(getResources(), "wheel_center_item_bg.9", R.drawable.theme_wheel_center_item_bg));
        wheel.setTopShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xAAAAAA, 0xAAAAAA, 0xAAAAAA}));
        wheel.setBottomShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xAAAAAA, 0xAAAAAA, 0xAAAAAA}));
        return v;
    }

    public void onResume() {
        super.onResume();
        ((BaseAdapter) wheel.getViewAdapter()).notifyDataSetChanged();
    }


    /**
     * Called from outside to switch to the activity's current filter; only on tablets does it also
     * move the wheel to that filter's stored selection.
     */
    public void setSelectedFilter() {
        updateSelectedFilter();

        if (FE.isTablet()) {
            wheel.setCurrentItem(filterModel.getSelectedValue());
            ((BaseAdapter) wheel.getViewAdapter()).notifyDataSetChanged();
        }
    }

    private void updateSelectedFilter() {
        // The host activity must be FilterFragments, or this cast throws.
        filterModel = ((FilterFragments) getActivity()).getCurrentFilter();

        // Five rows are visible: with 5 or fewer values the wheel is non-cyclic, with 6 or more it
        // wraps around.
        if (filterModel.getValuesCount() <= 5) {
            wheel.setCyclic(false);
        } else {
            wheel.setCyclic(true);
        }

        ((WheelAdapter) wheel.getViewAdapter()).notifyDataSetChanged();
    }

    /**
     * Serves the wheel through getItem(int, View, ViewGroup) and getItemsCount, and the plain
     * BaseAdapter contract through getView; both counts come from filterModel.
     */
    private static class WheelAdapter extends BaseAdapter implements WheelViewAdapter {

        private final LayoutInflater li;

        WheelAdapter(Context context) {
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return filterModel.getValuesCount();
        }

        @Override
        public String getItem(int position) {
            return filterModel.getKeyAtPosition(position);
        }

        @SuppressLint("DefaultLocale")
		@Override
        public View getItem(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = li.inflate(R.layout.lang_list_item, null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.lang_item_text);
            // For a LANGUAGE filter the keys are language codes: "OFF" in any case is shown
            // upper-cased, any other code is shown by its own display name, e.g. "de" gives
            // Locale("de").getDisplayLanguage(Locale("de")), i.e. "Deutsch".
            if (filterModel.getFilterType().equals(EnumFilterType.LANGUAGE)) {
                String isocode = getItem(position);
                if(isocode.equalsIgnoreCase("OFF")) {
                    text.setText(getItem(position).toUpperCase());
                } else {
                    Locale l = new Locale(isocode);
                    String s = l.getDisplayLanguage(l).trim();
                    text.setText(s);
                }
            } else {
                // Non-language filters show their key upper-cased.
                text.setText(getItem(position).toUpperCase());
            }


            return convertView;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public int getItemsCount() {
            return filterModel.getValuesCount();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = li.inflate(R.layout.lang_list_item, null);
            }

            TextView text = (TextView) convertView.findViewById(R.id.lang_item_text);
            text.setText(getItem(position));
            return convertView;
        }

    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        L.i("onChanged with newValue: " + newValue);
        // The parameter shadows the field, hence this.
        this.newValue = newValue;
    }

    @Override
    public void onClick(View v) {
        // Stores the wheel index, not the key at that index.
        filterModel.setSelectedValue(newValue);
        // Global flag telling other parts of the app that a filter selection changed.
        FE.filterChanged = true;
        getActivity().setResult(Activity.RESULT_OK);
        L.i("RESULT_OK");
        getActivity().finish();
    }

}

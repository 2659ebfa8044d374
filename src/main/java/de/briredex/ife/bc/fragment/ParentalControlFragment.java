/*
 * Shows a parental-control screen with themed hint and description texts, a grid of restriction
 * levels taken from UrlManager.I.Scm(), and a button whose clicks are handled by the hosting
 * SettingFragments activity. The chosen level is not stored in the fragment but in the shared
 * static FE.selectedParentModelIndex. A grid click writes that index and asks the adapter to
 * redraw, and each cell picks its radio look by comparing its own position with the index. The
 * button stays disabled and dimmed until the index is zero or more, so a value left in FE from an
 * earlier visit enables it at once.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.SettingFragments;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.RestrictionModel;

import java.util.Locale;

public class ParentalControlFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Takes no arguments, because all of the screen's state comes from FE and UrlManager.
     */
    public static ParentalControlFragment newInstance()
    {
        return new ParentalControlFragment();
    }

    // UI
    TextView hint;
    TextView description;
    Button button;
    /**
     * Filled by RestrictionAdapter; this fragment receives its item clicks through onItemClick.
     */
    GridView restrictions;

    // Adapters
    public RestrictionAdapter adapter;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // With no parent container no view is built and none of the view fields are assigned, so
        // they stay null.
        if (container == null)
        {
            return null;
        }

        final View view = inflater.inflate(R.layout.parental_control_fragment, container, false);

        hint = (TextView) view.findViewById(R.id.hint);
        // Each label comes from Helper.getLanguageResource, given the bundled string resource and
        // a dotted key; the description and the button use the same pattern.
        hint.setText(Helper.getLanguageResource(getActivity(), R.string.parental_hint, "parental.hint"));

        description = (TextView) view.findViewById(R.id.description);
        description.setText(Helper.getLanguageResource(getActivity(), R.string.parental_description, "parental.description"));

        button = (Button) view.findViewById(R.id.button);
        // The theme key "button.9" selects the background, with R.drawable.theme_button passed
        // alongside it as the resource fallback.
        ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
        // Clicks are handled by the activity, so getActivity() must be a SettingFragments or this
        // cast throws ClassCastException.
        button.setOnClickListener((SettingFragments) getActivity());
        button.setText(Helper.getLanguageResource(getActivity(), R.string.parental_button, "parental.button"));

        final int color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);
        hint.setTextColor(color);
        description.setTextColor(color);

        // A negative index means no level is chosen yet, so the button is disabled and drawn at
        // 60% opacity.
        if (FE.selectedParentModelIndex < 0)
        {
            button.setEnabled(false);
            button.setAlpha(0.6f);
        }
        else
        {
            button.setEnabled(true);
            button.setAlpha(1f);

        }

        restrictions = (GridView) view.findViewById(R.id.restrictions_grid);

        // A fresh adapter is built for each view. It reads its data live on every call, so
        // notifyDataSetChanged is enough to show a new selection.
        adapter = new RestrictionAdapter(getActivity());
        restrictions.setAdapter(adapter);
        restrictions.setOnItemClickListener(this);

        return view;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only clicks on the restrictions grid count, and a click on the cell that is already
        // chosen is ignored. Example: with the index at 2, a click on 2 does nothing, while a
        // click on 0 sets the index to 0, redraws the grid and enables the button.
        if (parent.getId() == R.id.restrictions_grid && position != FE.selectedParentModelIndex)
        {
            FE.selectedParentModelIndex = position;
            // The redraw is needed because getView reads FE.selectedParentModelIndex; without it
            // the previously chosen cell would keep its selected look.
            adapter.notifyDataSetChanged();
            if (FE.selectedParentModelIndex > -1)
            {
                button.setEnabled(true);
                button.setAlpha(1f);
            }
        }

    }

    /**
     * Holds no list of its own: the count and the items are read live from
     * parentControlModule.restrictions, so changes there appear after notifyDataSetChanged.
     */
    public static class RestrictionAdapter extends BaseAdapter
    {
        private Context context;
        private final LayoutInflater li;
        private int layout = R.layout.restriction_item;
        private final Drawable check;
        private final Drawable uncheck;
        private final int color;

        public RestrictionAdapter(final Context context)
        {
            this.context = context;
            // "layout_inflater" is the string value of Context.LAYOUT_INFLATER_SERVICE.
            li = (LayoutInflater) this.context.getSystemService("layout_inflater");
            // The drawables and the text color are resolved once and shared by all cells; `check`
            // uses the theme key "radio" and `uncheck` uses "radio_check".
            check = ThemeManager.getDrawable(context.getResources(), "radio", R.drawable.theme_radio);
            uncheck = ThemeManager.getDrawable(context.getResources(), "radio_check", R.drawable.theme_radio_check);
            color = ThemeManager.getColor(context.getResources(), "color.base.dark.text", R.color.color_base_dark_text);
        }

        @Override
        public int getCount()
        {
            // Returns 0 when the module, its parent-control part or its restriction list is null,
            // or when the list is empty; otherwise it returns the list size.
            return UrlManager.I.Scm() != null && UrlManager.I.Scm().parentControlModule != null && UrlManager.I.Scm().parentControlModule.restrictions != null && UrlManager.I.Scm().parentControlModule.restrictions.size() > 0 ? UrlManager.I.Scm().parentControlModule.restrictions.size() : 0;
        }

        @Override
        public RestrictionModel getItem(int position)
        {
            // Does no null checks, so callers must pass a position below getCount(). A non-zero
            // count already shows that the whole chain is non-null.
            return UrlManager.I.Scm().parentControlModule.restrictions.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final Holder holder;
            // A new row is inflated and themed once, and its holder is stored in the row's tag. A
            // recycled row reuses that holder and skips findViewById and theming.
            if (convertView == null)
            {
                convertView = li.inflate(layout, null);
                holder = new Holder();

                holder.check = (ImageView) convertView.findViewById(R.id.restriction_check);
                UIUtils.setBackground(holder.check, check);

                holder.uncheck = (ImageView) convertView.findViewById(R.id.restriction_uncheck);
                UIUtils.setBackground(holder.uncheck, uncheck);

                holder.text = (TextView) convertView.findViewById(R.id.restriction_text);
                holder.text.setTextColor(color);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            final RestrictionModel item = getItem(position);
            if (item != null)
            {
                // A resource id is first looked up from the key lower-cased with Locale.US, so the
                // result does not depend on the device locale. The seven known keys below then
                // replace it with a fixed string, and any other key keeps the looked-up id.
                // titleResourceId must not be null.
                int resId = Helper.getResId(item.titleResourceId.toLowerCase(Locale.US), context, String.class);

                if (item.titleResourceId.equalsIgnoreCase("restriction.child"))
                {
                    resId = R.string.restriction_child;
                }
                else if (item.titleResourceId.equalsIgnoreCase("restriction.teen"))
                {
                    resId = R.string.restriction_teen;
                }
                else if (item.titleResourceId.equalsIgnoreCase("restriction.adult"))
                {
                    resId = R.string.restriction_adult;
                }
                else if (item.titleResourceId.equalsIgnoreCase("restriction.pg"))
                {
                    resId = R.string.restriction_pg;
                }
                else if (item.titleResourceId.equalsIgnoreCase("restriction.pg13"))
                {
                    resId = R.string.restriction_pg13;
                }
                else if (item.titleResourceId.equalsIgnoreCase("restriction.r"))
                {
                    resId = R.string.restriction_r;
                }
                else if (item.titleResourceId.equalsIgnoreCase("restriction.off"))
                {
                    resId = R.string.restriction_off;
                }

                // A negative resId gives an empty fallback string. Example: the key
                // "Restriction.PG13" matches the pg13 branch through equalsIgnoreCase, so its
                // fallback is R.string.restriction_pg13.
                holder.text.setText(Helper.getLanguageResource(item.titleResourceId, resId > -1 ? context.getString(resId) : ""));

                // The chosen cell shows the `uncheck` view and hides `check`, and every other cell
                // does the reverse. Both branches set both views because a recycled row still
                // carries its previous visibility.
                if (FE.selectedParentModelIndex == position)
                {
                    holder.check.setVisibility(View.GONE);
                    holder.uncheck.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.uncheck.setVisibility(View.GONE);
                    holder.check.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches one row's views and is stored as that row's tag.
     */
    private static class Holder
    {
        public TextView text;
        public ImageView check;
        public ImageView uncheck;
    }
}

/*
 * Shows a list of settings entries and tells a listener which one the user picked.
 * onActivityCreated registers this fragment with the hosting SettingFragments, so the host must be
 * of that class. It then sets a SettingAdapter, checks the row at currentSettingPosition, and
 * removes scroll bars, dividers, fading edges, overscroll and the selector. A click goes through
 * makeSelection, which checks the row, notifies the listener, and on phones sets the action bar
 * title. Row count comes from R.integer.settings_count while labels come from the host's settings
 * list, so rows past the host's count show empty text.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.SettingFragments;
import de.briredex.ife.bc.enums.EnumSettingType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class SettingsListFragment extends ListFragment {
	public interface OnSettingSelectedListener {
		void onSettingSelected(int position);
	}

	public static final String TAG = "SettingsListFragment";
	/**
	 * Must be set before the first click, because makeSelection calls it without a null check.
	 */
	private OnSettingSelectedListener listener;
	
	public void setOnSettingSelectedListener(OnSettingSelectedListener l){
		listener = l;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		((SettingFragments) getActivity()).setListFragment(this);
		
		getListView().setVerticalScrollBarEnabled(false);
		setListAdapter(new SettingAdapter(getActivity()));
		
		// The checked row is restored from the static position kept in SettingFragments.
		getListView().setItemChecked(SettingFragments.currentSettingPosition, true);
		
		
		// Remove the scroll bars.
		getListView().setHorizontalScrollBarEnabled(false);
		getListView().setVerticalScrollBarEnabled(false);
		
		// Remove the dividers
		getListView().setDividerHeight(0);
		
		// Remove the top and bottom fading edges.
		getListView().setFadingEdgeLength(0);
		
		// Remove overstretch.
		getListView().setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		
		
		// Remove the default selector.
		getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// Single-choice mode is set only on tablets; phones keep the list's default choice mode.
		if (FE.isTablet())
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		this.makeSelection(position);
	}
	
	private void makeSelection(int position){
		// Rows at or past the host's count are ignored. For example, with settings_count 4 and a
		// host count of 3, clicking the fourth row (position 3) does nothing.
		if (position < ((SettingFragments) getActivity()).getSettingsCount()){
			getListView().setItemChecked(position, true);
			listener.onSettingSelected(position);
			
			// Runs only above GINGERBREAD_MR1, that is API 11 or later, where getActionBar exists,
			// and only on phones. The title is "settings title | section title", read as HTML
			// through Html.fromHtml.
			if (Build.VERSION_CODES.GINGERBREAD_MR1 < android.os.Build.VERSION.SDK_INT && !FE.isTablet()) {
				// The setting is read after the listener has been called, so the title follows
				// what the host reports after being notified; other values leave the title
				// unchanged.
				switch (((SettingFragments)getActivity()).getCurrentSettingFragment()){
					default:
						break;
					case DOMAIN:
						getActivity().getActionBar().setTitle(Html
										.fromHtml(Helper
												.getLanguageResource(
														getActivity(),
														R.string.settings_title,
														"settings.title")
												+ " | "
												+ Helper.getLanguageResource(
														getActivity(),
														R.string.settings_domain_title,
														"settings.domain.title")));
						break;
					case PARENTAL:
						getActivity().getActionBar().setTitle(Html
										.fromHtml(Helper
												.getLanguageResource(
														getActivity(),
														R.string.settings_title,
														"settings.title")
												+ " | "
												+ Helper.getLanguageResource(
														getActivity(),
														R.string.settings_parental_title,
														"settings.parental.title")));
						break;
					case LANGUAGE:
						getActivity().getActionBar().setTitle(Html
										.fromHtml(Helper
												.getLanguageResource(
														getActivity(),
														R.string.settings_title,
														"settings.title")
												+ " | "
												+ Helper.getLanguageResource(
														getActivity(),
														R.string.settings_lang_title,
														"settings.lang.title")));
						break;
					case LOGIN:
						getActivity().getActionBar().setTitle(Html
										.fromHtml(Helper
												.getLanguageResource(
														getActivity(),
														R.string.settings_title,
														"settings.title")
												+ " | "
												+ Helper.getLanguageResource(
														getActivity(),
														R.string.settings_login_title,
														"settings.login.title")));
						break;
				}
			}
		}
	}
	
	/**
	 * Row ids equal positions and getItem returns null, so clicks are identified by position only.
	 */
	private class SettingAdapter extends BaseAdapter {
		private final LayoutInflater layoutInflater;
		private Context context;
		private int settingsCount;
		
		public SettingAdapter(Context context){
			this.context = context;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			// The row count is read once from resources and does not follow changes in the host's
			// list.
			settingsCount = this.context.getResources().getInteger(R.integer.settings_count) ;
		}
		
		@Override
		public int getCount() {
			return settingsCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a new row is inflated without a parent.
			if (convertView == null)
				convertView = layoutInflater.inflate(R.layout.search_item, null);

			final TextView search_item_text = (TextView) convertView.findViewById(R.id.search_item_text);
			search_item_text.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
			
			int availableSettingsCount =  ((SettingFragments)getActivity()).getSettingsCount();
			
			// Rows outside the host's list get empty text, which also clears any text left on a
			// recycled view.
			if (position > -1 && position < availableSettingsCount){
				EnumSettingType settingType = ((SettingFragments) getActivity()).getSettingsList().get(position);
				L.i(TAG, "Displayed setting is:\t" + settingType.toString());
				L.i(TAG, "Settings count is: " + availableSettingsCount);
				switch(settingType) {
					case DOMAIN:
						L.i(TAG, "DOMAIN displayed");
						search_item_text.setText(Helper.getLanguageResource(getActivity(), R.string.settings_domain_title, "settings.domain.title"));
						break;
					case LANGUAGE:
						L.i(TAG, "LANGUAGE displayed");
						search_item_text.setText(Helper.getLanguageResource(getActivity(), R.string.settings_lang_title, "settings.lang.title"));
						break;
					case LOGIN:
						L.i(TAG, "LOGIN displayed");
						search_item_text.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_title, "settings.login.title"));
						break;
					case PARENTAL:
						L.i(TAG, "PARENTAL displayed");
						search_item_text.setText(Helper.getLanguageResource(getActivity(), R.string.settings_parental_title, "settings.parental.title"));
						break;
					default:
						search_item_text.setText("");
						break;
				}
			}
			else {
				search_item_text.setText("");
			}
			
			final ImageView search_item_selector = (ImageView) convertView.findViewById(R.id.search_item_selector);
					
			// Visibility is set in both branches because a recycled view may still show the marker
			// from another row.
			if (position == SettingFragments.currentSettingPosition) search_item_selector.setVisibility(View.VISIBLE);
			else search_item_selector.setVisibility(View.INVISIBLE);
			
			return convertView;
		}
	}
}

/*
 * Shows the parental restriction levels from UrlManager.I.Scm().parentControlModule as a grid and
 * passes the chosen level's rateList to the host activity when the button is pressed. The host
 * must be an App that also implements OnParentalSelectionListener, because onActivityCreated casts
 * to both. The fragment and its static adapter share the static selectedIndex: onItemClick sets
 * it, getView reads it to pick each row's radio image, and the button is enabled only once it is
 * above -1. Click listeners are attached in onResume and removed in onPause. onResume also brings
 * the live ticker and public announcement overlay in line with the current FE flags.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.interfaces.OnEventsChangeListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.RestrictionModel;

import java.util.Locale;

public class AppParentalStartingChoiceFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, OnEventsChangeListener {
	
	
	/**
	 * Implemented by the host activity; onClick hands it the rateList of the selected
	 * RestrictionModel.
	 */
	public interface OnParentalSelectionListener {
		
		public void OnParentalSelected(String rateList);
		
	}
	
	/**
	 * Static so that the static RestrictionAdapter can read it and so that it survives view
	 * recreation; -1 means nothing is picked, and onDestroy sets it back to -1.
	 */
	private static int selectedIndex = -1;
	private OnParentalSelectionListener listener;
	TextView parental_hint;
	GridView restrictions;
	Button parental_button;
	RestrictionAdapter adapter;

	private View paView;
	
	public void setOnParentalSelectionListener(final OnParentalSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance across activity recreation, but onCreateView still runs again, so
		// the views and the adapter are rebuilt each time.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the activity does not implement
		// OnParentalSelectionListener; the App cast on the next line fails the same way for other
		// activities.
		setOnParentalSelectionListener((OnParentalSelectionListener)this.getActivity());
		((App) this.getActivity()).setOnEventsChangeListener(this);
		ThemeManager.setImageViewDrawable(
				this.getResources(),
				(ImageView) this.getView().findViewById(R.id.bg),
				"bg", R.drawable.theme_bg);
		ThemeManager.setImageViewDrawable(
				this.getResources(),
				(ImageView) this.getView().findViewById(R.id.logo),
				"airline_logo", R.drawable.theme_airline_logo);
		parental_hint.setTextColor(ThemeManager.getColor(
				this.getResources(), "color.parental.starting.choice.text",
				R.color.color_parental_starting_choice_text));
		parental_button.setTextColor(ThemeManager.getColor(
				this.getResources(), "color.button.text",
				R.color.color_button_text));
		ThemeManager.setBackground(this.getResources(),
				parental_button, "button.9", R.drawable.theme_button);
		// Restores the button state after the view is rebuilt: with an earlier pick such as 2 it
		// is enabled at once, and with -1 it stays disabled and dimmed to 0.6 alpha.
		if (selectedIndex > -1) {
			parental_button.setEnabled(true);
			parental_button.setAlpha(1.0f);
		} else {
			parental_button.setEnabled(false);
			parental_button.setAlpha((float) 0.6);
		}
		parental_button.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.parental_choice_button, "parental.choice.button"));
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Detached while paused so taps cannot reach a paused fragment; onResume attaches them
		// again.
		parental_button.setOnClickListener(null);
		restrictions.setOnItemClickListener(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		parental_button.setOnClickListener(this);
		restrictions.setOnItemClickListener(this);
		L.d(this.getClass().getSimpleName(), "PageParentalControlStartingChoice");
		// Events may have changed while the fragment was paused, so the global FE flags are
		// applied again on each resume.
		onLiveTickerReceived(FE.LiveTickerInProgress);
		((App) this.getActivity()).addTextMessageDialogs();
		((App) this.getActivity()).handleForcedVideo();
		onPAChanged(FE.PublicAnnouncementInProgress);
	}
	
	/**
	 * Looks up the public_announcement view in the activity's hierarchy, not in this fragment's
	 * layout, and caches it until onDestroyView. The touch listener returns false so touches go on
	 * to the click listener, which only logs. The announcement text is refreshed on every call.
	 */
	private void setupPAView() {
		if (paView == null) {
			paView = this.getActivity().findViewById(R.id.public_announcement);
			paView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			paView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					L.d("PA handle click event");
					
				}
			});
		}
		((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.public_announcement_text,
				"public.announcement.text"));
	}
	
	@Override
	public void onDestroy() {
		// Cleared before super so that the next instance of this fragment starts with no
		// selection.
		selectedIndex = -1;
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(
				R.layout.parental_starting_choice, container, false);

		parental_hint = (TextView) v.findViewById(R.id.parental_hint);
		parental_hint.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.parental_choice_hint,
				"parental.choice.hint"));
		restrictions = (GridView) v.findViewById(R.id.parental_restrictions_grid);
		adapter = new RestrictionAdapter(this.getActivity().getApplicationContext());
		restrictions.setAdapter(adapter);
		parental_button = (Button) v.findViewById(R.id.parental_button);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// Reads the item at the static selectedIndex; the button is enabled only when that index
		// is above -1, so with listeners attached from onResume it points at a grid position.
		RestrictionModel rs = (RestrictionModel) restrictions.getAdapter().getItem(selectedIndex);
		if(rs != null && listener != null){
			listener.OnParentalSelected(rs.rateList);
		}
	}
	@Override
	public void onDestroyView() {
		// Cleared so that setupPAView looks the view up again in the recreated hierarchy rather
		// than keeping the old one.
		paView = null;
		this.getActivity().getWindow()
			.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// A second tap on the selected row changes nothing. A new position is stored and
		// notifyDataSetChanged makes getView redraw every row's radio images. The button is
		// enabled here but never disabled again.
		if(position!=selectedIndex){
			
			selectedIndex = position;
			adapter.notifyDataSetChanged();
			if(selectedIndex > -1){
				parental_button.setEnabled(true);
				parental_button.setAlpha(1.0f);
			}
			
		}
		
		
	}
	@Override
	public void onPAChanged(final boolean visible) {
		// setupPAView runs first so that paView is set. The method returns early when the overlay
		// already has the requested state, for example visible=true while it is VISIBLE. Otherwise
		// it toggles the overlay, refreshes its text and hides the keyboard.
		setupPAView();
		if(paView.getVisibility() == View.VISIBLE && visible || (paView.getVisibility() == View.GONE && !visible)){
			return;
		}
		paView.setVisibility(visible?View.VISIBLE:View.GONE);
		((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.public_announcement_text,
				"public.announcement.text"));
		final InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
    	        Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.paView.getWindowToken(), 0);
		
	}

	@Override
	public void onLiveTickerReceived(final boolean show) {
		// Passes the ticker state straight to the host App.
		if (show) {
			((App) this.getActivity()).showLiveTicker();
		} else {
			((App) this.getActivity()).hideLiveTicker();
		}
		
	}
	
	/**
	 * Static, so it holds no reference to the fragment; selection state reaches it only through
	 * the static selectedIndex.
	 */
	private static class RestrictionAdapter extends BaseAdapter {
		
		/**
		 * Caches each row's child views on the row through setTag, so recycled rows skip
		 * findViewById.
		 */
		private static class Holder {
			public ImageView check;
			public ImageView uncheck;
			public TextView text;
		}
		
		private final LayoutInflater li;
		private Context context;
		private int layout = R.layout.restriction_item;
		private final Drawable check;
		private final Drawable uncheck;
		private final int textColor;
		
		public RestrictionAdapter(final Context context) {
			this.context = context;
			
			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The field named check gets the "radio" drawable and uncheck gets "radio_check";
			// getView shows the uncheck view on the selected row.
			check = ThemeManager.getDrawable(context.getResources(), "radio", R.drawable.theme_radio);
			uncheck = ThemeManager.getDrawable(context.getResources(), "radio_check", R.drawable.theme_radio_check);
			textColor = ThemeManager.getColor(context.getResources(), "color.parental.starting.choice.text", R.color.color_parental_starting_choice_text);
			
		}
		
		@Override
		public int getCount() {
			// Returns 0 when the config, the module or the list is missing or empty, so the grid
			// shows no rows until the data is there.
			if(UrlManager.I.Scm() != null 
					&& UrlManager.I.Scm().parentControlModule != null 
					&& UrlManager.I.Scm().parentControlModule.restrictions != null
					&& UrlManager.I.Scm().parentControlModule.restrictions.size() > 0){
				
				return UrlManager.I.Scm().parentControlModule.restrictions.size();
			}
			return 0;
		}
		
		@Override
		public RestrictionModel getItem(final int position) {
			// Has no null checks; it relies on being asked only for positions below getCount.
			return UrlManager.I.Scm().parentControlModule.restrictions.get(position);
		}
		
		@Override
		public long getItemId(final int position) {
			return position;
		}
		
		@Override
		public View getView(
				final int position,
				View	  convertView,
				final ViewGroup parent) {
			
			final Holder holder;
			if (convertView == null) {
				convertView = li.inflate(layout, null);
				holder = new Holder();
				holder.check = (ImageView)convertView.findViewById(R.id.restriction_check);
				UIUtils.setBackground(holder.check,check);
				holder.uncheck = (ImageView)convertView.findViewById(R.id.restriction_uncheck);
				UIUtils.setBackground(holder.uncheck,uncheck);
				holder.text = (TextView)convertView.findViewById(R.id.restriction_text);
				holder.text.setTextColor(textColor);
				convertView.setTag(holder);
				
			}
			else {
				holder = (Holder)convertView.getTag();
			}
			
			// If getItem returns null, the row keeps whatever the recycled view showed before.
			final RestrictionModel restr = getItem(position);
			L.i("Restriction model is ");
			if(restr != null){
				// The title is resolved in three steps. First a string resource named by the
				// lower-cased key is looked up. Seven known keys then override that with a bundled
				// string, matched case-insensitively. Finally Helper.getLanguageResource receives
				// the key with that string as fallback, or "" when id is -1. Example:
				// "Restriction.PG13" matches "restriction.pg13" and falls back to
				// R.string.restriction_pg13. titleResourceId must not be null here.
				int id = Helper.getResId(restr.titleResourceId.toLowerCase(Locale.US),
						context, String.class);
				// Built-in restriction keys map to bundled strings
				if(restr.titleResourceId.equalsIgnoreCase("restriction.child")){
					id = R.string.restriction_child;
				}
				else if(restr.titleResourceId.equalsIgnoreCase("restriction.teen")){
					id = R.string.restriction_teen;
				}
				else if(restr.titleResourceId.equalsIgnoreCase("restriction.adult")){
					id = R.string.restriction_adult;
				}
				else if(restr.titleResourceId.equalsIgnoreCase("restriction.pg")){
					id = R.string.restriction_pg;
				}
				else if(restr.titleResourceId.equalsIgnoreCase("restriction.pg13")){
					id = R.string.restriction_pg13;
				}
				else if(restr.titleResourceId.equalsIgnoreCase("restriction.r")){
					id = R.string.restriction_r;
				}
				else if(restr.titleResourceId.equalsIgnoreCase("restriction.off")){
					id = R.string.restriction_off;
				}
				L.i("Restriction model.titleResourceId.toLowerCase(Locale.US) " + restr.titleResourceId.toLowerCase(Locale.US));
				holder.text.setText(Helper.getLanguageResource(restr.titleResourceId, id > -1 ? context.getString(id) : ""));
				L.i("Restriction id is " + id);
				L.i("Restriction model.titleResourceId is " + restr.titleResourceId);
				L.i("Restriction setting text " + Helper.getLanguageResource(restr.titleResourceId, id > -1 ? context.getString(id) : "n/a"));
				// The selected row shows the uncheck view, which carries the "radio_check"
				// drawable, and hides the check view; every other row shows the reverse.
				if(selectedIndex == position){
					holder.check.setVisibility(ViewGroup.GONE);
					holder.uncheck.setVisibility(ViewGroup.VISIBLE);
				}
				else {
					holder.uncheck.setVisibility(ViewGroup.GONE);
					holder.check.setVisibility(ViewGroup.VISIBLE);
				}
			}
			
			return convertView;
		}
		
		
	}
}

/*
 * Shows the unavailable screen, with a retry button and an optional close button, and reports them
 * through OnRetryListener, which the host activity must implement. A long press on the
 * domain_change view reveals a hidden domain field and its hint, filled from the same preference
 * key DomainSettingsFragment uses. While the field is open, retry saves the entered domain and
 * restarts App instead of calling OnRetryCallback, and pausing does the same. The instance is
 * retained, so domainFieldVisible survives recreation and onResume reapplies it to the newly
 * inflated views. The fragment also stops MusicService, hides every options-menu item while
 * showing the action bar, and hides the action bar again in onDestroy.
 */
package de.briredex.ife.bc.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.service.MusicService;

import java.util.Locale;

public class ErrorFragment  extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	EditText domainField;
    InputMethodManager imm;
	/**
	 * The host activity implements this interface, because onActivityCreated casts it directly and
	 * throws ClassCastException otherwise.
	 */
	public interface OnRetryListener {
        void OnRetryCallback();
		
		void OnCloseCallback();
	}
	
	TextView hint;
	View invButton;

    private TextView closeButton;
	/**
	 * Set by a long press and cleared only by updateDomainSetting. It drives visibility in
	 * onResume, the save in onPause and the branch taken on retry.
	 */
	boolean domainFieldVisible = false;
	
	@Override
	public boolean onLongClick(View v) {
		domainFieldVisible = true;
		domainField.setVisibility(View.VISIBLE);
		hint.setVisibility(View.VISIBLE);
		setDomainURL();
		return true;
	}
	
	/**
	 * Fills the field only while it is shown. A stored default value is shown as an empty field,
	 * matching how an empty entry is saved as that default.
	 */
	private void setDomainURL(){
		if(domainField.getVisibility() == View.VISIBLE) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
			String domain = prefs.getString("de.briredex.ife.keys.pref.domain", "inflight.example");
            if (null != domain && domain.equals("inflight.example")) {
                domainField.setText("");
            } else {
                domainField.setText(domain);
            }
		}
	}
	
	
	private OnRetryListener listener;

	public void setOnRetryListener(OnRetryListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A retained instance keeps its fields, including domainFieldVisible and listener, across
		// activity recreation, while the views are rebuilt by onCreateView.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);

        setOnRetryListener((OnRetryListener) getActivity());
        getActivity().stopService(new Intent(getActivity(), MusicService.class));

        // imm is used by onStop and onClick, both of which run after this method.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View v = inflater.inflate(R.layout.error, container, false);
		TextView button = (TextView) v.findViewById(R.id.button_try_again);
		button.setOnClickListener(this);
		
		invButton = v.findViewById(R.id.domain_change);
		invButton.setOnLongClickListener(this);
		
		hint = (TextView) v.findViewById(R.id.hint);
		hint.setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.settings_domain_description, "settings.domain.description"));
        hint.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));
		

		domainField = (EditText) v.findViewById(R.id.domain_url);
        ThemeManager.setBackground(getResources(), domainField, "input.9", R.drawable.theme_input);

		domainField.setTextColor(ThemeManager.getColor(getResources(), "color.input.text", R.color.color_input_text));

        // closeButton is looked up only under this condition, and onResume checks the same
        // condition before using it.
        if (FE.isBackButtonShouldBeShownInActionBar()) {
            closeButton = (TextView) v.findViewById(R.id.button_close);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(this);
        }

        return v;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Leaving with the field open saves what was typed and restarts App, even without pressing
		// retry; a configuration change keeps the field open instead.
		if(domainFieldVisible && !getActivity().isChangingConfigurations()){
			updateDomainSetting(false);
		}
		
	}
	
	@Override
	public void onResume(){
		// Visibility is restored from the retained flag because freshly inflated views do not
		// carry it.
		if (null != getView()) {
			domainField.setVisibility(domainFieldVisible ? View.VISIBLE : View.GONE);
			hint.setVisibility(domainFieldVisible ? View.VISIBLE : View.GONE);

            ThemeManager.setImageViewDrawable(getResources(), (ImageView) getView().findViewById(R.id.bg), "bg", R.drawable.theme_bg);
            ThemeManager.setImageViewDrawable(getResources(), (ImageView) getView().findViewById(R.id.airline_logo), "airline_logo_login", R.drawable.theme_airline_logo_login);

			((TextView) getView().findViewById(R.id.unavailable_title)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_title, "unavailable.title"));

			((TextView) getView().findViewById(R.id.unavailable_subtitle)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_subtitle, "unavailable.subtitle"));

			((TextView) getView().findViewById(R.id.unavailable_description_text1)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_description_one, "unavailable.description.one"));

			((TextView) getView().findViewById(R.id.unavailable_description_text2)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_description_two, "unavailable.description.two"));

			((TextView) getView().findViewById(R.id.unavailable_description_text3)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_description_three, "unavailable.description.three"));

			((TextView) getView().findViewById(R.id.button_try_again)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_button_try_again, "unavailable.button.tryagain"));
            ThemeManager.setBackground(getResources(), (TextView) getView().findViewById(R.id.button_try_again), "button.9", R.drawable.theme_button);

			((TextView) getView().findViewById(R.id.button_try_again)).setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));

		}

        if (FE.isBackButtonShouldBeShownInActionBar()) {
            closeButton.setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.unavailable_button_close, "unavailable.button.close"));
            ThemeManager.setBackground(getResources(), closeButton, "button.9", R.drawable.theme_button);
            closeButton.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
        }
		// Runs on every resume, so an open field is refilled from preferences and any unsaved text
		// in it is replaced by the stored value.
		setDomainURL();
        super.onResume();

        // Triggers onPrepareOptionsMenu, which hides the menu items and shows and colours the
        // action bar.
        getActivity().invalidateOptionsMenu();


	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Hides the keyboard in case the domain field still had it open.
		imm.hideSoftInputFromWindow(domainField.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        // Undoes the actionBar.show in onPrepareOptionsMenu when the fragment goes away.
        ActionBar actionBar = getActivity().getActionBar();

		if(null != actionBar && actionBar.isShowing()) {
			actionBar.hide();
		}
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // All eight items are hidden, so the action bar shows no actions on this screen.
        menu.findItem(R.id.ab_menu_home).setVisible(false);
        menu.findItem(R.id.ab_menu_filter).setVisible(false);
        menu.findItem(R.id.ab_menu_back).setVisible(false);
        menu.findItem(R.id.ab_menu_search).setVisible(false);
        menu.findItem(R.id.ab_menu_favorites).setVisible(false);
        menu.findItem(R.id.ab_menu_mymedia).setVisible(false);
        menu.findItem(R.id.ab_menu_playback).setVisible(false);
        menu.findItem(R.id.ab_menu_settings).setVisible(false);

        // The settings icon is still themed with its normal and pressed drawables, although the
        // item is hidden.
        menu.findItem(R.id.ab_menu_settings).setIcon(ThemeManager.getStateDrawableFromKeys(getResources(), R.drawable.theme_ab_settings, "ab_settings", R.drawable.theme_ab_settings_pressed, "ab_settings_pressed"));

        ActionBar actionBar = getActivity().getActionBar();

        if (null != actionBar) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeManager.getColor(getResources(), "color.ab.bg", R.color.color_ab_bg)));

            actionBar.show();
        }
    }

	@Override
	public void onClick(View v) {
		// Retry does nothing without a listener. With the field open it saves and restarts App and
		// never calls OnRetryCallback.
		if (v.getId() == R.id.button_try_again){
	    	if(null != listener){
	    		if(domainFieldVisible){
	    			updateDomainSetting(true);
	    		}
	    		else{
	    			domainFieldVisible = false;
		    		listener.OnRetryCallback();
	    		}
                // The keyboard is hidden on both retry branches.
                imm.hideSoftInputFromWindow(domainField.getWindowToken(), 0);
	    	}
		}
		else if (v.getId() == R.id.button_close) {
            if (null != listener) {
                listener.OnCloseCallback();
            }
        }
	}
	
	/**
	 * Always writes, even an unchanged value, then restarts App with a cleared task. Called from
	 * retry and from onPause.
	 */
	private void updateDomainSetting(boolean revalidate) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		String domain = domainField.getText().toString().toLowerCase(Locale.US).trim();		
		SharedPreferences.Editor editor = prefs.edit();

        // An empty entry is stored as the default literal, as in DomainSettingsFragment.
        if(domain.equals("")) {
            domain = "inflight.example";
            editor.putString("de.briredex.ife.keys.pref.domain", domain);
        }
        else {
            editor.putString("de.briredex.ife.keys.pref.domain", domain);
        }
		
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the App started below already reads the new value.
		editor.apply();

        Intent intent = new Intent(getActivity(), App.class);
        intent.setAction(FE.ACTION_DOMAIN_CHANGED);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        getActivity().startActivity(intent);
		
		// Cleared after the restart is requested, so the onPause that follows does not save and
		// restart a second time.
		domainFieldVisible = false;
	}
 }

/*
 * Lets the user view and change the domain kept in the default shared preferences under
 * "de.briredex.ife.keys.pref.domain". onCreateView inflates and themes the hint, button and input,
 * and onActivityCreated fills the input from preferences and keeps the soft keyboard visible.
 * onResume then attaches the focus and IME listeners. Pressing Done or the button runs
 * updateDomainSetting, which saves a changed value, restarts App with FE.ACTION_DOMAIN_CHANGED and
 * then goes back.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;

import java.util.Locale;

public class DomainSettingsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Stays null when onCreateView returned no view, which is why each lifecycle method checks it
	 * first.
	 */
	public EditText input;
	TextView hint;
	Button button;

    InputMethodManager imm;

	@Override
	public void onActivityCreated(Bundle instance) {
		super.onActivityCreated(instance);
		if (input == null) {
			return;
		}

        // imm is read by the focus listener set in onResume, which runs after this method, so it
        // is assigned here.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// The default literal is what updateDomainSetting stores for an empty entry, so it is
		// shown as an empty field rather than as text.
		String domain = prefs.getString("de.briredex.ife.keys.pref.domain", "inflight.example");
        if(domain.equals("inflight.example")){
            input.setText("");
        }
        else{
            input.setText(domain);
        }

        input.requestFocus();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (input == null) {
            return;
        }

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                // post runs the show or hide from the input's message queue, after the focus
                // change itself has been handled.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasFocus) {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                });
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Save the entered domain
                    updateDomainSetting();

                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after saving.
                return false;
            }
        });


        // While FE.ForcedVideoPlaybackInProgress is set the field is not focused, so the focus
        // listener never raises the keyboard.
        if(!FE.ForcedVideoPlaybackInProgress) {
            input.requestFocus();
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Clearing focus fires the focus listener, which hides the keyboard.
        if (input != null)
            input.clearFocus();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
        // On tablets with no container there is nowhere to attach the view, so none is created;
        // input stays null then and the later lifecycle methods skip it.
        if (FE.isTablet() && null == container) {
            return null;
        }

		View v = inflater.inflate(R.layout.domain_setting_fragment, container, false);
		
		hint = (TextView) v.findViewById(R.id.hint);
		hint.setText(Helper.getLanguageResource(getActivity(), R.string.settings_domain_description, "settings.domain.description"));
        hint.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));

		button = (Button) v.findViewById(R.id.button);
        ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
        button.setText(Helper.getLanguageResource(getActivity(), R.string.settings_button_done, "settings.button.done"));
        button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
        button.setOnClickListener(this);
		
		input = (EditText) v.findViewById(R.id.input);
        ThemeManager.setBackground(getResources(), input, "input.9", R.drawable.theme_input);
        input.setTextColor(ThemeManager.getColor(getResources(), "color.input.text", R.color.color_input_text));
        input.setPadding(10, 0, 10, 0);
		
		return v;
	}

	@Override
	public void onClick(View arg0) {
		updateDomainSetting();
	}
	
	/**
	 * Normalises the text, saves it when needed and always leaves the screen. For example, "
	 * Foo.COM " becomes "foo.com" before the comparison.
	 */
	private void updateDomainSetting() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		String domain = input.getText().toString().toLowerCase(Locale.US).trim();
		
		// Writes when the key is absent, even if the result equals the default, or when the text
		// differs from the stored value. Stored "foo.com" with input "foo.com" skips straight to
		// onBackPressed.
		if (!prefs.contains("de.briredex.ife.keys.pref.domain")
				|| !domain.equals(prefs.getString("de.briredex.ife.keys.pref.domain", "inflight.example"))) {
			SharedPreferences.Editor editor = prefs.edit();
            // An empty entry is stored as the default literal, so clearing the field resets the
            // domain rather than saving an empty string.
            if(domain.equals("")) {
                domain = "inflight.example";
                editor.putString("de.briredex.ife.keys.pref.domain", domain);
            }
            else {
                editor.putString("de.briredex.ife.keys.pref.domain", domain);
            }
			// commit writes synchronously, so the new value is stored before App is started and
			// reads it.
			editor.commit();

			Intent intent = new Intent(getActivity(), App.class);
            intent.setAction(FE.ACTION_DOMAIN_CHANGED);

			// NEW_TASK with CLEAR_TASK finishes every activity in the task and starts App as its
			// new root.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			getActivity().startActivity(intent);
		}

		// Runs whether or not anything was saved.
		getActivity().onBackPressed();

	}
}

/*
 * Builds a themed form with two inputs and a button, and on a click hands both normalised values
 * to the activity the fragment is attached to. Every visible text comes from
 * Helper.getLanguageResource, so a key present in the loaded language file overrides the bundled
 * string. Every colour and background goes through ThemeManager, which gets a theme key together
 * with a bundled resource id.
 */
package de.briredex.ife.bc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;

import java.util.Locale;

/**
 * App's personal login page, shown when the passenger asked to log in from the settings and the
 * flight has passenger data (HasEPD): booking reference and seat go to the hosting activity, which
 * must implement OnLoginListener.
 */
public class LoginFragment extends Fragment implements View.OnClickListener
{
	public interface OnLoginListener
	{
		void OnLogin(String itinerary, String seat);
	}

	/**
	 * Assigned in onCreateView, so both are null until the view has been created.
	 */
	public EditText itinerary;
	public EditText seat;
	Button button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.login_fragment, container, false);
		// Used only for the hint text; the inputs and the button look up their own colour keys
		// below.
		final int color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);

		TextView hint = (TextView) v.findViewById(R.id.hint);
		hint.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_login_hint, "setting.login.page.login.hint"));
		hint.setTextColor(color);

		itinerary = (EditText) v.findViewById(R.id.login_itinerary_input);
		itinerary.setHint(Helper.getLanguageResource(getActivity(), R.string.login_page_itinerary_hint, "login.page.itinerary.hint"));
		seat = (EditText) v.findViewById(R.id.login_seat_input);
		seat.setHint(Helper.getLanguageResource(getActivity(), R.string.login_page_seat_hint, "login.page.seat.hint"));
		// Both inputs share one background key and one text-colour key, so a theme change here
		// affects itinerary and seat alike.
		for (EditText input : new EditText[] { itinerary, seat })
		{
			ThemeManager.setBackground(getResources(), input, "input.9", R.drawable.theme_input);
			input.setTextColor(ThemeManager.getColor(getResources(), "color.input.text", R.color.color_input_text));
		}

		button = (Button) v.findViewById(R.id.button);
		ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
		button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
		button.setText(Helper.getLanguageResource(getActivity(), R.string.login_page_button, "login.page.button"));
		button.setOnClickListener(this);
		return v;
	}

	/**
	 * Trims and upper-cases with Locale.US, so " ab12c " becomes "AB12C" whatever the device
	 * language is (a Turkish default locale would turn 'i' into a dotted capital). The cast throws
	 * ClassCastException when the host activity does not implement OnLoginListener, and a detached
	 * fragment gives a null activity and a NullPointerException.
	 */
	@Override
	public void onClick(View v)
	{
		((OnLoginListener) getActivity()).OnLogin(itinerary.getText().toString().trim().toUpperCase(Locale.US),
				seat.getText().toString().trim().toUpperCase(Locale.US));
	}
}

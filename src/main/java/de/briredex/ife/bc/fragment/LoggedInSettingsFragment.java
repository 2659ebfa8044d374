/*
 * Builds a settings screen that shows the signed-in passenger's name, seat and record locator, or
 * a login prompt when the client is not personalized. Its single button restarts the App activity
 * in a fresh task. onCreateView inflates the layout, fills every label from language resources
 * with themed colors and keeps the views in fields. onResume and onPause attach and detach the
 * button's click listener, so taps only reach onClick while the fragment is in the foreground.
 * onClick picks an authentication action from the client's state, stops MusicService and launches
 * App.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.service.MusicService;

public class LoggedInSettingsFragment extends Fragment 
implements View.OnClickListener
{
	/**
	 * Assigned only in onCreateView. It stays null when onCreateView returns early on a tablet
	 * without a container, which is why onResume and onPause check it.
	 */
	Button button;
	
	TextView nameTitle;
	TextView seatTitle;
	TextView classTitle;
	TextView name;
	TextView seat;
	TextView clientClass;
	TextView title;
	TextView subtitle;
	
	LinearLayout frame;
	
	View topLine;
	View bottomLine;
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// The listener is attached here rather than in onCreateView so that it pairs with its
		// removal in onPause.
		if (button != null)
			button.setOnClickListener(this);
	}
	
	
	
	@Override
	public void onPause() 
	{
		super.onPause();
		if (button != null)
			button.setOnClickListener(null);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// On a tablet with no container this fragment produces no view, and every view field stays
		// null.
		if (FE.isTablet() && container == null)
			return null;
		
		View v = inflater.inflate(R.layout.settings_logout, container, false);
		
		title = (TextView) v.findViewById(R.id.login_logout_title);
		title.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_title, "setting.login.page.title"));
		subtitle = (TextView) v.findViewById(R.id.login_loggedin_title);
		
		button = (Button) v.findViewById(R.id.login_logout_button);
		ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
		button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", 
				R.color.color_button_text));
		
		// One dark text color is shared by the title, the subtitle and every label and value in
		// the personalized block.
		final int textColor = ThemeManager.getColor(getResources(), "color.base.dark.text", 
				R.color.color_base_dark_text);
		
		// The logged-in frame and both divider lines are made visible only in this branch. The
		// other branch leaves them as the layout defines them and only changes the button and hint
		// texts.
		if (FE.client().isPersonalized())
		{
			frame = (LinearLayout) v.findViewById(R.id.login_logged_in_frame);
			frame.setVisibility(View.VISIBLE);
			topLine = v.findViewById(R.id.top_line);
			topLine.setVisibility(View.VISIBLE);
			bottomLine = v.findViewById(R.id.bottom_line);
			bottomLine.setVisibility(View.VISIBLE);
			
			
			subtitle.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_logged_in_hint, "setting.login.page.logged.in.hint"));
			nameTitle = (TextView) v.findViewById(R.id.login_name_title);
			nameTitle.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_name_title, "setting.login.page.name.title"));
			nameTitle.setTextColor(textColor);
			
			seatTitle = (TextView) v.findViewById(R.id.login_seat_title);
			seatTitle.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_seat_title, "setting.login.page.seat.title"));
			seatTitle.setTextColor(textColor);

			
			classTitle = (TextView) v.findViewById(R.id.login_class_title);
			classTitle.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_class_title, "setting.login.page.class.title"));
			classTitle.setTextColor(textColor);

			name = (TextView) v.findViewById(R.id.login_name);
			name.setTextColor(textColor);
			seat = (TextView) v.findViewById(R.id.login_seat);
			seat.setTextColor(textColor);
			clientClass = (TextView) v.findViewById(R.id.login_class);
			
			// First name and surname are joined with a single space.
			name.setText(FE.client().Name() + " " + FE.client().Surname());
			seat.setText(FE.client().SeatNumber());
			// The row held in clientClass shows the record locator, not a class value.
			clientClass.setText(FE.client().RecordLocator());
			
			
			// The color is set after the text here, unlike the other value rows; the order makes
			// no difference to the result.
			clientClass.setTextColor(textColor);
			
			button.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_button_logout, "setting.login.page.button.logout"));
		}
		else
		{
			button.setText(Helper.getLanguageResource(getActivity(), R.string.login_page_button, "login.page.button"));
			subtitle.setText(Helper.getLanguageResource(getActivity(), R.string.settings_login_page_login_hint, "setting.login.page.login.hint"));
		}
		
		title.setTextColor(textColor);
		subtitle.setTextColor(textColor);
		
		return v;
	}



	@Override
	public void onClick(View v) 
	{
		final Intent intent = new Intent(getActivity(), App.class);
		// NEW_TASK together with CLEAR_TASK removes the current task, so App becomes the only
		// activity and Back cannot return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Only a client that is both authenticated and personalized gets the new-GUID action.
		// Every other combination gets the plain authentication request.
		if (FE.client().isAuthenticated && FE.client().isPersonalized())
        	intent.setAction(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST_WITH_NEW_GUID);
        else
        	intent.setAction(FE.ACTION_REQUIRED_AUTHENTICATION_REQUEST);
		
		// Music playback is stopped before the new task is started, so audio does not outlive the
		// screen that is being cleared.
		getActivity().stopService(new Intent(getActivity(), MusicService.class));
		getActivity().startActivity(intent);
	}
}

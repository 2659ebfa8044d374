/*
 * Shows the on/off screen: when `FE.boardConnect_ON` is set, a button appears that forwards clicks
 * to the host activity; otherwise a hint text appears. The host must be both an
 * `OnBoardConnectListener` and an `App`, since `onActivityCreated` casts it to both and registers
 * this fragment for event changes. Each `onResume` reapplies theme colors and drawables, refreshes
 * the texts, syncs the public announcement overlay with `FE.PublicAnnouncementInProgress` and,
 * when Board Connect is on, asks the `App` to handle forced video. `onPAChanged` shows or hides
 * the overlay, which lives in the activity's layout, and `onLiveTickerReceived` delegates to the
 * `App`.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnEventsChangeListener;
import de.briredex.ife.bc.library.extendedtextview.ThemedTextView;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class BoardConnectOnOffFragment extends Fragment
	implements
	View.OnClickListener, OnEventsChangeListener
{

	public interface OnBoardConnectListener {
		public void OnBoardConnectCallback();
	}

	/**
	 * Set from the host activity in `onActivityCreated`; `onClick` does nothing while it is null.
	 */
	private OnBoardConnectListener	listener;

	private Button					button;

	private TextView				textView;

	/**
	 * The overlay comes from the activity's layout, not this fragment's. It is looked up lazily
	 * and cleared in `onDestroyView`, so that a retained instance looks it up again in a recreated
	 * activity.
	 */
	private View					paView;

	public BoardConnectOnOffFragment()
	{
		super();
	}

	public void setOnBoardConnectListener(OnBoardConnectListener pListener)
	{
		listener = pListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// set the object member setRetainInstance to true... the object of
		// this class will be reused
		this.setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The host must implement `OnBoardConnectListener` and be an `App`; otherwise these casts
		// throw `ClassCastException`.
		this.setOnBoardConnectListener((OnBoardConnectListener) getActivity());
		((App) getActivity()).setOnEventsChangeListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
		Bundle pSavedInstanceState)
	{
		View vContent = pInflater.inflate(R.layout.bc_on_off, pContainer, false);

		button = (Button) vContent.findViewById(R.id.button);
		button.setOnClickListener(this);
		textView = (ThemedTextView) vContent.findViewById(R.id.hint);

		return vContent;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		paView = null;
	}

	@Override
	public void onResume()
	{
		// Uses `getView()` and the fields set in `onCreateView`, so it relies on the view already
		// existing; the theme is reapplied on every resume.
		textView.setTextColor(ThemeManager.getColor(
			getResources(),
			"color.bc.off.text",
			R.color.color_bc_off_text));

		ThemeManager.setImageViewDrawable(
			getResources(),
			(ImageView) getView().findViewById(R.id.bg),
			"bg",
			R.drawable.theme_bg);
		ThemeManager.setImageViewDrawable(
			getResources(),
			(ImageView) getView().findViewById(R.id.logo),
			"airline_logo",
			R.drawable.theme_airline_logo);

		// set theme specific drawables and colors for the button
		ThemeManager.setBackground(
			getResources(),
			button,
			"button.9",
			R.drawable.theme_button);
		button.setTextColor(ThemeManager.getColor(
			getResources(),
			"color.button.text",
			R.color.color_button_text));
		// The texts and visibilities are refreshed first, then the overlay is brought in line with
		// the current announcement state.
		switchBoardConnect();
		onPAChanged(FE.PublicAnnouncementInProgress);

		if (FE.boardConnect_ON)
		{
			((App) getActivity()).handleForcedVideo();
		}
		super.onResume();
	}

	public void switchBoardConnect()
	{
		// Returns without changes when there is no view, so callers outside the lifecycle can
		// invoke it at any time.
		if (getView() != null)
		{

			button.setText(Helper.getLanguageResource(
				getActivity()
					.getApplicationContext(),
				R.string.boardconnect_on_off_button,
				"boardconnect.on.off.button"));

			textView.setText(Helper.getLanguageResource(
				getActivity()
					.getApplicationContext(),
				R.string.boardconnect_on_off_hint,
				"boardconnect.on.off.hint"));

			// On: button shown, hint hidden. Off: the reverse.
			if (FE.boardConnect_ON)
			{
				textView.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
			}
			else
			{
				textView.setVisibility(View.VISIBLE);
				button.setVisibility(View.GONE);
			}
		}
	}

	private void setupPAView()
	{
		if (paView == null)
		{
			// Giving the overlay a click listener makes it clickable, so touches on it are
			// consumed and do not reach the views beneath. The touch listener returns false, so
			// that normal click handling still runs.
			paView = getActivity().findViewById(R.id.public_announcement);

			paView.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return false;
				}

			});

			paView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					L.d("PA handle click event");
				}
			});
		}
		// The announcement text is looked up again on every call, so it follows the current
		// language resources.
		TextView paTextView = (TextView) paView.findViewById(R.id.pa_text);
		paTextView.setText(Helper.getLanguageResource(
			getActivity()
				.getApplicationContext(),
			R.string.public_announcement_text,
			"public.announcement.text"));
	}

	@Override
	public void onPAChanged(boolean inProgress)
	{
		setupPAView();

		// only act when the visibility actually has to change
		if (((paView.getVisibility() != View.VISIBLE) || !inProgress)
			&& ((paView.getVisibility() != View.GONE) || inProgress))
		{
			paView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
			TextView text = (TextView) paView.findViewById(R.id.pa_text);
			text.setText(Helper.getLanguageResource(
				getActivity()
					.getApplicationContext(),
				R.string.public_announcement_text,
				"public.announcement.text"));

			((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(paView.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (listener != null)
		{
			listener.OnBoardConnectCallback();
		}
	}

	/*
	 * evaluate event changes
	 */
	@Override
	public void onLiveTickerReceived(boolean show)
	{
		// Both branches cast the host to `App`, which does the actual showing and hiding.
		if (show)
		{
			((App) this.getActivity()).showLiveTicker();
		}
		else
		{
			((App) this.getActivity()).hideLiveTicker();
		}
	}

}

/*
 * Takes a parental code typed into a text field and passes the trimmed text to the host activity
 * through OnParentalSelectedWithCode; empty input shows a toast instead. The host must be an App
 * that also implements OnParentalSelectionListener, because onActivityCreated casts to both. The
 * InputMethodManager set in onActivityCreated drives the keyboard: it is shown on focus and hidden
 * on pause, on submit and on view teardown. onPAChanged ties the keyboard and the window's soft
 * input mode to the public announcement overlay, and onResume calls it with the current FE flag.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnEventsChangeListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public class AppParentalStartingCodeFragment extends Fragment implements
		View.OnClickListener, OnEventsChangeListener {
	
	
	/**
	 * Implemented by the host activity; it receives the trimmed, non-empty code.
	 */
	public interface OnParentalSelectionListener {
		
		public void OnParentalSelectedWithCode(String code);
		
	}
	
	
	private OnParentalSelectionListener listener;
	TextView parental_hint;
	EditText parental_input;
	Button parental_button;
	/**
	 * Null until onActivityCreated; onPause, onDestroyView and onClick check for null before using
	 * it.
	 */
	InputMethodManager imm;
	private View paView;

	
	public void setOnParentalSelectionListener(final OnParentalSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setOnParentalSelectionListener((OnParentalSelectionListener)this.getActivity());
		((App) this.getActivity()).setOnEventsChangeListener(this);
		imm = (InputMethodManager) this.getActivity().getSystemService(
		        Context.INPUT_METHOD_SERVICE);
		ThemeManager.setImageViewDrawable(
				this.getResources(),
				(ImageView) this.getView().findViewById(R.id.bg),
				"bg", R.drawable.theme_bg);
		ThemeManager.setImageViewDrawable(
				this.getResources(),
				(ImageView) this.getView().findViewById(R.id.logo),
				"airline_logo", R.drawable.theme_airline_logo);
		ThemeManager.setBackground(this.getResources(),
				parental_input, "input.9", R.drawable.theme_input);
		parental_hint.setTextColor(ThemeManager.getColor(
				this.getResources(), "color.bc.off.text",
				R.color.color_bc_off_text));
		parental_input.setTextColor(ThemeManager.getColor(
				this.getResources(), "color.input.text",
				R.color.color_input_text));
		parental_input.setHintTextColor(ThemeManager.getColor(
				this.getResources(), "color.input.text",
				R.color.color_input_text));
		// setPadding takes pixels, so the text is inset 10 px on each side of the themed input
		// background.
		parental_input.setPadding(10, 0, 10, 0);
		
		parental_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				// post queues the keyboard change on the UI thread to run after this focus
				// callback returns.
				parental_input.post(new Runnable() {
					
					@Override
					public void run() {
						if (hasFocus) {
					        imm.showSoftInput(parental_input, InputMethodManager.SHOW_IMPLICIT);
					        L.d("focus gained");
						} else {
					        imm.hideSoftInputFromWindow(parental_input.getWindowToken(), 0);
					        L.d("focus lost");
						}
					}
				});
				
			}
		});
		ThemeManager.setBackground(this.getResources(),
				parental_button, "button.9", R.drawable.theme_button);
		parental_button.setTextColor(ThemeManager.getColor(
				this.getResources(), "color.button.text",
				R.color.color_button_text));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are cleared and the keyboard hidden so that nothing reacts while the fragment
		// is paused.
		parental_input.setOnFocusChangeListener(null);
		parental_button.setOnClickListener(null);
		if (imm != null) {
			imm.hideSoftInputFromWindow(parental_input.getWindowToken(), 0);
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		parental_button.setOnClickListener(this);
		// Events may have changed while the fragment was paused, so the global FE flags are
		// applied again; onPAChanged(false) here also focuses the input and forces the keyboard
		// up.
		onLiveTickerReceived(FE.LiveTickerInProgress);
		((App) this.getActivity()).addTextMessageDialogs();
		((App) this.getActivity()).handleForcedVideo();
		onPAChanged(FE.PublicAnnouncementInProgress);
	}
	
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
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View v = inflater.inflate(
				R.layout.parental_starting_code, container, false);
		
		// If the layout has a public_announcement view, it is cached here and setupPAView skips
		// the activity-wide lookup. Otherwise findViewById returns null and setupPAView searches
		// the activity.
		paView = v.findViewById(R.id.public_announcement);

		parental_hint = (TextView) v.findViewById(R.id.parental_hint);
		parental_hint.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.parental_code_hint,
				"parental.code.hint"));
		parental_input = (EditText) v.findViewById(R.id.parental_input);
		parental_input.setHint(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.parental_code_input_hint,
				"parental.code.input.hint"));
		parental_button = (Button) v.findViewById(R.id.parental_button);
		parental_button.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.parental_code_button,
				"parental.code.button"));
		return v;
	}
	
	@Override
	public void onDestroyView() {
		if (imm != null) {
			// getView is still valid here because super.onDestroyView has not yet run.
			imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		}
		paView = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		L.d("button clicked");
		if (imm != null) {
			imm.hideSoftInputFromWindow(parental_input.getWindowToken(), 0);
		}
		
		// Trimmed before the check, so input such as "   " counts as empty and only shows the
		// toast.
		final String code = parental_input.getText().toString().trim();
		L.d("button clicked and listener != null : "+(listener != null));
		if(code.equals("")){
			Toast.makeText(this.getActivity(), Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.parental_error_invalid_code, "parental.error.invalid.code"), Toast.LENGTH_SHORT).show();
		}
		else {
			// Disabled before the listener is called so that the same code cannot be submitted
			// again.
			parental_button.setEnabled(false);
			if(listener != null){
				listener.OnParentalSelectedWithCode(code);
			}
		}
		
		
	}
	@Override
	public void onPAChanged(final boolean visible) {
		// The keyboard and soft input mode are changed on every call, before the early return,
		// even when the overlay is already in the requested state. When the overlay is visible,
		// the keyboard is hidden, focus cleared and the mode set to ALWAYS_HIDDEN. When it is
		// gone, the keyboard is forced up, the input focused and the mode set to ALWAYS_VISIBLE.
		setupPAView();
		if(visible){
			imm.hideSoftInputFromWindow(parental_input.getWindowToken(), 0);
			parental_input.clearFocus();
			this.getActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		else {
			imm.showSoftInput(parental_input, InputMethodManager.SHOW_FORCED);
			parental_input.requestFocus();
			this.getActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		// Only the overlay's visibility and text are skipped when it already matches the requested
		// state.
		if((paView.getVisibility() == View.VISIBLE && visible) || (paView.getVisibility() == View.GONE && !visible)){
			return;
		}
		paView.setVisibility(visible?View.VISIBLE:View.GONE);
		((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(),
				R.string.public_announcement_text,
				"public.announcement.text"));
		
		
	}

	@Override
	public void onLiveTickerReceived(final boolean show) {
		if (show) {
			((App) this.getActivity()).showLiveTicker();
		} else {
			((App) this.getActivity()).hideLiveTicker();
		}
		
	}
	
	
}

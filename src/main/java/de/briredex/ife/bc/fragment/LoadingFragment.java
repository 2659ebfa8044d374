/*
 * Shows the loading page, keeps the fragment across activity recreation and hides the soft
 * keyboard once the host activity exists. When the language dictionary is already downloaded, it
 * swaps the loading label for the localized string.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;

/**
 * Loading fragment
 */
public class LoadingFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loading_page, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (FE.IsLanguageDictionaryDownloaded) {
			updateLoadingText();
		}
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for whichever view in this fragment holds focus, then keeps it hidden
		// for the whole window.
		View focusedView = getView().findFocus();
		if (focusedView != null && imm != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Update the loading text
	 */
	public void updateLoadingText() {
		// Must run after onCreateView, since it looks up the label through getView().
		TextView tv = (TextView) getView().findViewById(R.id.loading_text);
		tv.setText(Helper.getLanguageResource(getActivity(), R.string.loading_text, "loading.text"));
	}

}

/*
 * Shows a web-based app in a retained fragment. It takes the URL and app type from the content
 * model, resolves relative paths through UrlManager, appends a bcsdk_ua query parameter, and loads
 * the result in a WebView that is built once and reattached to each new placeholder. Pause, VPA
 * and overlay events go to the page through the JavaScript function bcsdk_pauseEvent. bc-analytics
 * links become analytics events instead of being navigated. onPause blanks the page after
 * remembering its URL, and onResume reloads it; Map, Game and eJournal apps get dialogs when their
 * feature is off.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.fragment.dialog.HTMLDialog;
import de.briredex.ife.bc.fragment.dialog.HTMLNotAvailableDialog;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.EventManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.content.AppContentModel;

public class DetailsHTMLAppFragment extends BaseFragment {
	public static final String TAG = "DetailsHTMLAppFragment";
	
	private final static int layout = R.layout.htmlapp;

	final private String mime = "text/html";
	final private String encoding = "utf-8";

	/**
	 * These are the AppType values the callbacks compare against; they are instance fields, not
	 * static constants.
	 */
	final public String MAP = "Map", GAMES = "Game", EJOURNALS = "eJournal";

	/**
	 * Starts as the resolved app URL; onPause replaces it with the WebView's current URL so
	 * onResume returns to the page the user was on.
	 */
	private String url = null;

	private String type;

	private FrameLayout placeholder;

	private WebView webView;

	private TextView urlLable;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View view = inflater.inflate(layout, container, false);

		placeholder = (FrameLayout) view.findViewById(R.id.placeholder);
		urlLable = (TextView) view.findViewById(R.id.html_app_url);
		ThemeManager.setBackground(getResources(), urlLable, "input.9",
				R.drawable.theme_input);
		return view;

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getDataModel().contentObject() instanceof AppContentModel) {
			final AppContentModel appModel = ((AppContentModel) getDataModel()
					.contentObject());
			url = appModel.Parameter;
			// The label shows the parameter as given, before relative resolution and before
			// bcsdk_ua is added.
			urlLable.setText(url);
			urlLable.setPadding(10, 10, 10, 10);

			// A null AppType becomes ""; type stays null if the content is not an AppContentModel,
			// so the checks in other callbacks compare constant-first.
			type = appModel.AppType == null ? "" : appModel.AppType;
			L.i(TAG + " type = " + type + " url = " + url);

			if (!TextUtils.isEmpty(url)) {

				// A path such as "/x" is resolved through getMicrositesUrl; an absolute URL is
				// used as is.
				if (url.startsWith("/")) {
					url = UrlManager.I.getMicrositesUrl(url);
				}

				final Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("bcsdk_ua",
						FE.FRONTEND_AGENT);
				url = builder.build().toString();

				L.d(TAG, "url[" + url + "]");

				// Only reached for a non-empty URL; otherwise no WebView is created, and
				// notifyHTML, onPause and onResume skip their WebView work.
				startLoadingUrl(savedInstanceState);

			}
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "SdCardPath" })
	@TargetApi(19)
	private void startLoadingUrl(Bundle savedInstanceState) {

		if (webView == null) {
			webView = new WebView(getActivity());
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			webView.setWebViewClient(new WebClient());
			webView.setWebChromeClient(new WebChromeClient());
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			// added support for HTML5
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true); // HTML5/W3C web
																// storage
																// support or
																// localStorage
			webView.getSettings().setDatabaseEnabled(true); // HTML5 database
															// support
			webView.getSettings().setAllowFileAccess(true);

			// Below API 19 the database path is set explicitly; from 19 on, remote debugging is
			// enabled only when the app is debuggable.
			if (Build.VERSION.SDK_INT < 19) { // KITKAT
				webView.getSettings().setDatabasePath(
						"/data/data/" + getActivity().getPackageName()
								+ "/databases/");
			} else {
				WebView.setWebContentsDebuggingEnabled((getActivity()
						.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // debug builds on kitkat
			}

			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		placeholder.addView(webView);
	}

	@Override
	public void PA_ON() {
		notifyHTML("pa", "true");
	}

	@Override
	public void PA_OFF() {
		notifyHTML("pa", "false");
	}

	public void VPA_ON() {
		notifyHTML("vpa", "true");
	}

	public void VPA_OFF() {
		notifyHTML("vpa", "false");
	}

	public void OVERLAY_ON() {
		notifyHTML("overlay", "true");
	}

	public void OVERLAY_OFF() {
		notifyHTML("overlay", "false");
	}

	@Override
	public void MAP_ON() {

	}

	@Override
	public void MAP_OFF() {

		if (MAP.equals(type)) {
			((AbstractBase) getActivity()).showHTMLDialog(type);
		}
	}

	@Override
	public void GAMES_ON() {

	}

	@Override
	public void GAMES_OFF() {

		if (GAMES.equals(type)) {
			((AbstractBase) getActivity()).showHTMLDialog(type);
		}
	}

	@Override
	public void EJOURNAL_ON() {

	}

	@Override
	public void EJOURNAL_OFF() {
		if (EJOURNALS.equals(type)) {
			((AbstractBase) getActivity()).showHTMLDialog(type);
		}
	}

	/**
	 * The value is inserted unquoted so the page receives a boolean, while the event name is a
	 * string, e.g. PA_ON runs bcsdk_pauseEvent('pa', true).
	 */
	private void notifyHTML(String event, String value) {
		L.i(TAG + ". event[" + event + "] with value[" + value + "]");
		if (webView != null) {
			webView.loadUrl("javascript:bcsdk_pauseEvent('" + event + "', "
					+ value + ")");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (webView != null) {
			url = webView.getUrl();
			// Loading an empty document stops the page while paused; if getUrl returned null,
			// onResume's isEmpty check skips the reload.
			webView.loadDataWithBaseURL(null, "", mime, encoding, null);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null && !TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}

		// type is null when the content was not an AppContentModel, so these constant-first
		// comparisons are simply false.
		if (!FE.map_ON && MAP.equals(type))
			((AbstractBase) getActivity())
					.showHTMLNotAvailableDialog(type);

		if (!FE.games_ON && GAMES.equals(type))
			((AbstractBase) getActivity())
					.showHTMLNotAvailableDialog(type);

		if (!FE.eJournals_ON && EJOURNALS.equals(type))
			((AbstractBase) getActivity()).showHTMLNotAvailableDialog(type);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change delivered here reloads the current page.
		if (webView != null)
			webView.reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps webView and url across activity recreation, which is what
		// startLoadingUrl relies on.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Only detaches the WebView; it stays alive until onDestroy.
		placeholder.removeView(webView);
		placeholder = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.loadDataWithBaseURL(null, "", mime, encoding, null);

			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// The saved history is restored in startLoadingUrl only when the WebView already
			// exists.
			webView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.ab_menu_filter).setVisible(false);
	}

	private class WebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty URL or "javascript:void(0);" (any case) is logged and left to the WebView.
			if (!TextUtils.isEmpty(url)
					&& !url.equalsIgnoreCase("javascript:void(0);")) {
				if (url.startsWith("bc-analytics://")) {
					L.d(TAG, "link target url: " + url);
					final Uri uri = Uri.parse(url);
					final String key = uri.getQueryParameter("event");
					final String param = uri.getQueryParameter("data");
					if (key != null && param != null) {
						EventManager.I.eventRegisterAnalytics(param, key);
					}
					return true;
				}
			} else {
				L.w(TAG, "link target not found");
			}

			// Returning false lets the WebView load any other URL itself.
			return false;
		}

	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {

		// A positive click on HTMLDialog goes to main navigation, on HTMLNotAvailableDialog it
		// finishes the activity, and other dialogs are ignored.
		if (dialog instanceof HTMLDialog) {
			dialog.dismiss();
			((AbstractBase) getActivity()).goToMainNavigation();
			return;
		}

		if (dialog instanceof HTMLNotAvailableDialog) {
			dialog.dismiss();
			((AbstractBase) getActivity()).finish();
			return;
		}

	}
}

/*
 * Shows the detail screen for one video and drives what the user can do with it: play, play the
 * trailer, buy, add to favorites and pick the audio language or subtitles. onCreateView binds and
 * themes the views, then onActivityCreated resolves the stream and trailer URLs and fetches the
 * content metadata if this instance has none. Once the metadata is in, the purchase check and
 * applyVideoContent fill the text sections. onResume loads the stream manifest and builds the
 * language and subtitle switchers from it. The manifest and the chosen audio and subtitle indices
 * live in a VideoStateModel looked up by the data model id, so they survive when the view is
 * rebuilt. The AVOD and shop flags, plus their callbacks, decide which buttons are enabled.
 */
package de.briredex.ife.bc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.SingleVideoPlayerActivity;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.ManifestModel;
import de.briredex.ife.bc.model.StreamModel;
import de.briredex.ife.bc.model.VideoStateModel;
import de.briredex.ife.bc.model.content.VideoContentModel;
import de.briredex.ife.bc.network.GetAmountRequest;
import de.briredex.ife.bc.network.VideoManifestRequest;
import de.briredex.ife.bc.network.content.VideoContentRequest;
import de.briredex.ife.bc.network.shop.ShopIsOrderedRequest;

/**
 * Views are bound in onCreateView, which runs before onActivityCreated. onActivityCreated relies
 * on that order because it touches playTrailer, and it must set mediaLink before onResume, which
 * checks mediaLink to decide whether to load a manifest.
 */
public class DetailsVideoFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "DetailsVideoFragment";

	private TextView title;
	private TextView subTitle;
	private TextView duration;

	private TextView storyLine;
	/**
	 * Stays the empty string when the data model has no "SL" enclosure; updateControls and
	 * updateTextStreams treat empty as "nothing to play".
	 */
	private String mediaLink = "";
	/**
	 * Filled only when an "SL Trailer" enclosure exists; the trailer button is shown only in that
	 * case.
	 */
	private String mediaTrailerLink = "";
	private LinearLayout durationFrame;
	private LinearLayout priceFrame;
	private LinearLayout starringFrame;
	private LinearLayout directorFrame;
	private LinearLayout genresFrame;
	private LinearLayout audienceFrame;
	private Button buy;
	private Button play;
	private Button playTrailer;

	private TextView langText;
	private TextView subtitleText;
	/**
	 * Returns null when no state entry exists for this data model id. Callers treat null as
	 * "manifest not loaded yet".
	 */
	private ManifestModel manifest() {
		if (this.state() != null) {
			return this.state().videoPlayerManifest;
		}

		return null;
	}

	/**
	 * Writes straight into the shared state entry, with no null check, so the manifest is kept for
	 * later instances of this fragment that show the same id.
	 */
	private void setManifest(final ManifestModel value) {
		this.state().videoPlayerManifest = value;
	}

	/**
	 * Looks up the per-video state by the data model's id on every call. Every read or write of
	 * the manifest, selectedAudioIndex, selectedTextIndex and videoPosition goes through this
	 * lookup.
	 */
	private VideoStateModel state() {
		return FE.getVideoStateModelForId(this.getDataModel().getId());
	}

	/**
	 * The content metadata (description, runtime, price, credits, genres, audience rating). It is
	 * fetched once per fragment instance and reused when onActivityCreated runs again.
	 */
	private VideoContentModel videoModel;

	private ImageView favorAddRemove;

	private TextView price;

	private TextView starring;

	private TextView audience;
	private TextView genres;

	private TextView director;

	private TextView audienceTitle;

	private TextView genresTitle;

	private TextView durationTitle;

	private TextView priceTitle;

	private TextView starringTitle;

	private TextView directorTitle;

	private LinearLayout languageControl;

	private LinearLayout captionControl;

	private Button subtitleLeft;

	private Button subtitleRight;

	private Button langLeft;

	private Button langRight;

	/**
	 * Currently chosen audio stream; it is always an element of the manifest's audio list, and the
	 * left and right handlers find their position with indexOf.
	 */
	public StreamModel selectedAudioStream = null;
	/**
	 * Currently chosen subtitle stream; null means subtitles are off. That state sits one step to
	 * the left of the first text stream.
	 */
	public StreamModel selectedTextStream = null;

	/**
	 * Resolves the playable URLs and then either fetches the metadata or, if it is cached, goes
	 * straight to the purchase check. Both paths end in applyVideoContent.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.i("DetailsVideoFragment", "LIFECYCLE:onActivityCreated");
		String streamingURI = "";
		String trailerURI = "";
		try {
			// getHrefByRelAndTitle can throw NullPointerException, for example when the data model
			// has no links. Catching it leaves the URI empty, so the video counts as having no
			// stream.
			streamingURI = this.getDataModel().getHrefByRelAndTitle("enclosure", "SL");
		} catch (final NullPointerException e1) {

		}
		// Relative enclosure hrefs are turned into full URLs by UrlManager only when present;
		// otherwise mediaLink stays "".
		if (!TextUtils.isEmpty(streamingURI)) {
			this.mediaLink = UrlManager.I.getVideoUrl(streamingURI);
		}
		try {
			trailerURI = this.getDataModel().getHrefByRelAndTitle("enclosure", "SL Trailer");
		} catch (final NullPointerException e) {
		}
		if (!TextUtils.isEmpty(trailerURI)) {
			this.mediaTrailerLink = UrlManager.I.getVideoUrl(trailerURI);
			this.playTrailer.setVisibility(View.VISIBLE);
			this.playTrailer.setEnabled(true);
			this.playTrailer.setOnClickListener(this);
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the other
			// controls do not shift.
			this.playTrailer.setVisibility(View.INVISIBLE);

		}

		// The response stores the model and then runs the purchase check. The error listener does
		// nothing, so on failure the detail sections keep their layout defaults.
		if (this.videoModel == null) {

			final VideoContentRequest request = new VideoContentRequest(this.dataModelId, new Response.Listener<VideoContentModel>() {

				@Override
				public void onResponse(final VideoContentModel response) {
					DetailsVideoFragment.this.videoModel = response;
					DetailsVideoFragment.this.checkIsOrdered();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(final VolleyError error) {

				}
			});
			// Tagged with TAG so that onBackPressed can cancel it if the user leaves before it
			// returns.
			FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, TAG);
		} else {
			this.checkIsOrdered();
		}
	}

	/**
	 * Requires videoModel to be set. It decides whether the Play or the Buy button is shown and
	 * then calls applyVideoContent on every path, including the error path.
	 */
	private void checkIsOrdered() {

		// Only priced videos ask the shop whether they were already ordered. A price of 0 or below
		// shows Play directly.
		if (this.videoModel.Price > 0) {
			final ShopIsOrderedRequest request = new ShopIsOrderedRequest(this.dataModelId, new Response.Listener<Boolean>() {

				@Override
				public void onResponse(final Boolean response) {
					// Ordered: the user may play, so Buy is hidden. Not ordered: Play is hidden
					// and Buy offered.
					if (response.booleanValue()) {
						DetailsVideoFragment.this.buy.setVisibility(View.GONE);
						DetailsVideoFragment.this.play.setVisibility(View.VISIBLE);

					} else {
						DetailsVideoFragment.this.play.setVisibility(View.GONE);
						DetailsVideoFragment.this.buy.setVisibility(View.VISIBLE);
					}
					DetailsVideoFragment.this.applyVideoContent();
				}
			}, new Response.ErrorListener() {

				// When the order check fails, the screen falls back to offering Buy, as if the
				// video were not ordered.
				@Override
				public void onErrorResponse(final VolleyError error) {
					DetailsVideoFragment.this.play.setVisibility(View.GONE);
					DetailsVideoFragment.this.buy.setVisibility(View.VISIBLE);
					DetailsVideoFragment.this.applyVideoContent();
				}
			});
			// Queued with a boolean argument rather than TAG.
			FE.addRequestToQueueWithTag(FE.getApplicationQueue(), request, true);

		} else {
			this.buy.setVisibility(View.GONE);
			this.play.setVisibility(View.VISIBLE);
			this.applyVideoContent();
		}
	}

	/**
	 * Fills each detail section only when the metadata has a value for it. Sections without data
	 * keep the visibility set in the layout.
	 */
	private void applyVideoContent() {
		// The network response can arrive after the fragment has been detached. isAdded guards the
		// getActivity and resource calls below.
		if (this.videoModel != null && this.isAdded()) {
			if (!TextUtils.isEmpty(this.videoModel.Description)) {
				// HTML rendering collapses plain line breaks, so each platform line separator is
				// turned into a br tag first to keep paragraphs.
				this.storyLine.setText(Html.fromHtml(this.videoModel.Description.replace(System.getProperty("line.separator"), "<br>")));
			}

			// Duration is always shown. Its text comes from the runtime in milliseconds, formatted
			// by Helper.getTimeString.
			this.duration.setText(Helper.getTimeString(this.videoModel.RuntimeInMilliSeconds));
			this.durationTitle.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_duration_title,
					"video.details.duration.title"));
			this.durationFrame.setVisibility(View.VISIBLE);

			// Matches the threshold used in checkIsOrdered: free videos show no price row.
			if (this.videoModel.Price > 0) {
				this.priceTitle.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_price_title,
						"video.details.price.title"));
				this.price.setText(Helper.formatDouble(this.videoModel.Price));
				this.priceFrame.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(this.videoModel.Actors)) {
				this.starringTitle.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_starring_title,
						"video.details.starring.title"));
				this.starring.setText(this.videoModel.Actors);
				this.starringFrame.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(this.videoModel.Directors)) {
				this.directorTitle.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_directors_title,
						"video.details.directors.title"));

				this.director.setText(this.videoModel.Directors);
				this.directorFrame.setVisibility(View.VISIBLE);
			}
			// Genres need a non-null, non-empty array. Helper.UcwordsVideoModelGenres turns the
			// array into the displayed text.
			if (this.videoModel.Genres != null && this.videoModel.Genres.length>0) {
				this.genresTitle.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_genres_title,
						"video.details.genres.title"));
				this.genres.setText(Helper.UcwordsVideoModelGenres(this.videoModel.Genres));
				this.genresFrame.setVisibility(View.VISIBLE);
			}
			// The row is shown if either field has text. The two are joined only when both exist.
			if (!TextUtils.isEmpty(this.videoModel.AudienceClassification) || !TextUtils.isEmpty(this.videoModel.AudienceClassificationReason)) {
				this.audienceTitle.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_audience_title,
						"video.details.audience.title"));

				// Null is normalised to "" here so the comparisons below never see null.
				final String classification = ((this.videoModel.AudienceClassification != null) && !this.videoModel.AudienceClassification.equals(""))
						? this.videoModel.AudienceClassification : "";
				final String reason = ((this.videoModel.AudienceClassificationReason != null) && !this.videoModel.AudienceClassificationReason.equals(""))
						? this.videoModel.AudienceClassificationReason : "";

				String audienceContentText = "";
				// For example, classification "12" with reason "Violence" gives "12 - Violence";
				// with only the reason it gives "Violence"; with only the classification it gives
				// "12".
				if (!classification.equals("") && !reason.equals("")) {
					audienceContentText = classification + " - " + reason;
				} else if (!reason.equals("")) {
					audienceContentText = reason;
				} else if (!classification.equals("")) {
					audienceContentText = classification;
				}

				this.audience.setText(audienceContentText);
				this.audienceFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Inflates the layout, binds every view, sets the button listeners and labels, and applies
	 * theme drawables and colors. The data-dependent rows are filled later by applyVideoContent
	 * and the stream update methods.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		L.i("DetailsVideoFragment", "LIFECYCLE:onCreateView");
		// The Play button gets no click listener here. It is attached only in updateTextStreams,
		// once a non-empty mediaLink is known.
		final View v = inflater.inflate(R.layout.details_video, container, false);
		this.title = (TextView) v.findViewById(R.id.media_title);
		this.subTitle = (TextView) v.findViewById(R.id.media_subtitle);
		this.langRight = (Button) v.findViewById(R.id.lang_right);
		this.langRight.setOnClickListener(this);
		this.langLeft = (Button) v.findViewById(R.id.lang_left);
		this.langLeft.setOnClickListener(this);

		this.subtitleRight = (Button) v.findViewById(R.id.subtitle_right);
		this.subtitleRight.setOnClickListener(this);
		this.subtitleLeft = (Button) v.findViewById(R.id.subtitle_left);
		this.subtitleLeft.setOnClickListener(this);

		// In right-to-left layouts the left and right buttons sit mirrored on screen. Swapping the
		// left-edge and right-edge switch drawables keeps the rounded ends on the outer sides.
		if (FE.isRTL()) {
			UIUtils.setBackground(this.langLeft, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_right,
					"switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
			UIUtils.setBackground(this.langRight, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_left,
					"switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));
			UIUtils.setBackground(this.subtitleLeft, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_right,
					"switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
			UIUtils.setBackground(this.subtitleRight, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_left,
					"switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));

		} else {
			UIUtils.setBackground(this.langRight, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_right,
					"switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
			UIUtils.setBackground(this.langLeft, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_left,
					"switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));

			UIUtils.setBackground(this.subtitleRight, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_right,
					"switch_right", R.drawable.theme_switch_right_pressed, "switch_right_pressed"));
			UIUtils.setBackground(this.subtitleLeft, ThemeManager.getStateDrawableFromKeys(this.getResources(), R.drawable.theme_switch_left,
					"switch_left", R.drawable.theme_switch_left_pressed, "switch_left_pressed"));

		}

		// These bars stay hidden until updateAudioStreams or updateTextStreams finds streams for
		// them.
		this.languageControl = (LinearLayout) v.findViewById(R.id.lang_bar);
		this.captionControl = (LinearLayout) v.findViewById(R.id.subtitle_bar);

		/* load background for control bars */

		try {
			// The bar background is expected to be a GradientDrawable so it can be recolored. If
			// the cast fails or the view is missing, the exception is swallowed and the default
			// background stays.
			final GradientDrawable d = (GradientDrawable) this.languageControl.getBackground();

			d.setColor(ThemeManager.getColor(this.getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));
		} catch (final Exception e) {
			// no sound switch to show
		}
		try {
			final GradientDrawable d = (GradientDrawable) this.captionControl.getBackground();
			d.setColor(ThemeManager.getColor(this.getResources(), "color.switch.details.bg", R.color.color_switch_details_bg));
		} catch (final Exception e) {
			// no subtitle switch to show
		}

		// The background image is loaded from the network into this view.
		final NetworkImageView iv = (NetworkImageView) v.findViewById(R.id.media_image);
		this.loadBackgroundImage(iv);

		ThemeManager.setBackground(this.getResources(), v.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);

		// The title and subtitle come from the navigation data model, so they can show before the
		// content metadata arrives.
		if ((this.getDataModel() != null) && (this.getDataModel().getTitle() != null)) {
			this.title.setText(this.getDataModel().getTitle());
			ThemeManager.setThemeSizeToTextView(this.title, "detail.title.text.size");
		}

		if ((this.getDataModel() != null) && (this.getDataModel().getSubTitle() != null)) {
			this.subTitle.setText(this.getDataModel().getSubTitle());
			ThemeManager.setThemeSizeToTextView(this.subTitle, "detail.subtitle.text.size");
		}

		this.storyLine = (TextView) v.findViewById(R.id.storyline);
		this.duration = (TextView) v.findViewById(R.id.duration);
		this.durationTitle = (TextView) v.findViewById(R.id.duration_title);

		this.durationFrame = (LinearLayout) v.findViewById(R.id.duration_frame);

		this.starringFrame = (LinearLayout) v.findViewById(R.id.starring_frame);
		this.starringTitle = (TextView) v.findViewById(R.id.starring_title);
		this.starring = (TextView) v.findViewById(R.id.starring);

		this.directorFrame = (LinearLayout) v.findViewById(R.id.director_frame);
		this.directorTitle = (TextView) v.findViewById(R.id.director_title);
		this.director = (TextView) v.findViewById(R.id.director);

		this.genresFrame = (LinearLayout) v.findViewById(R.id.genres_frame);
		this.genresTitle = (TextView) v.findViewById(R.id.genres_title);
		this.genres = (TextView) v.findViewById(R.id.genres);

		this.audienceFrame = (LinearLayout) v.findViewById(R.id.audience_frame);
		this.audienceTitle = (TextView) v.findViewById(R.id.audience_title);
		this.audience = (TextView) v.findViewById(R.id.audience);

		this.priceFrame = (LinearLayout) v.findViewById(R.id.price_frame);
		this.priceTitle = (TextView) v.findViewById(R.id.price_title);
		this.price = (TextView) v.findViewById(R.id.price);

		this.favorAddRemove = (ImageView) v.findViewById(R.id.video_favorites_add_remove);

		// Buy's listener is set here but can be replaced or removed later by updateShopControls.
		// Trailer's listener is added in onActivityCreated only when a trailer exists.
		this.buy = (Button) v.findViewById(R.id.buy);
		this.playTrailer = (Button) v.findViewById(R.id.play_trailer);
		this.play = (Button) v.findViewById(R.id.play);

		this.buy.setOnClickListener(this);

		// Button labels come from the downloaded language dictionary by key, with the string
		// resource as fallback.
		this.play.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_button_play,
				"video.details.button.play"));
		this.buy.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.shop_add_to_cart, "shop.add.to.cart"));
		this.playTrailer.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.video_details_button_trailer,
				"video.details.button.trailer"));

		/* Apply themes on buttons */
		ThemeManager.setBackground(this.getResources(), this.buy, "button.9", R.drawable.theme_button);

		/* set button text color */
		final int buttonColor = ThemeManager.getColor(this.getResources(), "color.base.light.text", R.color.color_base_light_text);
		// Buy and Play share the light text color on the themed button background. The trailer
		// button and all detail texts use the dark common color below.
		this.buy.setTextColor(buttonColor);
		ThemeManager.setBackground(this.getResources(), this.play, "button.9", R.drawable.theme_button);

		this.play.setTextColor(buttonColor);
		ThemeManager.setBackground(this.getResources(), this.playTrailer, "button_trailer.9", R.drawable.theme_button_trailer);

		final int detailCommontextColor = ThemeManager.getColor(this.getResources(), "color.base.dark.text", R.color.color_base_dark_text); 
		this.playTrailer.setTextColor(detailCommontextColor);

		this.title.setTextColor(detailCommontextColor);
		this.subTitle.setTextColor(detailCommontextColor);
		this.storyLine.setTextColor(detailCommontextColor);

		this.duration.setTextColor(detailCommontextColor);

		this.durationTitle.setTextColor(detailCommontextColor);
		this.starringTitle.setTextColor(detailCommontextColor);
		this.starring.setTextColor(detailCommontextColor);
		this.directorTitle.setTextColor(detailCommontextColor);
		this.director.setTextColor(detailCommontextColor);
		this.genresTitle.setTextColor(detailCommontextColor);
		this.genres.setTextColor(detailCommontextColor);
		this.audienceTitle.setTextColor(detailCommontextColor);
		this.audience.setTextColor(detailCommontextColor);
		this.priceTitle.setTextColor(detailCommontextColor);
		this.price.setTextColor(detailCommontextColor);

		return v;
	}

	/**
	 * Request code 3321 matches the Play launch in onClick. When the player reports the
	 * "video.finished" action, the detail screen closes itself via the activity's back handling.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 3321)) {
			if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getAction() != null)) {
				if (data.getAction().equals("de.briredex.ife.keys.extra.video.finished")) {
					this.getActivity().onBackPressed();
				}
			}
		}
	}

	/**
	 * Pausing detaches the favorites listener, so the favorites toggle only reacts while the
	 * fragment is resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.favorAddRemove.setOnClickListener(null);
		L.i("DetailsVideoFragment", "LIFECYCLE:onPause");
	}

	/**
	 * Loads or reuses the manifest, shows a pending AVOD notice once, and re-syncs the favorites
	 * icon and the button states with the current AVOD flag.
	 */
	@Override
	public void onResume() {

		super.onResume();

		/* Start metadata processing for the selected video */
		this.startManifestLoading();
		// The flag is cleared right after showing the dialog, so the notice appears only once.
		if (FE.showAVODmessageonDetail) {
			final AbstractBase base = (AbstractBase) this.getActivity();
			base.showAvodOffDialog();
			FE.showAVODmessageonDetail = false;
		}
		L.i("DetailsVideoFragment", "LIFECYCLE:onResume");
		// Reattached here because onPause removes it.
		this.favorAddRemove.setOnClickListener(this);
		this.updateFavoriteAddRemoveButton();

		this.updateControls(FE.AVoD_ON);
	}

	/**
	 * Only the AVOD dialog is handled. If it reports AVOD as off, the user is sent to the main
	 * navigation and this activity is finished, since nothing here can be played.
	 */
	@Override
	public void onDialogPositiveClick(final DialogFragment dialog) {

		if (dialog instanceof AvodDialog) {
			super.onDialogPositiveClick(dialog);
			FE.AvodChangeReceiveTimestamp = -1;
			final boolean isAvodOn = ((AvodDialog) dialog).isAvodOnAlert();

			if (!isAvodOn) {
				final AbstractBase base = (AbstractBase) this.getActivity();
				base.goToMainNavigation();
				this.getActivity().finish();
				return;
			}
		}

	}

	/**
	 * Loads the manifest only when a stream URL exists and no manifest is stored for this video
	 * yet. In every other case the switchers and button states are rebuilt from the stored state,
	 * or from nothing if there is no manifest.
	 */
	private void startManifestLoading() {

		// load the manifest only if there is a media link and it is not
		// loaded yet
		if (!TextUtils.isEmpty(this.mediaLink) && (this.manifest() == null)) {
			L.d("DetailsVideoFragment", "media link: " + this.mediaLink);

			final VideoManifestRequest videoManifest = new VideoManifestRequest(this.mediaLink, new Response.Listener<ManifestModel>() {

				@Override
				public void onResponse(final ManifestModel response) {
					// A null response is stored as well. The branch below then disables the
					// controls instead of building switchers.
					L.i("DetailsVideoFragment", "onResponse. Manifest is null: " + Boolean.toString(response == null));
					DetailsVideoFragment.this.setManifest(response);

					// The call order matters: the stream pickers must run first, then
					// updateControls, then updateShopControls. Both update methods set Buy's
					// enabled state, so the last call decides it.
					if (DetailsVideoFragment.this.manifest() != null) {
						L.d("DetailsVideoFragment", "audio stream count: " + DetailsVideoFragment.this.manifest().getAudioStreams().size()
								+ "\n\rtext stream count: " + DetailsVideoFragment.this.manifest().getTextStreams().size() + "\n\rvideo stream count: "
								+ DetailsVideoFragment.this.manifest().getVideoStreams().size());

						DetailsVideoFragment.this.updateAudioStreams();
						DetailsVideoFragment.this.updateTextStreams();
						DetailsVideoFragment.this.updateControls(FE.AVoD_ON);
						DetailsVideoFragment.this.updateShopControls(FE.Shop_ON && FE.AVoD_ON);

					} else {
						DetailsVideoFragment.this.updateControls(false);
					}

				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(final VolleyError error) {
					// networkResponse can be null, for example on a timeout. The catch keeps the
					// logging from breaking the error path.
					try {
						L.i("DetailsVideoFragment", "Manifest.onErrorResponse exception: " + error.getMessage());
						L.i("DetailsVideoFragment", "Manifest.onErrorResponse code: " + error.networkResponse.statusCode);
					} catch (final Exception e) {

					}
					// With no manifest, Play, Trailer and Buy are all disabled.
					DetailsVideoFragment.this.updateControls(false);
				}
			});
			// Tagged with TAG so that leaving through onBackPressed cancels it.
			FE.addRequestToQueueWithTag(FE.getApplicationQueue(), videoManifest, TAG);

		} else if ((this.mediaLink != null) && (this.manifest() != null)) {
			// The manifest is already cached in the shared state, so no request is made and the
			// pickers are restored from the saved indices.
			L.d("DetailsVideoFragment",
					"mediaLink != null && audio stream count: " + this.manifest().getAudioStreams().size() + "\n\rtext stream count: "
							+ this.manifest().getTextStreams().size() + "\n\rvideo stream count: " + this.manifest().getVideoStreams().size());

			this.updateAudioStreams();
			this.updateTextStreams();
			this.updateControls(FE.AVoD_ON);
			this.updateShopControls(FE.Shop_ON && FE.AVoD_ON);

		} else if ((this.mediaLink != null) && (this.manifest() == null)) {
			// Reached when there is no manifest and no request was made, for example because
			// mediaLink is empty. The update methods then build no switchers, but they still set
			// the button states.
			this.updateAudioStreams();
			this.updateTextStreams();
			this.updateControls(FE.AVoD_ON);
			this.updateShopControls(FE.Shop_ON && FE.AVoD_ON);

		} else if (this.mediaLink == null) {
			// Covers a null mediaLink. mediaLink starts as "", so this branch needs UrlManager to
			// have returned null.
			this.updateAudioStreams();
			this.updateTextStreams();
			this.updateControls(FE.AVoD_ON);
			this.updateShopControls(FE.Shop_ON && FE.AVoD_ON);

		}

	}

	/**
	 * Only forwards to the superclass.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Dispatches on view id. The audio and subtitle buttons move the selection one step through
	 * the manifest's lists and store the new index in the shared state. The other ids launch
	 * playback, start a purchase or toggle favorites.
	 */
	@Override
	public void onClick(final View view) {
		/* ignore clicks while a public announcement is in progress and on the voucher frame */
		if (FE.PublicAnnouncementInProgress || (view.getId() == R.id.voucher_frame)) {
			// While a public announcement is in progress, every click on this fragment is ignored.
			return;
		}

		if (view.getId() == R.id.lang_left) {

			// Audio left: moves to the previous stream in the list. Left is disabled at index 0
			// and right is re-enabled once the selection is no longer last.
			int prevIndex = 0;
			int currentIndex = 0;
			StreamModel prev = null;
			if (this.selectedAudioStream != null) {
				// indexOf uses the StreamModel equality, so the selection must be an element of
				// the current manifest list. If it is not found, nothing changes.
				currentIndex = this.manifest().getAudioStreams().indexOf(this.selectedAudioStream);
				L.d("current: " + this.selectedAudioStream.Language + " | " + this.selectedAudioStream.Name);
				if (currentIndex == -1) {
					L.w("audio model not found in list");
					return;
				} else {
					// For example, with 3 audio streams and index 2 selected, prevIndex 1 selects
					// the middle stream and enables Right. Reaching index 0 would also disable
					// Left.
					prevIndex = currentIndex - 1;
					if (prevIndex < 0) {
						L.w("next index < 0 this should not happend");
					} else {
						// enable right
						this.state().selectedAudioIndex = prevIndex;
						// The stored index, set just above, is what updateAudioStreams restores
						// the selection from after the view is rebuilt.
						prev = this.manifest().getAudioStreams().get(prevIndex);
						this.selectedAudioStream = prev;
						this.langText.setText(prev.Name);
						if (prevIndex < (this.manifest().getAudioStreams().size() - 1)) {
							this.langRight.setEnabled(true);
						}
						if (prevIndex == 0) {
							this.langLeft.setEnabled(false);
						}

					}

				}
			} else {
				L.w("audio model is null");
			}

		} else if (view.getId() == R.id.lang_right) {
			// Audio right: mirror of the left case. Moving to the last index disables Right, and
			// any index above 0 enables Left.
			int nextIndex = 0;
			int currentIndex = 0;
			StreamModel next = null;

			if (this.selectedAudioStream != null) {

				currentIndex = this.manifest().getAudioStreams().indexOf(this.selectedAudioStream);

				if (currentIndex == -1) {
					L.w("audio model not found in list");
					return;
				} else {
					// For example, with 3 streams and index 1 selected, nextIndex 2 is the last
					// stream, so Right is disabled. If nextIndex reached the size, nothing would
					// change apart from the log line.
					nextIndex = currentIndex + 1;
					if (nextIndex < this.manifest().getAudioStreams().size()) {
						this.state().selectedAudioIndex = nextIndex;
						next = this.manifest().getAudioStreams().get(nextIndex);
						this.selectedAudioStream = next;
						this.langText.setText(next.Name);
						/* disable right */
						if (nextIndex == (this.manifest().getAudioStreams().size() - 1)) {
							this.langRight.setEnabled(false);
						}
						if (nextIndex > 0) {
							this.langLeft.setEnabled(true);
						}

					} else {
						L.w("next index > maxSize this should not happend");
					}

				}
			} else {
				L.w("audio model is null");
			}

		}

		// Subtitles left: steps back through the text streams. Stepping back from the first stream
		// switches subtitles off.
		if (view.getId() == R.id.subtitle_left) {
			int prevIndex = 0;
			StreamModel prev = null;
			final int currentIndex = this.manifest().getTextStreams().indexOf(this.selectedTextStream);
			// If the selection is the first text stream, currentIndex 0 gives -1, which means
			// "off": the selection becomes null, -1 is stored, Right is re-enabled and Left
			// disabled.
			prevIndex = currentIndex - 1;
			if (prevIndex == -1) {
				this.state().selectedTextIndex = -1;
				this.subtitleText.setText(Helper.getLanguageResource(this.getActivity().getApplicationContext(), R.string.subtitles_off,
						"subtitles.off"));
				this.selectedTextStream = null;
				if (this.manifest().getTextStreams().size() > 0) {
					this.subtitleRight.setEnabled(true);
				}
				this.subtitleLeft.setEnabled(false);
				return;
			}
			// Otherwise the current stream is found by case-insensitive language rather than by
			// identity, and the first entry with that language wins. For example, with streams
			// [en, de, fr] and fr selected, the match at i=2 gives prevIndex 1, so de is selected.
			for (int i = 0; i < this.manifest().getTextStreams().size(); i++) {
				final StreamModel m = this.manifest().getTextStreams().get(i);
				if (!m.Language.equalsIgnoreCase(this.selectedTextStream.Language)) {
					continue;
				}

				prevIndex = i - 1;
				if (prevIndex > -1) {

					this.state().selectedTextIndex = prevIndex;
					prev = this.manifest().getTextStreams().get(prevIndex);
					// enable right
					L.d("current subtitle: " + this.selectedTextStream.Language + " with index:" + i);
					this.selectedTextStream = prev;
					L.d("prev subtitle: " + this.selectedTextStream.Language + " with index:" + prevIndex);
					this.subtitleText.setText(this.selectedTextStream.Name);
					if (prevIndex < (this.manifest().getTextStreams().size() - 1)) {
						this.subtitleRight.setEnabled(true);
					}
					return;

				}

			}

		} else if (view.getId() == R.id.subtitle_right) {

			// Subtitles right: with no selection (off), the first loop pass matches
			// unconditionally and currentIndex is treated as -1, so the first text stream is
			// selected.
			int nextIndex = 0;
			StreamModel next = null;
			for (int i = 0; i < this.manifest().getTextStreams().size(); i++) {
				final StreamModel m = this.manifest().getTextStreams().get(i);
				// With a selection, the first stream whose language matches is taken as current.
				// For example, with [en, de] and en selected, i=0 matches and nextIndex 1 selects
				// de, which is last, so Right is disabled.
				if ((this.selectedTextStream == null) || m.Language.equalsIgnoreCase(this.selectedTextStream.Language)) {
					final int currentIndex = (this.selectedTextStream == null) ? -1 : i;
					nextIndex = currentIndex + 1;
					// If the matched stream is already last, nothing is selected and the loop goes
					// on to any later entries.
					if (nextIndex < this.manifest().getTextStreams().size()) {
						next = this.manifest().getTextStreams().get(nextIndex);
						L.d("current subtitle: "
								+ ((this.selectedTextStream == null) ? "Not selected"
										: this.manifest().getTextStreams().get(i).Language) + " with index:" + currentIndex);
						this.selectedTextStream = next;
						this.state().selectedTextIndex = nextIndex;
						L.d("next subtitle: " + this.selectedTextStream.Language + " with index:" + nextIndex);
						this.subtitleText.setText(next.Name);

						// Any step to the right leaves a stream selected, so Left is always
						// re-enabled here.
						if (nextIndex > -1) {
							this.subtitleLeft.setEnabled(true);
						}
						/* disable right */
						if (nextIndex == (this.manifest().getTextStreams().size() - 1)) {
							this.subtitleRight.setEnabled(false);
						}

						return;

					}
				}
			}
		} else if (view.getId() == R.id.play) {
			// Play does nothing until a manifest is stored. The position is reset to 0 so the
			// player starts from the beginning.
			if (this.manifest() != null) {
				this.state().videoPosition = 0;
				final Intent i = new Intent();
				i.putExtra("de.briredex.ife.keys.extra.video.url", this.mediaLink);
				i.putExtra("de.briredex.ife.keys.extra.navigation.id", this.getDataModel().getId());
				// DRM token and data are passed to the player only for protected manifests.
				if (this.manifest().IsProtected) {
					i.putExtra("de.briredex.ife.keys.extra.video.is.protected", true);
					i.putExtra("de.briredex.ife.keys.extra.video.drm.token", this.manifest().DRMToken);
					i.putExtra("de.briredex.ife.keys.extra.video.drm.data", this.manifest().DRMData);
				}
				i.setClass(this.getActivity(), SingleVideoPlayerActivity.class);
				// Started from the fragment with request code 3321, so the result comes back to
				// this fragment's onActivityResult.
				this.startActivityForResult(i, 3321);
			}

		} else if (view.getId() == R.id.play_trailer) {
			// The trailer launch carries the trailer flag and no DRM extras.
			final Intent i = new Intent();
			i.putExtra("de.briredex.ife.keys.extra.video.url", this.mediaTrailerLink);
			i.putExtra("de.briredex.ife.keys.extra.video.is.trailer", true);
			i.putExtra("de.briredex.ife.keys.extra.navigation.id", this.getDataModel().getId());
			i.setClass(this.getActivity(), SingleVideoPlayerActivity.class);
			// Started through the activity with code 3322, so its result goes to the activity's
			// onActivityResult. This fragment's handler for 3321 does not see it.
			this.getActivity().startActivityForResult(i, 3322);
		} else if (view.getId() == R.id.buy) {

			// A cart holding post-flight products blocks adding this video, and an error message
			// is shown instead.
			if (FE.shopManager.hasPostFlightProducts()) {
				final String errorText = Helper.getLanguageResource(this.getActivity(), R.string.shop_in_flight_product_add_error,
						"shop.in.flight.product.add.error");

				((AbstractBase) this.getActivity()).showShopTextMessageDialogFragment(errorText);

			} else {

				// A video already in the cart is not requested again, so it is never added twice.
				if (FE.shopManager.isVideoInCart(this.getDataModel().getId())) {
					return;
				}
				this.makeGetAmountRequest();
				L.d("Buy button clicked");
			}
		} else if (view.getId() == R.id.video_favorites_add_remove) {
			L.d("Add/remove favorites button clicked");

			// Toggles membership by data model id, then refreshes the icon to match.
			if (FE.favorites.isVideoInFavorites(this.getDataModel().getId())) {
				FE.favorites.removeVideoFromFavorites(this.getDataModel().getId());
			} else {
				FE.favorites.addVideoToFavorites(this.getDataModel().getId(), this.videoModel);
			}

			this.updateFavoriteAddRemoveButton();

		}

	}

	/**
	 * Asks the server about ordering this video; only the response text is used. Errors are
	 * ignored silently, so a failed request adds nothing to the cart.
	 */
	private void makeGetAmountRequest() {

		final GetAmountRequest amountRequest = new GetAmountRequest(this.getDataModel().getId(), true, new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {
				DetailsVideoFragment.this.onGetAmountResponse(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError error) {
			}
		});
		FE.addRequestToQueueWithTag(FE.getApplicationQueue(), amountRequest, true);

	}

	/**
	 * "OK" adds one cart row for this video with quantity 1 and refreshes the options menu. Any
	 * other text is shown to the user, appended to the localized order error message.
	 */
	private void onGetAmountResponse(final String response) {

		if ("OK".equals(response)) {
			FE.shopManager.addShoppingCartRowWithQuantity(this.getDataModel().getId(), null, 1);
			this.getActivity().invalidateOptionsMenu();

		} else {

			// The dialog is shown by posting to the shared handler rather than directly from the
			// response callback.
			AbstractBase.handler.post(new Runnable() {

				@Override
				public void run() {
					String text = Helper.getLanguageResource(DetailsVideoFragment.this.getActivity(), R.string.shop_order_error, "shop.order.error");
					text += response;
					((AbstractBase) DetailsVideoFragment.this.getActivity()).showShopTextMessageDialogFragment(text);
				}

			});

		}
	}

	/**
	 * The icon shows "remove" when the video is a favorite and "add" otherwise, including when the
	 * data model is null. The options menu is then rebuilt.
	 */
	private void updateFavoriteAddRemoveButton() {
		if ((this.getDataModel() != null) && FE.favorites.isVideoInFavorites(this.getDataModel().getId())) {
			ThemeManager.setImageViewDrawable(this.getResources(), this.favorAddRemove, "favorite_remove", R.drawable.theme_favorite_remove);
		} else {
			ThemeManager.setImageViewDrawable(this.getResources(), this.favorAddRemove, "favorite_add", R.drawable.theme_favorite_add);
		}
		this.getActivity().invalidateOptionsMenu();
	}

	/**
	 * Enables the three action buttons together with the AVOD flag and dims them to half opacity
	 * when off. setAlpha needs Honeycomb (API 11) or newer.
	 */
	private void updateControls(final boolean isAvodOn) {
		this.playTrailer.setEnabled(isAvodOn);
		this.play.setEnabled(isAvodOn);
		this.buy.setEnabled(isAvodOn);

		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			this.playTrailer.setAlpha(isAvodOn ? 1.0f : 0.5f);
			this.buy.setAlpha(isAvodOn ? 1.0f : 0.5f);
			this.play.setAlpha(isAvodOn ? 1.0f : 0.5f);
		}

		// Whatever the AVOD flag is, Play stays disabled and dimmed when there is no stream URL.
		if ((this.mediaLink == null) || (this.mediaLink.equals(""))) {
			this.play.setEnabled(false);

			if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
				this.play.setAlpha(0.5f);
			}
		}
	}

	/**
	 * Besides enabling Buy, this adds or removes its click listener, so a disabled shop cannot
	 * start a purchase even if Buy is enabled again elsewhere.
	 */
	private void updateShopControls(final boolean isShopOn) {

		this.buy.setEnabled(isShopOn);
		if (isShopOn) {
			this.buy.setOnClickListener(this);
		} else {
			this.buy.setOnClickListener(null);
		}

		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			this.buy.setAlpha(isShopOn ? 1.0f : 0.5f);

		}
	}

	/**
	 * The AVOD and shop callbacks only toggle button state; the stream pickers are left as they
	 * are.
	 */
	@Override
	public void AVOD_ON() {
		this.updateControls(true);
	}

	@Override
	public void AVOD_OFF() {
		this.updateControls(false);
	}

	@Override
	public void SHOP_ON() {
		this.updateShopControls(true);
	}

	@Override
	public void SHOP_OFF() {
		this.updateShopControls(false);
	}

	/**
	 * Cancels every request queued with TAG (content metadata and manifest) and returns true.
	 */
	@Override
	public boolean onBackPressed() {
		// cancel pending requests of this fragment
		FE.getApplicationQueue().cancelAll(DetailsVideoFragment.TAG);
		return true;
	}

	/**
	 * Builds the audio switcher, but only when the manifest has more than one audio stream. A
	 * single stream leaves the bar hidden.
	 */
	public void updateAudioStreams() {
		L.i("Manifest is null: " + Boolean.toString(this.manifest() == null));
		if ((this.manifest() != null) && (this.manifest().getAudioStreams().size() > 1)) {

			// The label view is looked up here, not in onCreateView, so langText is set only once
			// there are audio streams to show.
			this.langText = (TextView) this.getView().findViewById(R.id.lang_text);

			// Restores an existing or user-made selection. A saved index from the shared state
			// wins when the user chose it, and the selection is then re-resolved by language.
			if ((this.selectedAudioStream != null) || this.state().audioSelectedByUser) {
				if (this.state().audioSelectedByUser && (this.state().selectedAudioIndex > -1)) {
					this.selectedAudioStream = this.manifest().getAudioStreams().get(this.state().selectedAudioIndex);
				}
				// The index is reset and recomputed from the language. With no break in the loop,
				// the last stream with a matching language wins. If none matches, index 0 is used
				// below.
				this.state().selectedAudioIndex = -1;
				for (int i = 0; i < this.manifest().getAudioStreams().size(); i++) {
					final StreamModel m = this.manifest().getAudioStreams().get(i);
					L.d("audio stream: " + m.Language + " | " + m.Name);
					if ((m.Language != null) && m.Language.equalsIgnoreCase(this.selectedAudioStream.Language)) {
						this.state().selectedAudioIndex = i;
					}
				}

				/* if audio index not found select default */
				if (this.state().selectedAudioIndex == -1) {
					this.selectedAudioStream = this.manifest().getAudioStreams().get(0);
					this.state().selectedAudioIndex = 0;
				}

				// Names are passed through Html.fromHtml, so markup or entities in stream names
				// are rendered.
				this.langText.setText(Html.fromHtml(this.selectedAudioStream.Name));
				// Left is disabled at the first stream and Right at the last; both stay enabled in
				// between.
				if (this.state().selectedAudioIndex == 0) {
					this.langLeft.setEnabled(false);
				} else {
					this.langLeft.setEnabled(true);
				}

				if (this.state().selectedAudioIndex == (this.manifest().getAudioStreams().size() - 1)) {
					this.langRight.setEnabled(false);
				} else {
					this.langRight.setEnabled(true);
				}
				this.languageControl.setVisibility(View.VISIBLE);
			} else {
				// With no prior selection, the default is the stream whose language matches the
				// device locale's three-letter ISO code, for example "deu". The last match wins,
				// otherwise the first stream is used.
				final String deviceLangCode = this.getResources().getConfiguration().locale.getISO3Language();
				this.selectedAudioStream = this.manifest().getAudioStreams().get(0);
				this.state().selectedAudioIndex = 0;
				for (int i = 0; i < this.manifest().getAudioStreams().size(); i++) {
					final StreamModel m = this.manifest().getAudioStreams().get(i);
					L.d("audio stream: " + m.Language + " | " + m.Name);
					if ((m.Language != null) && m.Language.equalsIgnoreCase(deviceLangCode)) {
						this.selectedAudioStream = m;
						this.state().selectedAudioIndex = i;
					}
				}

				this.langText.setText(Html.fromHtml(this.selectedAudioStream.Name));
				if (this.state().selectedAudioIndex == 0) {
					this.langLeft.setEnabled(false);
				} else {
					this.langLeft.setEnabled(true);
				}

				if (this.state().selectedAudioIndex == (this.manifest().getAudioStreams().size() - 1)) {
					this.langRight.setEnabled(false);
				} else {
					this.langRight.setEnabled(true);
				}

				this.languageControl.setVisibility(View.VISIBLE);
			}
			L.d("selected: " + this.selectedAudioStream.Language + " | " + this.selectedAudioStream.Name);
			// The shared frame around both bars appears as soon as either bar is visible.
			if ((this.languageControl.getVisibility() == View.VISIBLE) || (this.captionControl.getVisibility() == View.VISIBLE)) {
				this.getView().findViewById(R.id.bar_frame).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the subtitle switcher when the manifest has any text streams. It also enables Play
	 * and attaches its click listener whenever mediaLink is non-empty, whether or not a manifest
	 * exists.
	 */
	public void updateTextStreams() {
		if (this.manifest() != null) {
			// One text stream is enough here (audio needs two), because "off" is always a second
			// choice.
			if (this.manifest().getTextStreams().size() > 0) {
				this.subtitleText = (TextView) this.getView().findViewById(R.id.subtitle_text);
				String subtitleOfftext = null;

				// The "off" label comes from the downloaded dictionary when it is available, with
				// the bundled string as fallback.
				if (FE.IsLanguageDictionaryDownloaded) {
					try {
						subtitleOfftext = FE.CurrentTexts.get("subtitles.off");
					} catch (final Exception e) {
						L.w("no translation text for item");
					}
				}

				if (subtitleOfftext == null) {
					subtitleOfftext = this.getResources().getString(R.string.subtitles_off);
				}

				// A user-made choice is restored from the shared index, where -1 means off.
				if (this.state().textSelectedByUser) {
					if (this.state().selectedTextIndex == -1) {
						this.selectedTextStream = null;
					} else {
						this.selectedTextStream = this.manifest().getTextStreams().get(this.state().selectedTextIndex);
					}
				}
				// The index is recomputed below. If no stream matches, or subtitles are off, it
				// stays -1.
				this.state().selectedTextIndex = -1;

				// Unlike audio, the first stream with a matching language wins. Its name replaces
				// the "off" label.
				if (this.selectedTextStream != null) {
					for (int i = 0; i < this.manifest().getTextStreams().size(); i++) {
						final StreamModel m = this.manifest().getTextStreams().get(i);
						if ((m.Language != null) && m.Language.equalsIgnoreCase(this.selectedTextStream.Language)) {
							subtitleOfftext = m.Name;
							this.state().selectedTextIndex = i;
							break;
						}
					}
				}

				this.subtitleText.setText(Html.fromHtml(subtitleOfftext));

				// Left is enabled only when a stream is selected, since "off" is the leftmost
				// position.
				if (this.selectedTextStream == null) {
					this.subtitleLeft.setEnabled(false);
				} else {
					this.subtitleLeft.setEnabled(true);
				}

				// With subtitles off, indexOf returns -1, which never equals size-1 because the
				// list is non-empty, so Right stays enabled.
				if (this.manifest().getTextStreams().indexOf(this.selectedTextStream) == (this.manifest().getTextStreams().size() - 1)) {
					this.subtitleRight.setEnabled(false);
				} else {
					this.subtitleRight.setEnabled(true);
				}

				this.captionControl.setVisibility(View.VISIBLE);
			}

			if ((this.languageControl.getVisibility() == View.VISIBLE) || (this.captionControl.getVisibility() == View.VISIBLE)) {
				this.getView().findViewById(R.id.bar_frame).setVisibility(View.VISIBLE);
			}
		}
		// Play's listener is attached only here, so the Play button reacts to clicks only after
		// this method has run with a stream URL.
		if (!this.mediaLink.equals("")) {
			this.play.setEnabled(true);
			if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
				this.play.setAlpha(1.0f);
			}
			this.play.setOnClickListener(this);
		}
	}

}

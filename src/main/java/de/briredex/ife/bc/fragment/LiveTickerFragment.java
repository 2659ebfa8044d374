/*
 * Runs a looping horizontal ticker for one message and keeps its scroll progress in the fragment's
 * argument Bundle, so a rebuilt or reconfigured view can resume where it left off. newInstance
 * measures the text and stores it. onCreateView builds a fixed-width TextView inside a ScrollView,
 * with a transparent click overlay on top. onResume and configuration changes call
 * initViewParameters, which derives durations from the screen width and text length, builds the
 * animations through initAnimations and chains them with listeners, while a Handler runnable
 * writes the distance travelled back to the arguments every 100 ms.
 */
package de.briredex.ife.bc.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.ChangeIfeItemLoadingActivity;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

import java.util.Calendar;

/**
 * Scrolls a ticker message horizontally across the screen.
 */
public class LiveTickerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Keys into the arguments Bundle, which holds both the creation inputs and the mutable scroll
	 * state (durations, screen width, progress) that later lifecycle calls read back.
	 */
	private static final String ARGS_INITIAL_X = "args.initial.x";

	private static final String ARGS_INITIAL_ANIMATION_DURATION = "args.initial.animation.duration";

	private static final String ARGS_ANIMATION_DURATION = "args.animation.duration";

	private static final String ARGS_TEXT_VALUE = "args.text.value";
	
	private static final String ARGS_TEXT_WIDTH = "args.text.length";

	/**
	 * Tag for current class.
	 */
	public static final String TAG = "LiveTickerFragment";

	/**
	 * Typeface used to measure the ticker text.
	 */
	private static final Typeface CONST_TEXT_TYPEFACE = null;

	/**
	 * Resume pass that starts partway across the screen; it is only started when a positive
	 * initial X is stored.
	 */
	private TranslateAnimation mMoveTextTextOutInitialAnimation;

	/**
	 * Full pass from one screen edge until the text is fully past the opposite edge.
	 */
	private TranslateAnimation mMoveTextTextOut;

	/**
	 * Zero-duration jump that puts the text back at the starting edge before the next full pass.
	 */
	private TranslateAnimation mMoveTextTextIn;

	private TextView tv;

	private ImageView exit;

	/**
	 * Set by the setter, but onActivityCreated replaces it with the host activity.
	 */
	private LiveTickerCloseCallback onLiveTickerCloseCallbackListener;

	public void setLiveTickerCloseCallbackListener(LiveTickerCloseCallback callback) {
		onLiveTickerCloseCallbackListener = callback;
	}

	/**
	 * Notified when the user closes the live ticker.
	 */
	public interface LiveTickerCloseCallback {
		public void onLiveTickerClosed();
	}

	/**
	 * Creates a ticker fragment for the given text.
	 * 
	 * @param text ticker message
	 * @param context context used to measure the text
	 * @param initialX position the scrolling resumes from
	 */
	public static LiveTickerFragment newInstance(String text, Context context, float initialX) {
		L.d(LiveTickerFragment.class.getSimpleName(), "newInstance");
		LiveTickerFragment fragment = new LiveTickerFragment();

		// A retained instance keeps its arguments and fields across activity recreation, so the
		// stored progress survives a restart of the activity.
		fragment.setRetainInstance(true);
		Bundle args = new Bundle();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// The text size must match what the ticker renders, because the measured width sizes the
		// views and sets the travel distance.
		if (FE.isTablet()) {
			paint.setTextSize(context.getResources().getDimension(R.dimen.text_size_extra_big));
		} else {
			paint.setTextSize(context.getResources().getDimension(R.dimen.text_size_medium));
		}

		// Paint.setTypeface with null clears any typeface, so the text is measured with the
		// default one.
		paint.setTypeface(CONST_TEXT_TYPEFACE);

		args.putString(ARGS_TEXT_VALUE, text);
		// The measured width is treated as a dip value, scaled by display density and truncated to
		// an int before being stored as a float; 200 measured at density 2.0 stores 400.
		args.putFloat(ARGS_TEXT_WIDTH, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paint.measureText(text), context.getResources()
				.getDisplayMetrics()));
		args.putFloat(ARGS_INITIAL_X, initialX);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment; every progress update runs
	 * there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Wall-clock start of the running resume pass; 0 means it is not running, and the runnable
	 * picks its branch from this and outAnimationStartTime.
	 */
	private long initialOutAnimationStartTime = 0;

	/**
	 * Offset the resume pass started from, in pixels already travelled.
	 */
	private float initialOutAnimationStartX = 0;

	private long outAnimationStartTime = 0;

	/**
	 * Periodically stores the current scroll progress so it can be resumed after a restart.
	 */
	private Runnable initialXUpdateRunnable = new Runnable() {

		@Override
		public void run() {
			// The resume pass is checked first, so its formula is used whenever its start time is
			// set.
			if (initialOutAnimationStartTime != 0) {
				long elapsedTime = Calendar.getInstance().getTimeInMillis() - initialOutAnimationStartTime;
				long animationDuration = getArguments().getLong(ARGS_INITIAL_ANIMATION_DURATION);
				// Distance the resume pass covers: from its starting offset until the text,
				// including its own width, is off screen.
				float initialX = getArguments().getFloat(ARGS_SCREEN_WIDTH) - initialOutAnimationStartX + getTextWidth();

				// The distance left to travel is scaled by the elapsed fraction of the resume
				// animation and added to the offset the pass resumed from. For example, 500 px
				// remaining, 1000 ms elapsed and a 5000 ms duration add 100.
				initialX = initialOutAnimationStartX + (elapsedTime * initialX) / animationDuration;

				getArguments().putFloat(ARGS_INITIAL_X, initialX);
				L.d(TAG, "Initial x is: " + getArguments().getFloat(ARGS_INITIAL_X));
				scrollView.invalidate();
			} else if (outAnimationStartTime != 0) {
				long elapsedTime = Calendar.getInstance().getTimeInMillis() - outAnimationStartTime;
				long animationDuration = getArguments().getLong(ARGS_ANIMATION_DURATION);
				// A full pass covers the screen width plus the text width; a 1000 px screen, 400
				// px text, 7000 ms duration and 3500 ms elapsed store a progress of 700.
				float initialX = getArguments().getFloat(ARGS_SCREEN_WIDTH) + getTextWidth();
				initialX = (elapsedTime * initialX) / animationDuration;
				getArguments().putFloat(ARGS_INITIAL_X, initialX);
				scrollView.invalidate();
				L.d(TAG, "Initial x is: " + getArguments().getFloat(ARGS_INITIAL_X));
			} else {
				// No pass is running, so progress is reset to the start edge.
				getArguments().putFloat(ARGS_INITIAL_X, 0);
			}

			// Reposts itself every 100 ms until onDestroyView sets the stop flag.
			if (!shouldStopPostingRunnable) {
				mHandler.postDelayed(initialXUpdateRunnable, 100);
			}
		}
	};

	private boolean shouldStopPostingRunnable = false;

	private float getTextWidth() {
		return getArguments().getFloat(ARGS_TEXT_WIDTH);
	}

	private String getTextValue() {
		return getArguments().getString(ARGS_TEXT_VALUE);
	}

	/**
	 * Returns the empty string before onCreateView has created the TextView.
	 */
	public String getText() {
		if (tv != null) {
			return tv.getText().toString();
		} else {
			return "";
		}
	}

	/**
	 * Latest progress stored by the runnable or reset by the listeners, in the same pixel units
	 * newInstance takes as initialX.
	 */
	public float getInitialX() {
		return getArguments().getFloat(ARGS_INITIAL_X);
	}

	/**
	 * Inflates the XML layout.
	 * 
	 * @return The built and ready to use view.
	 */
	@TargetApi(17)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout.
		View v = inflater.inflate(R.layout.livetickerfragment, container, false);

		L.d(LiveTickerFragment.class.getSimpleName(), "onCreateView");
		FrameLayout ll = (FrameLayout) v.findViewById(R.id.live_ticker_frame_container);
		// Built in code and sized to the stored text width so the message stays on one line and
		// moves as a single piece.
		tv = new TextView(getActivity());
		tv.setText(getTextValue());
		tv.setSingleLine(true);

		tv.setTextSize(getActivity().getResources().getDimension(R.dimen.text_size_liveticker));
		tv.setTextColor(getResources().getColor(R.color.live_ticker_text));
		tv.setDrawingCacheEnabled(false);
		tv.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getTextWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(params);

		scrollView = new ScrollView(getActivity());
		scrollView.setDrawingCacheEnabled(true);
		scrollView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// These params, with the text width, are the ones applied when the text view is added to
		// the scroll view.
		FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams((int) getTextWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		childLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		scrollView.addView(tv, childLayoutParams);

		LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		parentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		ll.addView(scrollView, parentLayoutParams);

		exit = (ImageView) v.findViewById(R.id.live_ticker_fragment_exit);
		exit.setBackgroundColor(getResources().getColor(R.color.live_ticker_background));
		ThemeManager.setImageViewDrawable(getResources(), exit, "close", R.drawable.theme_close);
		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onLiveTickerCloseCallbackListener != null) {
					onLiveTickerCloseCallbackListener.onLiveTickerClosed();
				}
			}
		});

		// Cleared because onDestroyView sets it; without this, a view rebuilt after destruction
		// would run the progress runnable only once.
		shouldStopPostingRunnable = false;

		// Invisible overlay that catches clicks on the ticker
		View transparent = new View(getActivity());
		transparent.setAlpha(0);
		transparent.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		transparent.setOnClickListener(this);

		LinearLayout.LayoutParams transparentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Added after the scroll view, so it is drawn on top within the FrameLayout and receives
		// the taps handled by onClick.
		ll.addView(transparent, transparentParams);

		return v;
	}

	@Override
	public void onResume() {
		L.d(LiveTickerFragment.class.getSimpleName(), "onResume");

		// Rebuilds and restarts the animations on every resume, starting from the stored progress.
		initViewParameters();

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		L.d(LiveTickerFragment.class.getSimpleName(), "onDestroyView");
		// The flag stops the runnable from reposting and removeCallbacks drops the queued run;
		// onCreateView clears the flag again.
		shouldStopPostingRunnable = true;
		mHandler.removeCallbacks(initialXUpdateRunnable);
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d(LiveTickerFragment.class.getSimpleName(), "onActivityCreated");
		// The host activity must implement LiveTickerCloseCallback or this cast throws
		// ClassCastException; it replaces any listener set through the setter.
		onLiveTickerCloseCallbackListener = (LiveTickerCloseCallback) getActivity();
	}

	/**
	 * Last screen width in pixels, compared on each initViewParameters call to detect a width
	 * change.
	 */
	private static final String ARGS_SCREEN_WIDTH = "args.screen.width";

	/**
	 * Scroll view containing the text in live ticker
	 */
	private ScrollView scrollView;

	/**
	 * Computes the animation durations for the current screen width and starts the scrolling.
	 */
	private void initViewParameters() {

		// Stops the old runnable and clears the start times first, so a restart never computes
		// progress from a previous pass's timestamps.
		mHandler.removeCallbacks(initialXUpdateRunnable);
		initialOutAnimationStartTime = 0;
		outAnimationStartTime = 0;

		L.d(LiveTickerFragment.class.getSimpleName(), "initViewParameters");
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);
		// A changed width makes the stored offset meaningless, so progress restarts from 0; on the
		// first call no width is stored and the offset from newInstance is kept.
		if (getArguments().containsKey(ARGS_SCREEN_WIDTH)) {
			if (getArguments().getFloat(ARGS_SCREEN_WIDTH) != size.x) {
				getArguments().putFloat(ARGS_INITIAL_X, 0);
			}
		}
		getArguments().putFloat(ARGS_SCREEN_WIDTH, size.x);

		// 5 ms per pixel of screen width plus 200 ms per character, using integer division; a 1080
		// px screen and a 20-character message give 5400 + 4000 = 9400 ms.
		long animationDuration = (long) ((getArguments().getFloat(ARGS_SCREEN_WIDTH) * 5) + ((getTextValue().length() * 2000) / 10));
		getArguments().putLong(ARGS_ANIMATION_DURATION, animationDuration);
		
		L.i(TAG, "Initial x is: " + getArguments().getFloat(ARGS_INITIAL_X));
		// A positive offset means a pass was interrupted; the resume pass is 5 ms shorter per
		// pixel already travelled, and RTL adds the text width back. Width 1000, offset 400 and 10
		// characters give 600 * 5 + 2000 = 5000 ms in LTR.
		if (getArguments().getFloat(ARGS_INITIAL_X) > 0) {
			long initialAnimationDuration = 0;
			if (FE.isRTL()) {
				initialAnimationDuration = (long) (((getArguments().getFloat(ARGS_SCREEN_WIDTH) - getArguments().getFloat(ARGS_INITIAL_X)+getTextWidth()) * 5) + ((getTextValue().length() * 2000) / 10));
			} else {
				initialAnimationDuration = (long) (((getArguments().getFloat(ARGS_SCREEN_WIDTH) - getArguments().getFloat(ARGS_INITIAL_X)) * 5) + ((getTextValue().length() * 2000) / 10));
			}
			getArguments().putLong(ARGS_INITIAL_ANIMATION_DURATION, initialAnimationDuration);
			initialOutAnimationStartX = getArguments().getFloat(ARGS_INITIAL_X);

		} else {
			getArguments().putLong(ARGS_INITIAL_ANIMATION_DURATION, 0);
		}

		// Must run before the listeners are attached, since it replaces all three animation
		// objects.
		initAnimations();
		mMoveTextTextOutInitialAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Cancels the full pass so only the resume pass moves the text while its start
				// time feeds the runnable.
				mMoveTextTextOut.cancel();
				initialOutAnimationStartTime = Calendar.getInstance().getTimeInMillis();
				L.d(TAG, "mMoveTextTextOutInitialAnimation.onAnimationStart[" + initialOutAnimationStartTime + "]");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				L.d(TAG, "mMoveTextTextOutInitialAnimation.onAnimationEnd");
				initialOutAnimationStartTime = 0;
				// The resume pass is done, so the stored offset and its duration are cleared
				// before the reset jump starts the normal loop.
				getArguments().putFloat(ARGS_INITIAL_X, 0);
				getArguments().putLong(ARGS_INITIAL_ANIMATION_DURATION, 0);
				tv.clearAnimation();
				tv.startAnimation(mMoveTextTextIn);
			}
		});

		mMoveTextTextOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mMoveTextTextOutInitialAnimation.cancel();
				outAnimationStartTime = Calendar.getInstance().getTimeInMillis();
				L.d(TAG, "mMoveTextTextOut.onAnimationStart[" + outAnimationStartTime + "]");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				L.d(TAG, "mMoveTextTextOut.onAnimationEnd");
				outAnimationStartTime = 0;
				getArguments().putFloat(ARGS_INITIAL_X, 0);
				// The loop: a full pass ends, the zero-length reset jumps back to the start edge,
				// and the reset's end starts the next full pass.
				tv.startAnimation(mMoveTextTextIn);
			}
		});

		mMoveTextTextIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Closes the loop by starting the next full pass right after the instant reset.
				tv.startAnimation(mMoveTextTextOut);
			}
		});

		// Resumes mid-screen when a positive offset remains, otherwise starts a full pass from the
		// edge.
		if (getArguments().getFloat(ARGS_INITIAL_X) > 0) {
			tv.startAnimation(mMoveTextTextOutInitialAnimation);
		} else {
			tv.startAnimation(mMoveTextTextOut);
		}

		// Posted right away so progress is sampled from the start of the new pass.
		mHandler.post(initialXUpdateRunnable);
	}

	/**
	 * Builds the resume, scroll-out and reset animations for the current reading direction.
	 */
	private void initAnimations() {
		// TranslateAnimation values are pixel offsets from the view's laid-out position. In RTL
		// the text moves left to right, from fully off the left edge to the screen width.
		if (FE.isRTL()) {
			// Starts at the travelled offset minus the text width; an offset of 400 with 300 px
			// text starts at 100.
			float from = getArguments().getFloat(ARGS_INITIAL_X) - getTextWidth();
			float to = getArguments().getFloat(ARGS_SCREEN_WIDTH);
			mMoveTextTextOutInitialAnimation = new TranslateAnimation(from, to, 0, 0);
			mMoveTextTextOutInitialAnimation.setDuration(getArguments().getLong(ARGS_INITIAL_ANIMATION_DURATION));
			mMoveTextTextOutInitialAnimation.setStartOffset(0);
			mMoveTextTextOutInitialAnimation.setInterpolator(new LinearInterpolator());
			mMoveTextTextOutInitialAnimation.setFillAfter(true);
			L.d(TAG, "mMoveTextTextOutInitialAnimation will animate from " + String.valueOf(from) + " to " + String.valueOf(to));

			from = -getTextWidth();
			to = getArguments().getFloat(ARGS_SCREEN_WIDTH);
			mMoveTextTextOut = new TranslateAnimation(from, to, 0, 0);
			mMoveTextTextOut.setDuration(getArguments().getLong(ARGS_ANIMATION_DURATION));
			mMoveTextTextOut.setStartOffset(0);
			mMoveTextTextOut.setInterpolator(new LinearInterpolator());
			mMoveTextTextOut.setFillAfter(true);
			L.d(TAG, "mMoveTextTextOut will animate from " + String.valueOf(from) + " to " + String.valueOf(to));

			from = getArguments().getFloat(ARGS_SCREEN_WIDTH);
			to = -getTextWidth();
			mMoveTextTextIn = new TranslateAnimation(from, to, 0, 0);
			// Zero duration with fillAfter makes this an instant jump that leaves the text at the
			// start point of the next full pass.
			mMoveTextTextIn.setDuration(0);
			mMoveTextTextIn.setStartOffset(0);
			mMoveTextTextIn.setInterpolator(new LinearInterpolator());
			mMoveTextTextIn.setFillAfter(true);
			L.d(TAG, "mMoveTextTextIn will animate from " + String.valueOf(from) + " to " + String.valueOf(to));
		} else {
			// LTR text moves right to left; the resume pass starts at width minus travelled
			// offset, so 1000 and 400 give 600, and it ends with the text fully off the left edge.
			float from = getArguments().getFloat(ARGS_SCREEN_WIDTH) - getArguments().getFloat(ARGS_INITIAL_X);
			float to = -getTextWidth();
			mMoveTextTextOutInitialAnimation = new TranslateAnimation(from, to, 0, 0);
			mMoveTextTextOutInitialAnimation.setDuration(getArguments().getLong(ARGS_INITIAL_ANIMATION_DURATION));
			mMoveTextTextOutInitialAnimation.setStartOffset(0);
			mMoveTextTextOutInitialAnimation.setInterpolator(new LinearInterpolator());
			mMoveTextTextOutInitialAnimation.setFillAfter(true);
			L.d(TAG, "mMoveTextTextOutInitialAnimation will animate from " + String.valueOf(from) + " to " + String.valueOf(to));

			from = getArguments().getFloat(ARGS_SCREEN_WIDTH);
			to = -getTextWidth();
			mMoveTextTextOut = new TranslateAnimation(from, to, 0, 0);
			mMoveTextTextOut.setDuration(getArguments().getLong(ARGS_ANIMATION_DURATION));
			mMoveTextTextOut.setStartOffset(0);
			mMoveTextTextOut.setInterpolator(new LinearInterpolator());
			mMoveTextTextOut.setFillAfter(true);
			L.d(TAG, "mMoveTextTextOut will animate from " + String.valueOf(from) + " to " + String.valueOf(to));

			from = -getTextWidth();
			to = getArguments().getFloat(ARGS_SCREEN_WIDTH);
			mMoveTextTextIn = new TranslateAnimation(from, to, 0, 0);
			mMoveTextTextIn.setDuration(0);
			mMoveTextTextIn.setStartOffset(0);
			mMoveTextTextIn.setInterpolator(new LinearInterpolator());
			mMoveTextTextIn.setFillAfter(true);
			L.d(TAG, "mMoveTextTextIn will animate from " + String.valueOf(from) + " to " + String.valueOf(to));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		L.d(LiveTickerFragment.class.getSimpleName(), "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		// Recomputes durations and restarts the animations for the new screen width; a changed
		// width also resets progress.
		initViewParameters();
	}

	/**
	 * Opens the item linked to the ticker message, if any.
	 */
	@Override
	public void onClick(View v) {
		// Acts only with an AbstractBase host and a non-empty link in FE.
		if (getActivity() instanceof AbstractBase) {
			if (FE.LiveTickerLink != null && FE.LiveTickerLink.length() > 0) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("de.briredex.ife.keys.extra.navigation.id", FE.LiveTickerLink);
				intent.setClass(getActivity(), ChangeIfeItemLoadingActivity.class);
				// The ticker state in FE is cleared before the activity starts, so the link is
				// followed only once.
				FE.LiveTickerInProgress = false;
				FE.LiveTickerLink = null;
				FE.LiveTickerMessage = null;
				getActivity().startActivity(intent);
			}
		}
	}
}

/*
 * Adds touch handling to ExtendedImageViewBase, which holds the scale and translation and keeps
 * the image within its edges. Each event goes first to a ScaleGestureDetector; only while no pinch
 * is in progress is it also given to a GestureDetector, so a pinch never pans as well. Pinch steps
 * call scaleTo around the fingers' midpoint, and the zoom listener is told once, at the end of the
 * pinch. One-finger scrolls call panBy.
 */
package de.briredex.ife.bc.library.extendedimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Page view with pinch zoom: two fingers zoom around the point between them, one finger moves a
 * zoomed page. Besides zoomTo it zooms to the page's width and back to the whole page.
 */
public class ExtendedImageView extends ExtendedImageViewBase {

	/** Duration of zoomToWidth, in ms; the same as the page view's other zoom buttons use. */
	private static final int ZOOM_TO_WIDTH_DURATION = 100;

	private ScaleGestureDetector mScaleDetector;

	private GestureDetector mGestureDetector;

	public ExtendedImageView(Context context) {
		super(context);
		init(context);
	}

	public ExtendedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// A running zoomTo animation is cancelled; otherwise its next frame would
				// overwrite the scale the pinch sets.
				stopZoomAnimation();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Steps compound: scale 2 with a step factor of 1.1 gives 2.2, held by clampScale
				// between 1 and getMaxZoom(). The focus has the padding taken off because scaleTo
				// works in content coordinates.
				scaleTo(clampScale(getScale() * detector.getScaleFactor()),
						detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				notifyZoomChanged();
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes GestureDetector go on to report scrolls for this
				// gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (e2.getPointerCount() > 1) {
					return false;
				}
				// The distances are the previous position minus the new one, so negating them
				// moves the image along with the finger.
				panBy(-distanceX, -distanceY);
				return true;
			}
		});
	}

	/**
	 * Zooms until the page's width fills the view.
	 */
	public void zoomToWidth() {
		zoomTo(getFixToWidthScale(), ZOOM_TO_WIDTH_DURATION);
	}

	/**
	 * Zooms back to the whole page in view, scale 1.
	 */
	public void zoomToScreen(int durationMs) {
		zoomTo(MIN_ZOOM, durationMs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// The view always consumes the event, so it keeps receiving the rest of the gesture.
		return true;
	}
}

/*
 * Keeps the zoom as mScale and mTranslateX/Y on top of a fit matrix built from the drawable and
 * the content size. Every change takes the same path: set the scale or translation, let center()
 * keep the image within the edges, then let applyMatrix() compose fit, scale and translation into
 * the ImageView's matrix. updateBaseMatrix must run whenever the drawable or the size changes,
 * which setImageBitmap, clear and onLayout do. zoomTo animates by posting repeated scaleTo calls
 * to the animation frames; a new image, clear or another zoomTo stops the running animation first.
 */
package de.briredex.ife.bc.library.extendedimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with a zoom level. Scale 1 shows the whole image fitted into the view and centred; a
 * larger scale enlarges it around the view's centre (or a given focus point), up to getMaxZoom().
 * An image that is smaller than the view in one direction stays centred in it, a larger one can be
 * moved but never leaves a gap at an edge.
 */
public class ExtendedImageViewBase extends ImageView {

	/**
	 * Told when the zoom level has changed, at the end of a zoomTo or of a zoom gesture.
	 */
	public interface OnImageZoomChangedListener {
		void onImageZoomChanged();
	}

	/** Smallest scale: the whole image in view. */
	protected static final float MIN_ZOOM = 1.0f;

	/** Largest scale, unless fitting the image's width needs more. */
	protected static final float MAX_ZOOM = 4.0f;

	/** Fits the image into the view, centred; the zoom is applied on top of it. */
	private final Matrix mBaseMatrix = new Matrix();

	/**
	 * Rebuilt on every applyMatrix and handed to the ImageView through setImageMatrix.
	 */
	private final Matrix mDisplayMatrix = new Matrix();

	/** The image's rectangle at scale 1, in the view's content coordinates. */
	private final RectF mFitRect = new RectF();

	private float mScale = MIN_ZOOM;

	/**
	 * Offset added after scaling, in content pixels: a point of the fitted image lands at point *
	 * mScale + translation.
	 */
	private float mTranslateX = 0;

	private float mTranslateY = 0;

	private OnImageZoomChangedListener mOnImageZoomChangedListener;

	/**
	 * Non-null only while a zoomTo animation is posted; stopZoomAnimation uses it to remove the
	 * callback.
	 */
	private Runnable mZoomAnimation;

	public ExtendedImageViewBase(Context context) {
		super(context);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
	}

	public ExtendedImageViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ExtendedImageViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnImageZoomChangedListener(OnImageZoomChangedListener listener) {
		mOnImageZoomChangedListener = listener;
	}

	/**
	 * Shows the bitmap fitted into the view, at scale 1.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Stopped first, so that a pending animation frame cannot rescale the new image with the
		// old target.
		stopZoomAnimation();
		super.setImageBitmap(bm);
		mScale = MIN_ZOOM;
		mTranslateX = 0;
		mTranslateY = 0;
		// Must run before center(), which reads the mFitRect this rebuilds.
		updateBaseMatrix();
		center();
		applyMatrix();
	}

	/**
	 * Removes the image, so its bitmap is no longer drawn and may be recycled, and returns to
	 * scale 1.
	 */
	public void clear() {
		stopZoomAnimation();
		setImageDrawable(null);
		mScale = MIN_ZOOM;
		mTranslateX = 0;
		mTranslateY = 0;
		updateBaseMatrix();
		applyMatrix();
	}

	/**
	 * The zoom level, 1 when the whole image is fitted into the view.
	 */
	public float getScale() {
		return mScale;
	}

	/**
	 * The scale at which the image's width fills the view's width: 1 for an image that already
	 * does so when fitted, more for one that is fitted by its height.
	 */
	public float getFixToWidthScale() {
		Drawable d = getDrawable();
		int vw = getContentWidth();
		int vh = getContentHeight();
		// With no drawable or no size there is nothing to fit, so reaching the width needs no
		// zoom.
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return MIN_ZOOM;
		}
		float widthFit = (float) vw / d.getIntrinsicWidth();
		float heightFit = (float) vh / d.getIntrinsicHeight();
		// A smaller width factor means the fit is already limited by the width, so the width
		// already fills the view.
		if (widthFit <= heightFit) {
			return MIN_ZOOM;
		}
		// Equals widthFit / heightFit. Worked: view 1000x800 and image 500x1000 give widthFit 2
		// and heightFit 0.8, so 1000 * 1000 / (800 * 500) = 2.5.
		return ((float) vw * d.getIntrinsicHeight()) / ((float) vh * d.getIntrinsicWidth());
	}

	public float getMaxZoom() {
		// Lets a very tall page pass MAX_ZOOM, so that zoomToWidth is never cut short by
		// clampScale.
		return Math.max(MAX_ZOOM, getFixToWidthScale());
	}

	/**
	 * Zooms to scale, held between 1 and getMaxZoom(), around the view's centre, animated over
	 * durationMs.
	 */
	public void zoomTo(float scale, int durationMs) {
		final float target = clampScale(scale);
		// The focus is fixed at the content centre when the zoom starts and stays there for every
		// frame.
		final float focusX = getContentWidth() / 2f;
		final float focusY = getContentHeight() / 2f;

		stopZoomAnimation();
		// Without a duration, or with no fitted image, the zoom is set at once and the listener is
		// told right away.
		if (durationMs <= 0 || mFitRect.isEmpty()) {
			scaleTo(target, focusX, focusY);
			notifyZoomChanged();
			return;
		}

		// Each frame interpolates linearly from this starting scale, not from the scale the
		// previous frame set.
		final float startScale = mScale;
		final long startTime = SystemClock.uptimeMillis();
		final float duration = durationMs;
		mZoomAnimation = new Runnable() {
			@Override
			public void run() {
				// Worked: with a duration of 100 ms, a frame at 40 ms gives progress 0.4 and the
				// scale start + 0.4 * (target - start).
				float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / duration);
				if (progress < 1f) {
					scaleTo(startScale + (target - startScale) * progress, focusX, focusY);
					// Reposts itself for the next frame until progress reaches 1.
					postOnAnimation(this);
				} else {
					mZoomAnimation = null;
					// Ends on exactly the target, so callers may compare getScale() with it.
					scaleTo(target, focusX, focusY);
					notifyZoomChanged();
				}
			}
		};
		postOnAnimation(mZoomAnimation);
	}

	protected float clampScale(float scale) {
		// Holds the scale between MIN_ZOOM and getMaxZoom(); a value above the maximum becomes the
		// maximum.
		return Math.max(MIN_ZOOM, Math.min(scale, getMaxZoom()));
	}

	protected void stopZoomAnimation() {
		if (mZoomAnimation != null) {
			removeCallbacks(mZoomAnimation);
			mZoomAnimation = null;
		}
	}

	protected void notifyZoomChanged() {
		if (mOnImageZoomChangedListener != null) {
			mOnImageZoomChangedListener.onImageZoomChanged();
		}
	}

	/**
	 * Sets the scale, keeping the image point under (focusX, focusY), in content coordinates, in
	 * place as far as the edges allow.
	 */
	protected void scaleTo(float scale, float focusX, float focusY) {
		// Keeps the image point under the focus in place. Worked: scale 1, translation 0 and focus
		// 100 zoomed to 2 give 100 - 2 * 100 / 1 = -100, and point 100 maps to 200 - 100 = 100
		// again.
		mTranslateX = focusX - scale * (focusX - mTranslateX) / mScale;
		mTranslateY = focusY - scale * (focusY - mTranslateY) / mScale;
		// Assigned only after the translations, which need the old scale.
		mScale = scale;
		// center() may then shift the translation, so near an edge the focus point moves after
		// all.
		center();
		applyMatrix();
	}

	/**
	 * Moves the image by (dx, dy) pixels, as far as the edges allow.
	 */
	protected void panBy(float dx, float dy) {
		mTranslateX += dx;
		mTranslateY += dy;
		center();
		applyMatrix();
	}

	protected int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	protected int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// The fit depends on the view's size; a zoom set before the first layout is kept.
			updateBaseMatrix();
			// Clamped again because getMaxZoom() depends on the new content size.
			mScale = clampScale(mScale);
			center();
			applyMatrix();
		}
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		// An empty fit rectangle marks that there is nothing to show; zoomTo checks for it.
		mFitRect.setEmpty();

		Drawable d = getDrawable();
		int vw = getContentWidth();
		int vh = getContentHeight();
		if (d == null || vw <= 0 || vh <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) {
			return;
		}

		// Worked: view 1000x800 and image 500x1000 give min(2, 0.8) = 0.8, so the image is drawn
		// 400x800 and offset by (1000 - 400) / 2 = 300 horizontally and 0 vertically.
		float fit = Math.min((float) vw / dw, (float) vh / dh);
		mBaseMatrix.setScale(fit, fit);
		mBaseMatrix.postTranslate((vw - dw * fit) / 2f, (vh - dh * fit) / 2f);
		mFitRect.set(0, 0, dw, dh);
		// In the example above this gives the rectangle (300, 0, 700, 800).
		mBaseMatrix.mapRect(mFitRect);
	}

	/**
	 * Centres the image in each direction in which it is smaller than the view; in the others,
	 * closes any gap at an edge.
	 */
	private void center() {
		mTranslateX = centeredTranslation(mFitRect.left, mFitRect.width(), getContentWidth(), mTranslateX);
		mTranslateY = centeredTranslation(mFitRect.top, mFitRect.height(), getContentHeight(), mTranslateY);
	}

	private float centeredTranslation(float fitStart, float fitSize, int viewSize, float translation) {
		// Position of the image's leading edge and its size on screen, after scale and
		// translation.
		float start = fitStart * mScale + translation;
		float size = fitSize * mScale;
		if (size <= viewSize) {
			// Centring worked: fit start 300 and width 400 at scale 2 give size 800 in a 1000
			// view, so the result is 100 - 600 = -500 and the image spans 100 to 900.
			return (viewSize - size) / 2f - fitStart * mScale;
		}
		if (start > 0) {
			// A gap at the leading edge: the image is moved back so that it starts at 0.
			return translation - start;
		}
		if (start + size < viewSize) {
			// A gap at the trailing edge: the image is moved on so that its end meets the view's
			// end.
			return translation + viewSize - (start + size);
		}
		return translation;
	}

	private void applyMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// The zoom is applied after the fit and before the translation, matching the point *
		// mScale + translation rule.
		mDisplayMatrix.postScale(mScale, mScale);
		mDisplayMatrix.postTranslate(mTranslateX, mTranslateY);
		setImageMatrix(mDisplayMatrix);
	}
}

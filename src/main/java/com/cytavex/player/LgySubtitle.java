/*
 * Holds one subtitle cue, either a bitmap or a text, with a start time, a duration and placement
 * and style values copied from the static defaults at construction. show builds a view for the
 * cue, wraps it in a transparent FrameLayout whose margins place it inside the container as
 * fractions of the container's current size, and adds that wrapper to the container; hide removes
 * the wrapper again. The container should already be laid out when show runs, because a width or
 * height of zero gives zero margins and a zero font size.
 */
package com.cytavex.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavex.hss.HSSLog;

public class LgySubtitle {
	
	/**
	 * Subtitle coordinates start at the top/left corner of the video surface.
	 * Margins and extents are expressed as a fraction of the container size (between 0 and 1).
	 */

	private int mId;
	private double mStart;
	/**
	 * Only stored and returned here; show and hide never read it.
	 */
	private long mDuration;

	private String mText;
	private Bitmap mBitmap;
	/**
	 * After show this holds the wrapper FrameLayout, not the inner ImageView or TextView, so hide
	 * removes the whole positioned box.
	 */
	private View mView;
	private FrameLayout mContainer;
	
	/*
	 * Style attributes
	 */

	public static double sMinTextSize = 0.01d;
	public static double sDefaultLeftMargin = 0.1d;
	/**
	 * With the default extents the box spans 0.1 to 0.9 of the width and 0.8 to 1.0 of the height,
	 * the bottom fifth of the surface.
	 */
	public static double sDefaultTopMargin = 0.80d;
	public static int sDefaultVerticalAlignment = Gravity.BOTTOM;
	public static int sDefaultHorizontalAlignment = Gravity.CENTER;
	public static double sDefaultVerticalExtent = 0.2d;
	public static double sDefaultHorizontalExtent = 0.8d;
	public static int sDefaultColor = Color.WHITE;
	public static int sDefaultBackgroundColor = Color.TRANSPARENT;
	/**
	 * A value of 5 or less is read by show as a factor of the container height, so 1 gives 720 /
	 * 15 * 0.8 = 38 px on a 720 px high container.
	 */
	public static float sDefaultTextSize = 1f;
	public static int sDefaultTextGravity = Gravity.CENTER;
	
	private double mLeftMargin;
	private double mTopMargin;
	private int mVerticalAlignment;
	private int mHorizontalAlignment;
	private double mVerticalExtent;
	private double mHorizontalExtent;
	private int mColor;
	private int mBackgroundColor;
	private float mTextSize;
	private int mTextAlignment;
	
	
	/**
	 * The static defaults are read once here, so changing them later affects only subtitles
	 * created afterwards.
	 */
	public LgySubtitle(int id, double start) {
		this.mId = id;
		this.mStart = start;
		
		// Setup default attributes
		this.mLeftMargin = sDefaultLeftMargin;
		this.mTopMargin = sDefaultTopMargin;
		this.mVerticalAlignment = sDefaultVerticalAlignment;
		this.mHorizontalAlignment = sDefaultHorizontalAlignment;
		this.mVerticalExtent = sDefaultVerticalExtent;
		this.mHorizontalExtent = sDefaultHorizontalExtent;
		this.mColor = sDefaultColor;
		this.mBackgroundColor = sDefaultBackgroundColor;
		this.mTextSize = sDefaultTextSize;
		this.mTextAlignment = sDefaultTextGravity;
		
	}
	
	public LgySubtitle(int id, String text, double start) {
		this(id, start);
		this.mText = text;
	}
	
	public View getView() {
		return this.mView;
	}
	
	/**
	 * @hide
	 */
	public void setBitmap(Bitmap bmp) {
		this.mBitmap = bmp;
	}
	
	/**
	 * @hide
	 */	
	public Bitmap getBitmap(Bitmap bmp) {
		return mBitmap;
	}
	
	/**
	 * @hide
	 */		
	public double getStartTime() {
		return mStart;
	}
	
	/**
	 * @hide
	 */		
	public long getDuration() {
		return mDuration;
	}
	
	/**
	 * @hide
	 */		
	public void setDuration(long duration) {
		this.mDuration = duration;		
	}
	
	public int getId() {
		return mId;
	}
	
	/**
	 * For text subtitle, get subtitle text
	 * will return null if no text was set
	 */
	public String getText() {
		return this.mText;
	}
	
	/**
	 * @param text
	 */
	public void setText(String text) {
		this.mText = text;
	}
	
	public double getLeftMargin() {
		return mLeftMargin;
	}
	
	public void setLeftMargin(double leftMargin) {
		this.mLeftMargin = leftMargin;
	}
	
	public double getTopMargin() {
		return mTopMargin;
	}
	
	public void setTopMargin(double topMargin) {
		this.mTopMargin = topMargin;
	}
	
	public int getVerticalAlignment() {
		return mVerticalAlignment;
	}
	
	public void setVerticalAlignment(int verticalAlignment) {
		this.mVerticalAlignment = verticalAlignment;
	}
	
	public int getHorizontalAlignment() {
		return mHorizontalAlignment;
	}
	
	public void setHorizontalAlignment(int horizontalAlignment) {
		this.mHorizontalAlignment = horizontalAlignment;
	}		
	
	public double getVerticalExtent() {
		return mVerticalExtent;
	}
	
	public void setVerticalExtent(double verticalExtent) {
		this.mVerticalExtent = verticalExtent;
	}		
	
	public double getHorizontalExtent() {
		return mHorizontalExtent;
	}
	
	public void setHorizontalExtent(double horizontalExtent) {
		this.mHorizontalExtent = horizontalExtent;
	}

	/**
	 * @hide
	 */	
	public void setColor(int color) {
		this.mColor = color;
	}
	
	/**
	 * @hide
	 */	
	public int getColor() {
		return this.mColor;
	}	
	
	/**
	 * @hide
	 */
	public void setTextSize(float textSize) {
		this.mTextSize = textSize;
	}
	
	/**
	 * @hide
	 */
	public float getTextSize() {
		return mTextSize;
	}

	/**
	 * @hide
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}
	
	/**
	 * @hide
	 */
	public int getBackgroundColor() {
		return this.mBackgroundColor;
	}	
	
	/**
	 * @hide
	 */	
	public void setTextAlignment(int alignment) {
		this.mTextAlignment = alignment;
	}
	
	/**
	 * @hide
	 */		
	public int getTextAlignment() {
		return this.mTextAlignment;
	}
	
	
	public void show(FrameLayout container) {
		
		// A null container leaves every field untouched, so a later hide still acts on the
		// previous container and view.
		if(container == null)
			return;
		
		mContainer = container;
		int containerWidth = mContainer.getWidth();
		int containerHeight = mContainer.getHeight();

		// A bitmap takes precedence: when both a bitmap and a text are set, only the bitmap is
		// shown and the text and colour settings are not used.
		if(mBitmap != null) {
			ImageView imageView = new ImageView(container.getContext());
			imageView.setImageBitmap(mBitmap);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mView = imageView;
		}
		else if(mText != null){
			TextView textView = new TextView(container.getContext());
			
			// try span-based rendering first, fall back to plain text
			Spanned html = null;
			// Any exception from the HTML parse is dropped and html stays null, so the raw string
			// is shown instead.
			try {
				html = Html.fromHtml(mText);
			} catch (Exception e) {
				
			}
			
			if(html != null) {
				textView.setText(html);
				textView.setTextColor(mColor);
			}
			else {
				textView.setText(mText);
				textView.setTextColor(mColor);
			}
			
			HSSLog.d("LgySubtitle", "subtitle text: "+mText);
			
			textView.setBackgroundColor(this.mBackgroundColor);
			// textview alignment means that text in aligned in the textview
			// not the textview in its parent.
			textView.setGravity(this.mTextAlignment);
			
			// For text cues the horizontal placement of the cue inside its box follows the text
			// alignment, replacing any value given to setHorizontalAlignment; the bitmap path
			// keeps that value.
			this.mHorizontalAlignment = this.mTextAlignment;
			
			textView.setPadding(4, 4, 4, 4);
			
			// A zero size is replaced by 0.5 and stored, so getTextSize returns 0.5 afterwards.
			if(mTextSize == 0) 
				mTextSize = 0.5f;
			
			textView.setLineSpacing(2.0f, 1f);
			
			// a size above 5 is taken as an absolute size,
			// otherwise as a scaling factor of the container height
			double fontScale;

			// Example: mTextSize 24 gives 24 px; mTextSize 1 on a 720 px high container gives 720
			// / 15 * 0.8 = 38.4, truncated to 38 px.
			if(mTextSize > 5) {
				// absolute value, used as is
				fontScale = mTextSize;
			}
			else {
				// font scaling
				fontScale = Math.max(0, ((double)(mTextSize * containerHeight)) / 15.0 * 0.8); 
			}
			// The floor is sMinTextSize of the container height, 0.01 * 720 = 7.2, truncated to 7
			// px, so a tiny factor still yields a visible size; a zero height gives 0.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max((int)fontScale, (int)Math.max(0, sMinTextSize*(double)containerHeight)));

			textView.setShadowLayer(1, 1, 1, Color.GRAY);
			
			mView = textView;
		}
		else {
			/* no text or bitmap, nothing to show here */				
			return;
		}

		FrameLayout.LayoutParams params;
		
		// MATCH_PARENT together with the four margins makes the wrapper fill exactly the area left
		// between them.
		params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) (mLeftMargin * containerWidth);
		params.topMargin = (int) (mTopMargin * containerHeight);
		// With the defaults on a 1280 x 720 container this gives left 128, top 576, right 1280 *
		// 0.1 = 128 and bottom 0; fractions summing above 1 give a negative margin.
		params.rightMargin = (int) (containerWidth * (1 - mLeftMargin - mHorizontalExtent));
		params.bottomMargin = (int) (containerHeight * (1 - mTopMargin - mVerticalExtent));
		
		FrameLayout layout = new FrameLayout(container.getContext());
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setLayoutParams(params);			
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);			
		
		// The cue wraps its content and sits in the box by the combined gravity, by default
		// horizontally centred and at the bottom.
		layoutParams.gravity = mHorizontalAlignment | mVerticalAlignment;			

		mView.setLayoutParams(layoutParams);			
		layout.addView(mView);
		
		// Replacing the reference lets hide remove the wrapper together with the cue view it
		// contains.
		mView = layout;
		
		mContainer.addView(mView);
		mContainer.requestLayout();
	}
	
	public void hide() {
		// Before any show this does nothing; the fields are not cleared, so calling show again
		// adds a new wrapper.
		if(mContainer != null && mView != null) {
			mContainer.removeView(mView);
		}		
	}
	
}

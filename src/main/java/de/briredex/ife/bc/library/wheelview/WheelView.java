/*
 * Draws its rows itself: every frame, drawItems asks the adapter for one view per row, measures
 * and lays it out at the wheel's width and one row height, and draws it in place; no child is ever
 * added. The position is held as mCurrentItem plus mScrollingOffset, and doScroll is the one place
 * that moves them, turning whole rows of offset into item changes. Drags call doScroll directly,
 * while flings, animated setCurrentItem and settling share one Scroller, driven by
 * mScrollRunnable, which feeds each frame's delta into doScroll and ends in justify or
 * finishScrolling.
 */
package de.briredex.ife.bc.library.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. The current item sits in the centre row with mVisibleItems rows in view;
 * the rows come from a WheelViewAdapter. Dragging and flinging scroll the wheel, which then settles
 * on the nearest item; a tap on a row reports that row to the clicking listeners.
 */
public class WheelView extends View {

	/** Rows shown when setVisibleItems is never called. */
	private static final int DEF_VISIBLE_ITEMS = 5;

	/** Duration of an animated setCurrentItem, in ms. */
	private static final int SCROLLING_DURATION = 400;

	/** Duration of the settling onto the nearest item, in ms. */
	private static final int JUSTIFY_DURATION = 200;

	/** Offsets of at most this many pixels are dropped instead of being animated away. */
	private static final int MIN_DELTA_FOR_SCROLLING = 1;

	/**
	 * Source of the item count and row views; while it is null the wheel draws no rows and ignores
	 * touch.
	 */
	private WheelViewAdapter mViewAdapter;

	/**
	 * Also sets how many rows drawItems draws on each side (mVisibleItems / 2 + 1) and the height
	 * onMeasure asks for.
	 */
	private int mVisibleItems = DEF_VISIBLE_ITEMS;

	/**
	 * Kept within the items by setCurrentItem, doScroll and onDataChanged.
	 */
	private int mCurrentItem = 0;

	private boolean mCyclic = false;

	/**
	 * Pixels the rows are moved from their resting place; positive moves them down, towards the
	 * previous items. Kept below one row height: a whole row changes the current item instead.
	 */
	private int mScrollingOffset = 0;

	/** Height of one row; 0 until it has been measured. */
	private int mItemHeight = 0;

	private Drawable mCenterDrawable;

	private GradientDrawable mTopShadow;

	private GradientDrawable mBottomShadow;

	/** True from the start of a drag or animation until the wheel rests on an item again. */
	private boolean mIsScrollingPerformed = false;

	/** True while the running animation ends on an item, so no further settling is needed. */
	private boolean mJustifying = false;

	/**
	 * Set once the finger has passed the touch slop, or at once when a touch catches a running
	 * animation; on lifting it decides between a fling or settling and a tap.
	 */
	private boolean mIsDragging = false;

	/**
	 * mDownY is only used for the slop test; mLastTouchY is the last Y handed to doScroll, so each
	 * move scrolls by the change since the previous one.
	 */
	private int mDownY;

	private int mLastTouchY;

	/**
	 * The Scroller's Y at the previous frame; every animation starts at 0, so this is reset to 0
	 * each time one starts.
	 */
	private int mLastScrollY;

	private final Scroller mScroller;

	/**
	 * Obtained at the first touch event and recycled by endTouch.
	 */
	private VelocityTracker mVelocityTracker;

	private final int mTouchSlop;

	private final int mMinFlingVelocity;

	private final int mMaxFlingVelocity;

	/** Parent handed to the adapter; the rows are drawn by this view and never added to it. */
	private final LinearLayout mItemsParent;

	/** Row views of the last drawing, handed back to the adapter as convertView. */
	private final List<View> mItemViews = new ArrayList<View>();

	/**
	 * Reuse list for the rows outside a non-cyclic wheel's items, which come from getEmptyItem
	 * rather than getItem.
	 */
	private final List<View> mEmptyViews = new ArrayList<View>();

	/**
	 * Every notification loops over a copy of its list, so a listener may add another listener
	 * while it is being told.
	 */
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	/**
	 * Both callbacks drop the cached row height and pull the current item back into the data.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	/**
	 * Moves the wheel along the running Scroller animation, frame by frame.
	 */
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				int delta = y - mLastScrollY;
				mLastScrollY = y;
				// A fling against an end of a non-cyclic wheel stops there.
				if (delta != 0 && !doScroll(delta) && !mJustifying) {
					mScroller.forceFinished(true);
				}
			}
			if (!mScroller.isFinished()) {
				postOnAnimation(this);
			} else if (mJustifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The interpolator eases out the startScroll animations used by setCurrentItem and
		// settling.
		mScroller = new Scroller(context, new DecelerateInterpolator());
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		mItemsParent = new LinearLayout(context);
		mItemsParent.setOrientation(LinearLayout.VERTICAL);
	}

	public WheelViewAdapter getViewAdapter() {
		return mViewAdapter;
	}

	/**
	 * Sets the adapter and follows its data changes. The item count is not read here, so the
	 * adapter may still lack its data until the wheel is measured.
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (mViewAdapter != null) {
			// Stops the old adapter's data changes from reaching this wheel.
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = viewAdapter;
		if (mViewAdapter != null) {
			mViewAdapter.registerDataSetObserver(mDataObserver);
		}
		// The cached rows belong to the old adapter and are dropped; the row height is measured
		// again.
		mItemViews.clear();
		mEmptyViews.clear();
		mItemHeight = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		// The value is not checked; getItemHeight's fallback divides only when it is above 0.
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	/**
	 * A cyclic wheel follows its last item with the first one again and scrolls without end.
	 */
	public void setCyclic(boolean isCyclic) {
		mCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index the current item. An index outside the items is wrapped on a cyclic wheel and
	 * ignored otherwise. Animated, the wheel scrolls there (the short way round on a cyclic wheel)
	 * and reports scrolling start and end to the scrolling listeners.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
			return;
		}

		int itemCount = mViewAdapter.getItemsCount();
		if (index < 0 || index >= itemCount) {
			if (mCyclic) {
				// Worked: -1 with 10 items becomes 9, 12 becomes 2.
				index = wrapIndex(index, itemCount);
			} else {
				return;
			}
		}

		// A wheel resting on the requested item needs nothing; one that is partly scrolled is
		// still brought to rest.
		if (index == mCurrentItem && mScrollingOffset == 0) {
			return;
		}

		int itemHeight = getItemHeight();
		if (animated && itemHeight > 0) {
			int itemsToScroll = index - mCurrentItem;
			if (mCyclic) {
				// Worked: 10 items, current 1, index 9: the direct way is 8 rows, the other way 2,
				// so itemsToScroll becomes -2 and the wheel moves back through 0 to 9.
				int otherWay = itemCount - Math.abs(itemsToScroll);
				if (otherWay < Math.abs(itemsToScroll)) {
					itemsToScroll = itemsToScroll < 0 ? otherWay : -otherWay;
				}
			}
			startScrolling();
			// Positive distances move rows towards earlier items, hence the minus sign;
			// subtracting the offset ends exactly on the row. Worked: 3 items ahead, height 50,
			// offset 10 give -150 - 10 = -160.
			startAnimation(-itemsToScroll * itemHeight - mScrollingOffset, SCROLLING_DURATION, true);
		} else {
			// Without animation the offset is dropped and the changing listeners are told at once;
			// the scrolling listeners hear nothing.
			mScrollingOffset = 0;
			changeCurrentItem(index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	/**
	 * Drawn behind the centre row, the row of the current item.
	 */
	public void setCenterDrawable(Drawable centerDrawable) {
		mCenterDrawable = centerDrawable;
		invalidate();
	}

	/**
	 * Drawn over the rows above the centre row.
	 */
	public void setTopShadow(GradientDrawable topShadow) {
		mTopShadow = topShadow;
		invalidate();
	}

	/**
	 * Drawn over the rows below the centre row.
	 */
	public void setBottomShadow(GradientDrawable bottomShadow) {
		mBottomShadow = bottomShadow;
		invalidate();
	}

	private void onDataChanged() {
		mItemHeight = 0;
		if (mViewAdapter != null) {
			int itemCount = mViewAdapter.getItemsCount();
			if (mCurrentItem >= itemCount) {
				// The data shrank below the current item: the wheel moves to the last item, or 0
				// when empty, without telling the changing listeners.
				mCurrentItem = Math.max(0, itemCount - 1);
				mScrollingOffset = 0;
			}
		}
		requestLayout();
		invalidate();
	}

	private static int wrapIndex(int index, int itemCount) {
		// Java's % keeps the sign, so adding itemCount and taking % again wraps negatives: (-1 %
		// 10 + 10) % 10 = 9.
		return ((index % itemCount) + itemCount) % itemCount;
	}

	private boolean isValidItemIndex(int index) {
		return mViewAdapter != null && mViewAdapter.getItemsCount() > 0
				&& (mCyclic || (index >= 0 && index < mViewAdapter.getItemsCount()));
	}

	private void changeCurrentItem(int index) {
		int old = mCurrentItem;
		// Listeners only hear of real changes.
		if (old == index) {
			return;
		}
		mCurrentItem = index;
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private void startScrolling() {
		// Reported once per scrolling run, however many drags and animations it spans, until
		// finishScrolling.
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		mJustifying = false;
		// The offset is dropped, so the wheel always comes to rest exactly on the current item.
		mScrollingOffset = 0;
		invalidate();
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	private void startAnimation(int distance, int duration, boolean endsOnItem) {
		// A running animation is replaced, and mLastScrollY restarts at 0 because the new scroll
		// starts at 0.
		removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		mLastScrollY = 0;
		mJustifying = endsOnItem;
		mScroller.startScroll(0, 0, 0, distance, duration);
		postOnAnimation(mScrollRunnable);
	}

	private void stopAnimation() {
		removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		mJustifying = false;
	}

	/**
	 * Moves the rows by delta pixels; every whole row passed makes the neighbouring item the
	 * current one. A non-cyclic wheel stops at its first and last item.
	 *
	 * @return false when an end of a non-cyclic wheel held the rows back
	 */
	private boolean doScroll(int delta) {
		int itemHeight = getItemHeight();
		if (mViewAdapter == null || itemHeight <= 0) {
			return false;
		}
		int itemCount = mViewAdapter.getItemsCount();
		if (itemCount == 0) {
			return false;
		}

		boolean moved = true;
		mScrollingOffset += delta;
		// Integer division keeps only whole rows: offset 130 at height 50 gives count 2, moving
		// the current item back by two.
		int count = mScrollingOffset / itemHeight;
		int pos = mCurrentItem - count;

		if (mCyclic) {
			pos = wrapIndex(pos, itemCount);
		} else if (pos < 0) {
			// Past the first item: count is cut to the rows that really remain before it.
			count = mCurrentItem;
			pos = 0;
		} else if (pos >= itemCount) {
			// Past the last item: count is negative here, for example current 8 of 10 items gives
			// 8 - 9 = -1.
			count = mCurrentItem - itemCount + 1;
			pos = itemCount - 1;
		}
		// Leaves the part of a row that was not turned into an item change: 130 - 2 * 50 = 30 in
		// the example above.
		mScrollingOffset -= count * itemHeight;

		if (!mCyclic) {
			// At the first item the rows cannot move further down, at the last further up; the
			// offset is dropped and false reports the stop.
			if ((pos == 0 && mScrollingOffset > 0) || (pos == itemCount - 1 && mScrollingOffset < 0)) {
				mScrollingOffset = 0;
				moved = false;
			}
		}

		// Listeners hear only the final item, even when one call passed several rows.
		changeCurrentItem(pos);
		invalidate();
		return moved;
	}

	/**
	 * Settles the wheel on the item nearest to the centre row.
	 */
	private void justify() {
		int itemHeight = getItemHeight();
		int delta = -mScrollingOffset;
		// More than half a row off, the wheel settles on the neighbour. Worked with height 50:
		// offset 30 gives delta 20, on to the earlier item; offset 20 gives -20, back to the
		// current one.
		if (itemHeight > 0 && Math.abs(mScrollingOffset) > itemHeight / 2) {
			delta = mScrollingOffset > 0 ? itemHeight - mScrollingOffset : -itemHeight - mScrollingOffset;
		}
		// A remainder of at most one pixel is dropped rather than animated.
		if (Math.abs(delta) > MIN_DELTA_FOR_SCROLLING) {
			startAnimation(delta, JUSTIFY_DURATION, true);
		} else {
			finishScrolling();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
			// Returning false lets a disabled or empty wheel's touches go elsewhere.
			return false;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		int y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch during an animation holds the wheel; lifting the finger then settles it.
				mIsDragging = mIsScrollingPerformed;
				// Stops any animation where it is, leaving the offset for the settling that
				// follows.
				stopAnimation();
				mDownY = y;
				mLastTouchY = y;
				ViewParent parent = getParent();
				if (parent != null) {
					// Keeps a surrounding scrolling parent from taking the vertical drag.
					parent.requestDisallowInterceptTouchEvent(true);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Small movements within the slop still count as a tap.
				if (!mIsDragging && Math.abs(y - mDownY) > mTouchSlop) {
					mIsDragging = true;
					startScrolling();
				}
				if (mIsDragging) {
					// A finger moving down moves the rows down, towards earlier items.
					doScroll(y - mLastTouchY);
					mLastTouchY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (mIsDragging) {
					// Velocity in pixels per second, capped at the platform's maximum fling
					// velocity.
					mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
					int velocity = (int) mVelocityTracker.getYVelocity();
					if (Math.abs(velocity) > mMinFlingVelocity) {
						fling(velocity);
					} else {
						justify();
					}
				} else {
					// A touch that never passed the slop is a tap on the row under it.
					onTap(y);
				}
				endTouch();
				break;

			case MotionEvent.ACTION_CANCEL:
				if (mIsDragging) {
					justify();
				}
				endTouch();
				break;

			default:
				break;
		}
		return true;
	}

	private void endTouch() {
		mIsDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void fling(int velocity) {
		removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		mLastScrollY = 0;
		mJustifying = false;
		// Effectively unbounded range: a non-cyclic wheel is stopped by doScroll at its ends
		// instead. mJustifying stays false, so the end of the fling leads to justify.
		mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
		postOnAnimation(mScrollRunnable);
	}

	/**
	 * Reports the item of the tapped row, counted from the centre row, to the clicking listeners.
	 * Rows outside the items of a non-cyclic wheel report nothing.
	 */
	private void onTap(int y) {
		int itemHeight = getItemHeight();
		if (itemHeight <= 0) {
			return;
		}
		// Worked: centre 100, row height 40, no offset, tap at 185: distance 85 and (85 + 20) / 40
		// = 2 rows below. Adding or taking off half a row rounds to the nearest row in both
		// directions.
		int distance = y - getCenterY() - mScrollingOffset;
		int items = (distance > 0 ? distance + itemHeight / 2 : distance - itemHeight / 2) / itemHeight;
		int index = mCurrentItem + items;
		if (isValidItemIndex(index)) {
			// Wraps for a cyclic wheel; a valid index of a non-cyclic wheel is left unchanged.
			index = wrapIndex(index, mViewAdapter.getItemsCount());
			for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(mClickingListeners)) {
				listener.onItemClicked(this, index);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Row text may wrap differently at another width.
		mItemHeight = 0;
	}

	/** Vertical middle of the centre row. */
	private int getCenterY() {
		// Middle of the content between the top and bottom padding.
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
	}

	private int getItemsWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	/**
	 * Gets the row for the item at index (or an empty row outside the items), reusing the view
	 * drawn in the same slot before.
	 */
	private View obtainItemView(int index, int slot) {
		// A slot is the row's place in drawing order, so each slot reuses the view it got in the
		// previous drawing.
		View convertView = slot < mItemViews.size() ? mItemViews.get(slot) : null;
		// The index is wrapped, so the rows beyond the ends of a cyclic wheel show real items.
		View view = withLayoutParams(mViewAdapter.getItem(wrapIndex(index, mViewAdapter.getItemsCount()), convertView, mItemsParent));
		if (slot < mItemViews.size()) {
			mItemViews.set(slot, view);
		} else {
			mItemViews.add(view);
		}
		return view;
	}

	private View obtainEmptyView(int slot) {
		View convertView = slot < mEmptyViews.size() ? mEmptyViews.get(slot) : null;
		View view = withLayoutParams(mViewAdapter.getEmptyItem(convertView, mItemsParent));
		if (slot < mEmptyViews.size()) {
			mEmptyViews.set(slot, view);
		} else {
			mEmptyViews.add(view);
		}
		return view;
	}

	/**
	 * Rows inflated without a parent have no layout params, which a laid-out TextView needs when
	 * its text is set again; they get those of a row of mItemsParent.
	 */
	private static View withLayoutParams(View view) {
		if (view != null && view.getLayoutParams() == null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return view;
	}

	/**
	 * Height of a row: the natural height of the current item's view at the wheel's width, or,
	 * before anything can be measured, an equal share of the wheel's height.
	 */
	private int getItemHeight() {
		if (mItemHeight > 0) {
			return mItemHeight;
		}
		if (mViewAdapter != null && mViewAdapter.getItemsCount() > 0) {
			// Min keeps a current item left past a shrunken list within the data. The exact width
			// lets wrapped text give its true height, and the unspecified height gives the natural
			// one; the result stays cached until the data, adapter or size changes.
			View view = obtainItemView(Math.min(mCurrentItem, mViewAdapter.getItemsCount() - 1), 0);
			if (view != null) {
				int width = getItemsWidth();
				int widthSpec = width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mItemHeight = view.getMeasuredHeight();
			}
		}
		if (mItemHeight > 0) {
			return mItemHeight;
		}
		// Worked fallback: 300 px of content and 5 rows give 60. It is not cached, so a later call
		// can still measure a real row.
		return mVisibleItems > 0 ? (getHeight() - getPaddingTop() - getPaddingBottom()) / mVisibleItems : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		View item = null;
		if (mViewAdapter != null && mViewAdapter.getItemsCount() > 0) {
			// The current item's row, in slot 0, is the only sample used for both sizes.
			item = obtainItemView(Math.min(mCurrentItem, mViewAdapter.getItemsCount() - 1), 0);
		}

		int width = widthSize;
		if (widthMode != MeasureSpec.EXACTLY) {
			width = getSuggestedMinimumWidth();
			if (item != null) {
				// Measured without limits to get the row's natural width.
				item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				width = Math.max(width, item.getMeasuredWidth() + getPaddingLeft() + getPaddingRight());
			}
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		int height = heightSize;
		if (heightMode != MeasureSpec.EXACTLY) {
			height = getSuggestedMinimumHeight();
			if (item != null) {
				// Measured again at the chosen width, so that wrapped text counts in the height.
				item.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				// Worked: a 40 px row, 5 items and padding 10 + 10 give 220.
				height = Math.max(height, item.getMeasuredHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom());
			}
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int center = getCenterY();
		int itemHeight = 0;

		if (mViewAdapter != null && mViewAdapter.getItemsCount() > 0) {
			itemHeight = getItemHeight();
			if (mCenterDrawable != null && itemHeight > 0) {
				// One row high around the centre, so it sits behind the current item's row.
				mCenterDrawable.setBounds(0, center - itemHeight / 2, width, center + itemHeight / 2);
				mCenterDrawable.draw(canvas);
			}
			drawItems(canvas, center, itemHeight);
		}

		// The shadows reach from each edge to the centre row: centre 110 and height 40 give 90 px
		// each.
		int shadowHeight = itemHeight > 0 ? center - itemHeight / 2 : 0;
		if (mTopShadow != null && shadowHeight > 0) {
			mTopShadow.setBounds(0, 0, width, shadowHeight);
			mTopShadow.draw(canvas);
		}
		if (mBottomShadow != null && shadowHeight > 0) {
			mBottomShadow.setBounds(0, getHeight() - shadowHeight, width, getHeight());
			mBottomShadow.draw(canvas);
		}
	}

	/**
	 * Draws the rows around the current item, one more on each side than fit, so rows moved in by
	 * the scrolling offset are drawn too.
	 */
	private void drawItems(Canvas canvas, int center, int itemHeight) {
		int width = getItemsWidth();
		if (itemHeight <= 0 || width <= 0) {
			return;
		}
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);

		canvas.save();
		// Clipped to the content, so the extra rows beyond the edges do not draw over the padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

		// Worked: 5 visible rows give half 3, so rows current - 3 to current + 3 are drawn, seven
		// in all.
		int half = mVisibleItems / 2 + 1;
		int itemSlot = 0;
		int emptySlot = 0;
		for (int i = mCurrentItem - half; i <= mCurrentItem + half; i++) {
			// Separate slot counters let item rows and empty rows each be reused among their own
			// kind.
			View view = isValidItemIndex(i) ? obtainItemView(i, itemSlot++) : obtainEmptyView(emptySlot++);
			if (view == null) {
				continue;
			}
			// Each row is measured and laid out at exactly one row's size before being drawn.
			view.measure(widthSpec, heightSpec);
			view.layout(0, 0, width, itemHeight);

			// Worked: centre 110, height 40, the row after the current one, offset 15: 110 - 20 +
			// 40 + 15 = 145.
			int top = center - itemHeight / 2 + (i - mCurrentItem) * itemHeight + mScrollingOffset;
			canvas.save();
			canvas.translate(getPaddingLeft(), top);
			view.draw(canvas);
			canvas.restore();
		}

		canvas.restore();
	}
}

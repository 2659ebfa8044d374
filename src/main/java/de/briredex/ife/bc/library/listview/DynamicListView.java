/*
 * A long press calls startDrag, which snapshots the row into mHoverCell. onTouchEvent then follows
 * the pointer that started the gesture: each move shifts the hover cell, swaps the row with a
 * neighbour it has passed, and starts the edge scroll; up, cancel or lifting that finger end the
 * drag. drawChild skips the row at mMobilePosition and dispatchDraw paints the hover cell over the
 * rows. The list keeps no copy of the data: the OnSwapListener must reorder the adapter's data,
 * after which the list is refreshed so the empty place follows the dragged row.
 */
package de.briredex.ife.bc.library.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging. A long press lifts the row: a picture of it
 * follows the finger while its place in the list stays empty. Each time the picture passes the
 * middle of a neighbouring row, the two are swapped through the OnSwapListener, which reorders the
 * data, and the list is refreshed. Near the top or bottom edge the list scrolls along.
 */
public class DynamicListView extends ListView {

	/**
	 * Told of each swap of two neighbouring rows while a row is dragged; it must swap the two
	 * entries in the adapter's data.
	 */
	public interface OnSwapListener {
		void onSwap(int fromPosition, int toPosition);
	}

	/** Pixels per frame the list scrolls while the dragged row touches an edge, in dp. */
	private static final int SCROLL_AMOUNT_AT_EDGE_DP = 15;

	private OnSwapListener mOnSwapListener;

	/** True while a row is being dragged. */
	private boolean mCellIsMobile = false;

	/** Adapter position of the dragged row; it follows the row through every swap. */
	private int mMobilePosition = INVALID_POSITION;

	/**
	 * Picture of the dragged row, drawn in dispatchDraw; null when no row is being dragged.
	 */
	private BitmapDrawable mHoverCell;

	/**
	 * Current place of the hover cell in list coordinates; its top follows the finger, and
	 * handleCellSwitch and scrollAtEdge read it.
	 */
	private final Rect mHoverCellBounds = new Rect();

	/**
	 * The row's top at the moment of the long press; moveHoverCell adds the finger's travel to it.
	 */
	private int mHoverCellOriginalTop;

	/**
	 * Y of the last down event; startDrag refuses to start while it is still -1, because it is the
	 * origin of the finger's travel.
	 */
	private int mDownY = -1;

	private int mLastEventY = -1;

	/**
	 * Moves are read from this pointer only, through findPointerIndex, so a second finger does not
	 * move the row.
	 */
	private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

	/**
	 * Converted from dp once: 15 dp at density 2 is 30 px.
	 */
	private final int mScrollAmountAtEdge;

	private final Runnable mEdgeScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// Repeats every frame while the hover cell stays at an edge; the swap check is needed
			// because rows scroll under a finger that holds still.
			if (mCellIsMobile && scrollAtEdge()) {
				handleCellSwitch();
				postOnAnimation(this);
			}
		}
	};

	private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true consumes the long press, so no click follows it.
			return startDrag(view, position);
		}
	};

	public DynamicListView(Context context) {
		this(context, null);
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScrollAmountAtEdge = (int) (SCROLL_AMOUNT_AT_EDGE_DP * context.getResources().getDisplayMetrics().density);
		setOnItemLongClickListener(mOnItemLongClickListener);
	}

	public void setOnSwapListener(OnSwapListener onSwapListener) {
		mOnSwapListener = onSwapListener;
	}

	/**
	 * Lifts the long-pressed row: takes its picture as the hover cell at the row's place.
	 */
	private boolean startDrag(View view, int position) {
		// Without a down position or a sized view the drag does not start and the long press is
		// left unconsumed.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || mDownY < 0) {
			return false;
		}

		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		mHoverCell = new BitmapDrawable(getResources(), bitmap);
		mHoverCellBounds.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		mHoverCell.setBounds(mHoverCellBounds);
		mHoverCellOriginalTop = view.getTop();

		mMobilePosition = position;
		mCellIsMobile = true;
		// Starting with the last Y equal to the down Y places the hover cell exactly over the row,
		// with no travel yet.
		mLastEventY = mDownY;

		ViewParent parent = getParent();
		if (parent != null) {
			// Keeps a scrolling parent from taking over the gesture while the row is dragged.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	private void endDrag() {
		removeCallbacks(mEdgeScrollRunnable);
		mCellIsMobile = false;
		mMobilePosition = INVALID_POSITION;
		mActivePointerId = MotionEvent.INVALID_POINTER_ID;
		mHoverCell = null;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Every down records its Y and pointer, even though most gestures never become a
				// drag.
				mDownY = (int) event.getY();
				mActivePointerId = event.getPointerId(0);
				break;

			case MotionEvent.ACTION_MOVE:
				if (mCellIsMobile) {
					int pointerIndex = event.findPointerIndex(mActivePointerId);
					// A move that no longer contains the dragging pointer is ignored.
					if (pointerIndex < 0) {
						break;
					}
					mLastEventY = (int) event.getY(pointerIndex);
					moveHoverCell();
					handleCellSwitch();
					// Any pending edge step is removed before it may be posted again, so at most
					// one is queued at a time.
					removeCallbacks(mEdgeScrollRunnable);
					if (scrollAtEdge()) {
						postOnAnimation(mEdgeScrollRunnable);
					}
					// The list itself does not scroll under the finger while a row is dragged.
					return true;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mCellIsMobile) {
					endDrag();
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Lifting the finger that drags drops the row.
				if (mCellIsMobile && event.getPointerId(event.getActionIndex()) == mActivePointerId) {
					endDrag();
				}
				break;

			default:
				break;
		}
		// Everything except drag moves also reaches ListView, so taps, scrolling and long-press
		// detection keep working.
		return super.onTouchEvent(event);
	}

	private void moveHoverCell() {
		// Worked: row top 200, down at 250, finger now at 310 give a top of 260.
		int top = mHoverCellOriginalTop + mLastEventY - mDownY;
		mHoverCellBounds.offsetTo(mHoverCellBounds.left, top);
		mHoverCell.setBounds(mHoverCellBounds);
		invalidate();
	}

	private View getViewForPosition(int position) {
		// Only rows on screen have views; a position off screen gives null, so no swap happens
		// with it.
		int index = position - getFirstVisiblePosition();
		if (index < 0 || index >= getChildCount()) {
			return null;
		}
		return getChildAt(index);
	}

	/**
	 * Swaps the dragged row with the neighbour whose middle the hover cell's middle has passed.
	 */
	private void handleCellSwitch() {
		int hoverCenter = mHoverCellBounds.centerY();
		View above = getViewForPosition(mMobilePosition - 1);
		View below = getViewForPosition(mMobilePosition + 1);

		int target;
		// Worked: a row below with top 300 and height 100 has its middle at 350, so a hover centre
		// of 351 swaps downwards.
		if (below != null && hoverCenter > below.getTop() + below.getHeight() / 2) {
			target = mMobilePosition + 1;
		} else if (above != null && hoverCenter < above.getTop() + above.getHeight() / 2) {
			target = mMobilePosition - 1;
		} else {
			return;
		}

		if (mOnSwapListener != null) {
			// The listener gets the dragged row's old position and its new one before
			// mMobilePosition moves on.
			mOnSwapListener.onSwap(mMobilePosition, target);
		}
		mMobilePosition = target;

		ListAdapter adapter = getAdapter();
		// Only a BaseAdapter can be told of the change here.
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
		invalidate();
	}

	/**
	 * Scrolls the list one step while the hover cell touches its top or bottom edge.
	 *
	 * @return true when the list scrolled
	 */
	private boolean scrollAtEdge() {
		// A top at or above 0 means the hover cell reaches the top edge; canScrollList(-1) asks
		// whether the list can still scroll up.
		if (mHoverCellBounds.top <= 0 && canScrollList(-1)) {
			scrollListBy(-mScrollAmountAtEdge);
			return true;
		}
		if (mHoverCellBounds.bottom >= getHeight() && canScrollList(1)) {
			scrollListBy(mScrollAmountAtEdge);
			return true;
		}
		return false;
	}

	/**
	 * Leaves the dragged row's place empty; the hover cell shows it instead.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The child's index plus the first visible position gives its adapter position, compared
		// with the dragged row's.
		if (mCellIsMobile && getFirstVisiblePosition() + indexOfChild(child) == mMobilePosition) {
			return false;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows, so the hover cell lies on top of them.
		if (mHoverCell != null) {
			mHoverCell.draw(canvas);
		}
	}
}

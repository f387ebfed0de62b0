/*
 * Adds drag-to-reorder to a ListView. dragFrom set to INVALID_POSITION means no drag is under way.
 * onInterceptTouchEvent starts a drag on a touch down, and onTouchEvent then handles the moves,
 * the release and cancellation. The fields targetView and targetBackground remember the
 * highlighted row and its original background, so the background can be restored when the target
 * changes or the drag ends.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elrafen.ondeckparent.R;

/**
 * A list whose rows can be dragged to a new place. A drag starts when a touch goes down on a
 * row's grabber view (the grabber attribute names its id; with none, the whole row grabs), moves
 * with the finger, and ends on release by telling the DropListener the row's old and new
 * positions; the listener moves the data and refreshes the adapter. While dragging, the dragged
 * row is dimmed and the row under the finger shows the dragndrop_background drawable. Near the
 * top or bottom edge the list scrolls.
 */
public class DnDListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int grabberId = 0;
	private int dragBackground = 0;

	/**
	 * Doubles as the flag that a drag is under way; onTouchEvent checks it first.
	 */
	private int dragFrom = INVALID_POSITION;
	private int dragTo = INVALID_POSITION;
	private View draggedView;
	private View targetView;
	/**
	 * The target row's original background, which may be null, is put back by clearTarget.
	 */
	private Drawable targetBackground;

	/**
	 * A list built in code has no grabber and no drag background, so whole rows grab and targets
	 * are not highlighted.
	 */
	public DnDListView(Context context) {
		super(context);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public DnDListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DnDListView);
		grabberId = a.getResourceId(R.styleable.DnDListView_grabber, 0);
		dragBackground = a.getResourceId(R.styleable.DnDListView_dragndrop_background, 0);
		a.recycle();
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Without a drop listener no drag ever starts, and the list behaves as a plain ListView.
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// getChildAt takes an index among the visible children, so the adapter position is
				// offset by the first visible one. Position 12 with first visible 10 is child 2.
				View row = getChildAt(pos - getFirstVisiblePosition());
				if (row != null && isOnGrabber(row, x, y)) {
					dragFrom = pos;
					draggedView = row;
					row.setAlpha(0.5f);
					// The start row is the first target, so releasing without moving gives from ==
					// to and no drop.
					markTarget(pos);
					// Returning true takes over the gesture. The down and all later events go to
					// this view's onTouchEvent, not to the row.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isOnGrabber(View row, int x, int y) {
		// A grabberId of 0 means no attribute was given. A row that lacks a view with that id also
		// counts as all grabber.
		View grabber = (grabberId == 0) ? null : row.findViewById(grabberId);
		if (grabber == null) {
			return true;
		}
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		// The drawing rect is in the grabber's own coordinates. Offsetting it maps it into the
		// list's coordinates, the same space as x and y.
		offsetDescendantRectToMyCoords(grabber, r);
		return r.contains(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no drag is under way, events get normal list handling.
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int pos = pointToPosition((int) ev.getX(), y);
			// Over a divider or past the last row the position is invalid, and the previous target
			// stays.
			if (pos != INVALID_POSITION) {
				markTarget(pos);
			}
			// The scroll band is one eighth of the height. In an 800 px list, a finger above y =
			// 100 scrolls up by 100 px over 100 ms on each move.
			int edge = getHeight() / 8;
			if (y < edge) {
				smoothScrollBy(-edge, 100);
			} else if (y > getHeight() - edge) {
				smoothScrollBy(edge, 100);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Both values are copied because endDrag resets the fields.
			int from = dragFrom;
			int to = dragTo;
			endDrag();
			// Nothing is reported when the drop lands on the start row or when no target was ever
			// known.
			if (from != to && to != INVALID_POSITION) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		// During a drag every event is consumed, so the list does not also scroll or click.
		return true;
	}

	private void markTarget(int pos) {
		View v = getChildAt(pos - getFirstVisiblePosition());
		// The same view keeps its highlight. A different view first gets the old target's
		// background restored.
		if (v != targetView) {
			clearTarget();
			targetView = v;
			if (v != null && dragBackground != 0) {
				targetBackground = v.getBackground();
				v.setBackgroundResource(dragBackground);
			}
		}
		// dragTo is updated even when the view is unchanged, because ListView recycles row views
		// and the same view can show another position after a scroll.
		dragTo = pos;
	}

	private void clearTarget() {
		if (targetView != null && dragBackground != 0) {
			targetView.setBackground(targetBackground);
		}
		targetView = null;
		targetBackground = null;
	}

	private void endDrag() {
		clearTarget();
		if (draggedView != null) {
			draggedView.setAlpha(1f);
		}
		draggedView = null;
		dragFrom = INVALID_POSITION;
		dragTo = INVALID_POSITION;
	}
}

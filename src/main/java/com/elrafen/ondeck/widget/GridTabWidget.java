/*
 * Lays out tab indicators in a grid. onMeasure sizes the cells from the largest child and chooses
 * a column count; onLayout centers each child in its cell. The columns field carries the count
 * from measure to layout, so layout depends on measure having run first, as the view system's
 * order guarantees.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tab strip of the menu drawer: lays the tab indicators out in rows of equal cells, as many
 * to a row as the width holds, and is as tall as its rows plus its padding (MainLayout sizes the
 * drawer from that height). A tap on an indicator asks the tab host to switch to that tab; the
 * current tab's indicator is selected and highlighted.
 */
public class GridTabWidget extends ViewGroup implements TabWidget {
	private static final int CURRENT_TAB_HIGHLIGHT = 0x50FFFFFF;

	private OnTabSelectionChanged selectionListener;
	/**
	 * Starts at 1 so that onLayout never divides by zero.
	 */
	private int columns = 1;

	public GridTabWidget(Context context) {
		super(context);
	}

	public GridTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addView(View child) {
		// Only this one-argument addView installs the click listener, and TabHost.addTab calls it.
		child.setFocusable(true);
		child.setClickable(true);
		child.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectionListener != null) {
					// The index is looked up at click time, so it still reflects any later change
					// in the child order.
					selectionListener.onTabSelectionChanged(indexOfChild(v), true);
				}
			}
		});
		super.addView(child);
	}

	@Override
	public View getChildTabViewAt(int index) {
		return getChildAt(index);
	}

	@Override
	public void focusCurrentTab(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.setSelected(i == index);
			// Every other indicator's background is set to colour 0, which replaces any background
			// it had before.
			v.setBackgroundColor(i == index ? CURRENT_TAB_HIGHLIGHT : 0);
		}
	}

	@Override
	public void setTabSelectionListener(OnTabSelectionChanged listener) {
		selectionListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int n = getChildCount();
		// Starting at 1 avoids dividing by zero when there are no children.
		int cellWidth = 1;
		int cellHeight = 0;
		// UNSPECIFIED lets each indicator take its natural size in both directions; the same spec
		// is used for the height.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < n; i++) {
			View v = getChildAt(i);
			v.measure(childWidthSpec, childWidthSpec);
			cellWidth = Math.max(cellWidth, v.getMeasuredWidth());
			cellHeight = Math.max(cellHeight, v.getMeasuredHeight());
		}
		int hpad = getPaddingLeft() + getPaddingRight();
		int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
				? hpad + n * cellWidth : MeasureSpec.getSize(widthMeasureSpec);
		// For a width of 500, padding of 20, a cell of 100 and n = 7: 480 / 100 = 4, and min(7, 4)
		// gives 4 columns. Capping at n avoids empty columns, and the outer max keeps at least one
		// column even when a cell is wider than the room available.
		columns = Math.max(1, Math.min(Math.max(n, 1), (width - hpad) / cellWidth));
		// This is ceiling division. For 7 tabs in 4 columns, (7 + 3) / 4 = 2 rows.
		int rows = (n + columns - 1) / columns;
		int height = getPaddingTop() + getPaddingBottom() + rows * cellHeight;
		// resolveSize respects an exact or at-most height from the parent.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int n = getChildCount();
		// The cell width comes from the real width, so cells spread evenly. At 480 / 4 = 120, a
		// 100 px child is offset by 10 px to center it.
		int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / columns;
		int cellHeight = 0;
		// The cell height is taken again from the measured children, because only the column count
		// is kept from measuring.
		for (int i = 0; i < n; i++) {
			cellHeight = Math.max(cellHeight, getChildAt(i).getMeasuredHeight());
		}
		for (int i = 0; i < n; i++) {
			View v = getChildAt(i);
			int left = getPaddingLeft() + (i % columns) * cellWidth + (cellWidth - v.getMeasuredWidth()) / 2;
			int top = getPaddingTop() + (i / columns) * cellHeight + (cellHeight - v.getMeasuredHeight()) / 2;
			v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
		}
	}
}

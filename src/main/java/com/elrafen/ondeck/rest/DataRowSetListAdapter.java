/*
 * Adapts a flat array of rows to a ListView. Each view is inflated from one layout, filled by
 * ViewFormatParser from its row, tagged with its position and passed to the optional highlighter.
 * getCircularIterator steps through the rows and wraps at both ends.
 */
package com.elrafen.ondeck.rest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.widget.util.ViewFormatParser;

public class DataRowSetListAdapter<T extends DataRow> extends BaseAdapter {
  private ViewFormatParser.RowCache childCache = new ViewFormatParser.RowCache();
  private DataRowHighlighter highlighter = null;
  final T[] rows;

  protected final LayoutInflater inflater;
  private final int rowLayoutID;

  public DataRowSetListAdapter(Context context, int rowLayoutID, T[] rows) {
    this.rows = rows;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.rowLayoutID = rowLayoutID;
  }

  @Override
  public int getCount() {
    return rows.length;
  }

  @Override
  public Object getItem(int i) {
    return (Object) rows[i];
  }

  @Override
  public long getItemId(int i) {
    // The position serves as the item id.
    return i;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(rowLayoutID, parent, false);
    }
    T row = (T) getItem(position);
    if (row != null) {
      ViewFormatParser.parseAndFillTextViews((ViewGroup) convertView, row, childCache);
    }
    // Store the row's position on the view
    convertView.setTag(new int[] {position});
    if (highlighter != null)
      highlighter.highlightRow(position, row, (ViewGroup) convertView);
    return convertView;
  }

  public DataRowHighlighter getHighlighter() {
    return highlighter;
  }

  public void setHighlighter(DataRowHighlighter highlighter) {
    this.highlighter = highlighter;
  }

  /**
   * Shared by every iterator from this adapter, so they all move a single cursor.
   */
  private int currentRow = 0;

  public CircularIterator<T> getCircularIterator(int idx) {
    this.currentRow = idx;
    return new CircularIterator<T>() {

      @Override
      public T next() {
        // With 3 rows, next from index 2 wraps to 0, and previous from index 0 wraps to 2.
        currentRow++;
        if (currentRow >= rows.length) {
          currentRow = 0;
        }
        return current();
      }

      @Override
      public T previous() {
        currentRow--;
        if (currentRow == -1) {
          currentRow = rows.length - 1;
        }
        return current();
      }

      @Override
      public T current() {
        // The index given to getCircularIterator must lie within the array if current is called
        // before any step, because no range check is made here.
        return rows[currentRow];
      }
    };
  }
}

/*
 * Adapts an array of heading rows and a parallel array of child-row arrays to an
 * ExpandableListView. Group i shows headings[i] in the group layout and its children sections[i]
 * in the row layout. ViewFormatParser fills each inflated view's text views from its row, with a
 * separate RowCache for groups and children. Each child view is tagged with its position and
 * passed to the optional highlighter. getCircularIterator walks the children across group
 * boundaries and wraps at both ends.
 */
package com.elrafen.ondeck.rest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.widget.util.ViewFormatParser;

public class DataRowSetExpandableListAdapter<ST extends DataRow, T extends DataRow> extends
    BaseExpandableListAdapter {
  private ViewFormatParser.RowCache groupCache = new ViewFormatParser.RowCache();
  private ViewFormatParser.RowCache childCache = new ViewFormatParser.RowCache();
  private DataRowHighlighter highlighter = null;
  /**
   * sections needs an entry for every heading, because the group count comes from headings but
   * child counts index sections.
   */
  final ST[] headings;

  protected final LayoutInflater inflater;
  final T[][] sections;
  private final int groupLayoutID;
  private final int rowLayoutID;

  public DataRowSetExpandableListAdapter(ST[] headings, T[][] events,
      Context context, int groupLayoutID, int rowLayoutID) {
    this.headings = headings;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.sections = events;
    this.groupLayoutID = groupLayoutID;
    this.rowLayoutID = rowLayoutID;
  }

  @Override
  public int getGroupCount() {
    return headings.length;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return sections[groupPosition].length;
  }

  @Override
  public Object getGroup(int groupPosition) {
    return headings[groupPosition];
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return sections[groupPosition][childPosition];
  }

  @Override
  public long getGroupId(int groupPosition) {
    return 0;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 0;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(groupLayoutID, parent, false);
    }
    DataRow heading = headings[group];
    ViewFormatParser.parseAndFillTextViews((ViewGroup) convertView, heading, groupCache);
    return convertView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLast, View convertView,
      ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(rowLayoutID, parent, false);
    }
    DataRow row = (DataRow) getChild(groupPosition, childPosition);
    if (row != null) {
      ViewFormatParser.parseAndFillTextViews((ViewGroup) convertView, row, childCache);
    }
    // Store the row's position on the view
    convertView.setTag(new int[] {groupPosition, childPosition});
    // The highlighter gets only the position within the group, not the group index; the full pair
    // is in the view's tag.
    if (highlighter != null)
      highlighter.highlightRow(childPosition, row, (ViewGroup) convertView);
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  public DataRowHighlighter getHighlighter() {
    return highlighter;
  }

  public void setHighlighter(DataRowHighlighter highlighter) {
    this.highlighter = highlighter;
  }

  /**
   * These cursor fields are shared by every iterator this adapter returns, so creating or stepping
   * any iterator moves the same position.
   */
  private int currentSection = 0;
  private int currentRow = 0;

  /**
   * The start position is not checked here. Too large a group or child is reset to (0,0) by
   * current().
   */
  public CircularIterator<T> getCircularIterator(int groupPosition, int childPosition) {
    this.currentSection = groupPosition;
    this.currentRow = childPosition;
    return new CircularIterator<T>() {

      @Override
      public T next() {
        // With section lengths 2 and 3, next from (0,1) gives (1,0). From (1,2) the row overflows,
        // the section becomes 2, and that wraps to (0,0).
        currentRow++;
        if (currentRow >= sections[currentSection].length) {
          currentSection++;
          currentRow = 0;
        }
        if (currentSection >= sections.length) {
          currentSection = 0;
        }
        return current();
      }

      @Override
      public T previous() {
        currentRow--;
        // Stepping back from row 0 moves to the last row of the previous group, and group 0 wraps
        // to the last group: with lengths 2 and 3, (0,0) becomes (1,2).
        if (currentRow == -1) {
          currentSection--;
          if (currentSection == -1)
            currentSection = sections.length - 1;
          currentRow = sections[currentSection].length - 1;
        }
        return current();
      }

      @Override
      public T current() {
        if (currentSection >= sections.length || currentRow >= sections[currentSection].length) {
          currentSection = 0;
          currentRow = 0;
        }
        return sections[currentSection][currentRow];
      }
    };
  }
}

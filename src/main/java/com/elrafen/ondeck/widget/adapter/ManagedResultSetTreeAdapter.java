/*
 * Groups the rows of a ManagedResultSet under headings for an expandable list. buildGroups walks
 * the rows in order and skips those the filter hides. It starts a new group whenever a visible
 * row's label differs from the previous visible row's, so equal labels that are not adjacent form
 * separate groups. For each group it records the first row offset and a count. It also fills
 * visibleChildMap, which maps each group's child positions to result rows; child accessors and
 * both circular iterators go through that map. setFilter registers this adapter as the filter's
 * listener, so later filter changes rebuild the groups and notify views.
 */
package com.elrafen.ondeck.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.media.ImageLoadListener;
import com.elrafen.ondeck.media.ImageLoadRequest;
import com.elrafen.ondeck.widget.adapter.filter.FilterChangedListener;
import com.elrafen.ondeck.widget.adapter.filter.ManagedResultSetFilter;
import com.elrafen.ondeck.widget.util.ViewFormatParser;

import java.util.ArrayList;

public class ManagedResultSetTreeAdapter<T extends ManagedResultRow> extends
		BaseExpandableListAdapter implements FilterChangedListener,
		ImageLoadListener {

	/**
	 * Heading for one group: its label, the result row of its first visible member and the number
	 * of visible members. Equality, hashing and ordering use only the label, and equals also
	 * matches a plain String equal to the label. The offset and the count are cast to short, so
	 * they keep their value only up to 32767.
	 */
	public static class GroupIndex implements Comparable<GroupIndex> {
		String label;
		short resultOffset;
		short count;

		public GroupIndex(String label, int i, int cnt) {
			this.label = label;
			resultOffset = (short) i;
			count = (short) cnt;
		}

		@Override
		public boolean equals(Object obj) {
			boolean equals = false;
			if (obj instanceof String)
				equals = obj.toString().equals(label);
			else if (obj instanceof GroupIndex) {
				GroupIndex other = (GroupIndex) obj;
				equals = this.label.equals(other.label);
			}
			return equals;
		}

		@Override
		public int hashCode() {
			return label.hashCode();
		}

		@Override
		public String toString() {
			return label;
		}

		@Override
		public int compareTo(GroupIndex obj) {
			return this.label.compareTo(obj.label);
		}
	}

	private ManagedObjectProperty<?> groupColumn;
	private NestedActivity connectCallbacks;
	private int groupLayoutID;
	private int rowLayoutID;
	/**
	 * Stays -1 for composite group columns, which makes labels come from the row's formatted value
	 * instead of a column string.
	 */
	private int groupColIdx = -1;
	final LongProperty<?> idColumn;
	private GroupIndex[] groups;
	/**
	 * visibleChildMap[group][child] is the result row index of that child; it is replaced each
	 * time the groups are rebuilt.
	 */
	private int[][] visibleChildMap;
	private I18N resources;
	private ManagedResultSetFilter filter;

	final POM pom;
	private ManagedAdapterHighlighter highlighter;
	/**
	 * The group and child layouts each get their own row cache for ViewFormatParser.
	 */
	private ViewFormatParser.RowCache groupCache = new ViewFormatParser.RowCache();
	private ViewFormatParser.RowCache childCache = new ViewFormatParser.RowCache();
	private final ManagedResultSet<T> results;
	protected final LayoutInflater inflater;
	int idColumnIndex;

	public ManagedResultSetTreeAdapter(Context context, POM em,
			int groupLayoutID, int rowLayoutID,
			ManagedObjectProperty<?> groupColumn, LongProperty<?> idColumn,
			ManagedResultSet<T> result) {
		this.pom = em;
		this.groupLayoutID = groupLayoutID;
		this.rowLayoutID = rowLayoutID;
		this.groupColumn = groupColumn;
		this.idColumn = idColumn;
		this.results = result;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = ResourcesWrapper.getInstance();
		// Built here before any filter is set, so every row is visible at first.
		groups = buildGroups();
	}

	protected GroupIndex[] buildGroups() {
		int cnt = getResults().getCount();
		GroupIndex[] indexs = null;
		// An empty result gives null groups; the accessors check for null and report zero groups.
		if (cnt == 0)
			return indexs;

		ArrayList<GroupIndex> headings = new ArrayList<GroupIndex>();
		ManagedResultSetFilter filter = getFilter();
		// At most one group per row, so cnt slots are enough. visibleChildOffets is a scratch
		// buffer for the current group's rows and is reused for each group.
		int[][] visibleChildMap = new int[cnt][];
		int[] visibleChildOffets = new int[cnt];

		int currentSectionRows = 0;
		int section = 0;
		GroupIndex lastIndex = null;
		for (int row = 0; row < cnt; row++) {
			if (filter == null || filter.isVisible(row)) {
				String label = getGroupLabelForRow(row);
				int sz = headings.size();
				// Opens a group on the first visible row or on a label change. For example,
				// visible labels A, A, B, A give three groups with counts 2, 1 and 1.
				if (sz == 0 || !headings.get(sz - 1).label.equals(label)) {
					if (lastIndex != null) {
						// there was a previous section
						lastIndex.count = (short) currentSectionRows;
						// section was incremented when this group opened, so section - 1 is the
						// group being closed; only its first currentSectionRows scratch entries
						// are copied.
						visibleChildMap[section - 1] = new int[currentSectionRows];
						System.arraycopy(visibleChildOffets, 0,
								visibleChildMap[section - 1], 0,
								currentSectionRows);
					}
					// The count starts at 0 and is filled in when the group is closed.
					lastIndex = new GroupIndex(label, row, 0);
					headings.add(lastIndex);
					currentSectionRows = 0;
					section++;
				}
				// Records which result row this child position shows.
				visibleChildOffets[currentSectionRows] = row;
				currentSectionRows++;
			}
		}
		// The loop closes a group only when the next one opens, so the last group is closed here.
		// If no row was visible, lastIndex is null and an empty array is returned.
		if (lastIndex != null) {
			// close the last section
			lastIndex.count = (short) currentSectionRows;
			visibleChildMap[section - 1] = new int[currentSectionRows];
			System.arraycopy(visibleChildOffets, 0,
					visibleChildMap[section - 1], 0, currentSectionRows);
		}
		setVisibleChildMap(visibleChildMap);
		indexs = headings.toArray(new GroupIndex[headings.size()]);

		return indexs;
	}

	public String getGroupLabelForRow(int row) {
		String label;
		// Without a group column every label is "", so all visible rows fall into one group.
		if (getGroupColumn() == null) {
			label = "";
		} else {
			if (!getGroupColumn().isCompositeColumn()) {
				// Non-composite columns look up their index on every call; composite ones never
				// set it, so it stays -1.
				groupColIdx = getResults().getColumnIndex(getGroupColumn());
			}
			if (groupColIdx == -1) {
				// The formatted value needs the whole row materialised and the I18N resources.
				label = getGroupColumn()
						.getFormattedValue(
								getResults().getManagedResultRow(pom, row),
								resources).toString();
			} else {
				label = getResults().getString(row, groupColIdx);
			}
		}
		return label;
	}

	@Override
	public int getGroupCount() {
		return groups == null ? 0 : groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The count of visible children, not of all rows carrying the label.
		return groups == null ? 0 : groups[groupPosition].count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups == null ? null : groups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Translates the child position to a result row through visibleChildMap.
		return groups == null ? null : getResults()
				.getManagedResultRow(pom,
						visibleChildMap[groupPosition][childPosition]);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Without an id column the position is the id; otherwise the id is taken from the group's
		// first visible row.
		return idColumn == null ? groupPosition : getResults().get(
				groups[groupPosition].resultOffset, idColumn);
	}

	public String getGroupLabel(int groupPosition) {
		return groups[groupPosition].label;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Without an id column the group goes into the high bits: group 2, child 5 gives (2 << 24)
		// + 5 = 33554437.
		return idColumn == null ? (groupPosition << 24) + childPosition
				: getResults()
						.get(visibleChildMap[groupPosition][childPosition],
								idColumn);
	}

	@Override
	public boolean hasStableIds() {
		// Reports ids as not stable, so the list view does not rely on ids to keep its state
		// across data changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(groupLayoutID, parent, false);
		}
		// A group view is filled from its first visible row.
		GroupIndex idx = (GroupIndex) getGroup(groupPosition);
		ViewFormatParser.parseAndFillTextViews((ViewGroup) convertView,
				getResults().getManagedResultRow(pom, idx.resultOffset),
				groupCache);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(rowLayoutID, parent, false);
		}
		ManagedResultRow row = (ManagedResultRow) getChild(groupPosition, childPosition);
		// getChild returns null only when there are no groups.
		if (row != null) {
			// The highlighter runs before the text is filled in.
			if (highlighter != null) {
				highlighter.highlightRow(childPosition, row,
						(ViewGroup) convertView);
			}
			ViewFormatParser.parseAndFillTextViews((ViewGroup) convertView, row, childCache);
			// Passes this adapter as the image listener, so a finished load calls imageLoaded and
			// triggers a redraw.
			ViewFormatParser.fillImageViews((ViewGroup) convertView, pom, row, this);
		}
		// make sure to store location for later binds
		convertView.setTag(new int[] { groupPosition, childPosition });
		// Runs after the tag is set, so the callbacks can read the position from the view.
		if (connectCallbacks != null) {
			connectCallbacks.connectCallbacks(convertView);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The filter must not be null, because it is given this adapter as its change listener.
	 */
	public void setFilter(ManagedResultSetFilter filter) {
		this.filter = filter;
		filter.setFilterChangedListener(this);
		// The groups are rebuilt before notifying, so views read the new grouping.
		groups = buildGroups();
		notifyDataSetChanged();
	}

	protected void setVisibleChildMap(int[][] visibleChildMap) {
		this.visibleChildMap = visibleChildMap;
	}

	protected int getGroupLayoutID() {
		return groupLayoutID;
	}

	protected int getRowLayoutID() {
		return rowLayoutID;
	}

	protected ManagedResultSetFilter getFilter() {
		return filter;
	}

	/**
	 * Returns a never-ending iterator over the row ids of the whole adapter,
	 * starting at the passed group and child positions and rolling over back
	 * to the first row after the last one. The caller decides when to stop.
	 */
	public CircularIterator<Long> getRowIDIterator(final int startingGroup,
			final int startingChild) {
		return new CircularIterator<Long>() {
			int currentGroup = startingGroup;
			int currentChild = startingChild;

			private Long getId() {
				return getChildId(currentGroup, currentChild);
			}

			@Override
			public Long next() {
				currentChild++;
				// Moves into the next group once past the last child. With group counts 2 and 3,
				// next from (0,1) goes to (1,0), and from (1,2) it wraps to (0,0).
				if (groups[currentGroup].count == currentChild) {
					currentChild = 0;
					currentGroup++;
					if (currentGroup == groups.length)
						currentGroup = 0;
				}
				return getId();
			}

			@Override
			public Long previous() {
				// Going back from the first child lands on the previous group's last child: with
				// counts 2 and 3, previous from (1,0) gives (0,1), and from (0,0) it gives (1,2).
				currentChild--;
				if (currentChild == -1) {
					currentGroup--;
					if (currentGroup == -1)
						currentGroup = groups.length - 1;
					currentChild = groups[currentGroup].count - 1;
				}
				return getId();
			}

			@Override
			public Long current() {
				return getId();
			}
		};
	}

	/**
	 * Returns a never-ending iterator over the rows of the whole adapter,
	 * starting at the passed group and child positions and rolling over back
	 * to the first row after the last one. The caller decides when to stop.
	 */
	@SuppressWarnings("unchecked")
	public CircularIterator<T> getRowIterator(final int startingGroup,
			final int startingChild) {
		// Moves the same way as the id iterator but returns the rows themselves through getChild.
		return new CircularIterator<T>() {
			int currentGroup = startingGroup;
			int currentChild = startingChild;

			@Override
			public T next() {
				currentChild++;
				if (groups[currentGroup].count == currentChild) {
					currentChild = 0;
					currentGroup++;
					if (currentGroup == groups.length)
						currentGroup = 0;
				}
				return (T) getChild(currentGroup, currentChild);
			}

			@Override
			public T previous() {
				currentChild--;
				if (currentChild == -1) {
					currentGroup--;
					if (currentGroup == -1)
						currentGroup = groups.length - 1;
					currentChild = groups[currentGroup].count - 1;
				}
				return (T) getChild(currentGroup, currentChild);
			}

			@Override
			public T current() {
				return (T) getChild(currentGroup, currentChild);
			}
		};
	}

	/**
	 * Starts at (0,0) and steps forward before each check, so a match on the first row is found
	 * only after a full wrap. If no row has the id, the iterator ends back at (0,0). With
	 * duplicate ids it stops at the first match after (0,0).
	 */
	public CircularIterator<Long> getRowIDIterator(long id) {
		CircularIterator<Long> rv = getRowIDIterator(0, 0);
		long startingID = rv.current();
		// stop at the matching id, or after wrapping back to the start
		do {
			rv.next();
		} while ((rv.current().longValue() != id)
				&& (rv.current() != startingID));

		return rv;
	}

	@Override
	public void onFilterChanged() {
		// Re-applies the same filter, which re-registers the listener, rebuilds the groups and
		// notifies views.
		setFilter(filter);
	}

	public void setHighlighter(ManagedAdapterHighlighter highlighter) {
		this.highlighter = highlighter;
	}

	public ManagedAdapterHighlighter getHighlighter() {
		return this.highlighter;
	}

	@Override
	public void imageLoaded(ImageLoadRequest origin, Bitmap image) {
		// indicate to the adapter that the data has changed
		this.notifyDataSetChanged();
	}

	@Override
	public void imageLoadFailed(ImageLoadRequest request) {
	}

	public ManagedObjectProperty<?> getGroupColumn() {
		return groupColumn;
	}

	public ManagedResultSet<T> getResults() {
		return results;
	}

	public NestedActivity getConnectCallbacks() {
		return connectCallbacks;
	}

	public void setConnectCallbacks(NestedActivity connectCallbacks) {
		this.connectCallbacks = connectCallbacks;
	}

}

/*
 * Presents a ManagedResultSetTreeAdapter through ExpandableListToListAdapter. Every
 * expandable-list method is forwarded to the wrapped adapter, as are the filter, highlighter,
 * iterator and image callbacks. The same adapter is handed to the superclass and kept as proxy, so
 * the superclass is built on the very adapter these calls reach.
 */
package com.elrafen.ondeck.widget.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.media.ImageLoadListener;
import com.elrafen.ondeck.media.ImageLoadRequest;
import com.elrafen.ondeck.widget.adapter.filter.ManagedResultSetFilter;

public class ManagedResultSetTreeToListAdapter extends
		ExpandableListToListAdapter implements ImageLoadListener {

	/**
	 * Typed with a wildcard, so getResults can only return ManagedResultSet<?>.
	 */
	ManagedResultSetTreeAdapter<?> proxy;

	public ManagedResultSetTreeToListAdapter(
			ManagedResultSetTreeAdapter<? extends ManagedResultRow> adapter) {
		super(adapter);
		proxy = adapter;
	}

	public int getGroupCount() {
		return proxy.getGroupCount();
	}

	public int getChildrenCount(int groupPosition) {
		return proxy.getChildrenCount(groupPosition);
	}

	public Object getGroup(int groupPosition) {
		return proxy.getGroup(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return proxy.getChild(groupPosition, childPosition);
	}

	public long getGroupId(int groupPosition) {
		return proxy.getGroupId(groupPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return proxy.getChildId(groupPosition, childPosition);
	}

	public boolean hasStableIds() {
		return proxy.hasStableIds();
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return proxy.getGroupView(groupPosition, isExpanded, convertView,
				parent);
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return proxy.getChildView(groupPosition, childPosition, isLastChild,
				convertView, parent);
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return proxy.isChildSelectable(groupPosition, childPosition);
	}

	public void setFilter(ManagedResultSetFilter filter) {
		// The wrapped adapter rebuilds its groups and notifies its own observers; this adapter
		// then notifies its own observers, which are separate from the wrapped adapter's.
		proxy.setFilter(filter);
		notifyDataSetChanged();
	}

	public CircularIterator<Long> getRowIDIterator(int startingGroup,
			int startingChild) {
		return proxy.getRowIDIterator(startingGroup, startingChild);
	}

	public CircularIterator<Long> getRowIDIterator(long id) {
		return proxy.getRowIDIterator(id);
	}

	public void onFilterChanged() {
		// The wrapped adapter rebuilds and notifies its own observers, but this adapter's
		// observers are not notified here.
		proxy.onFilterChanged();
	}

	public void setHighlighter(ManagedAdapterHighlighter highlighter) {
		proxy.setHighlighter(highlighter);
	}

	public ManagedAdapterHighlighter getHighlighter() {
		return this.proxy.getHighlighter();
	}

	public void imageLoaded(ImageLoadRequest origin, Bitmap image) {
		// Only the wrapped adapter is notified of the loaded image.
		proxy.imageLoaded(origin, image);
	}

	public void imageLoadFailed(ImageLoadRequest request) {
		proxy.imageLoadFailed(request);
	}

	public ManagedObjectProperty<?> getGroupColumn() {
		return proxy.getGroupColumn();
	}

	public ManagedResultSet<?> getResults() {
		return proxy.getResults();
	}

}

/*
 * Generic multi-select picker that groups items into sections keyed by each item's section key and
 * shows them as a flattened expandable list. Each section has a header checkbox and each item a
 * row checkbox. updateList rebuilds the sorted sections, three shared structures kept
 * index-aligned, inside a progress task, then attaches the adapter. Clicks flow down from a header
 * to its items, or up from an item to its header, and the select-all box follows the headers. An
 * optional ItemFilter hides items while the filter checkbox is checked. Done returns every
 * selected item as the result.
 */
package com.elrafen.ondeck.activities.multipicker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.util.MultiPickerItem;
import com.elrafen.ondeck.widget.CheckBox;
import com.elrafen.ondeck.widget.adapter.ExpandableListToListAdapter;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class MultiPickerActivity<T extends MultiPickerItem<T>> extends
		NestedActivityWithResults<List<T>> implements View.OnClickListener {

	/**
	 * Layouts inflated for section headers and item rows; changing them affects only views
	 * inflated afterwards.
	 */
	private int sectionResId = R.layout.multipicker_section,
			rowResId = R.layout.multipicker_row;

	private TextView titleLabel;
	private CheckBox selectAllButton;
	private ListView itemTable;
	private ExpandableListToListAdapter adapter;

	protected List<T> items;

	private String title;

	protected POM pom;

	/**
	 * Section key to items in that section. The TreeMap keeps keys in ascending string order,
	 * which becomes the group order on screen.
	 */
	private TreeMap<String, List<T>> alphaSections = new TreeMap<String, List<T>>();
	/**
	 * Section keys in group order; index i here, in sectionHeaders and in the adapter's group
	 * position all refer to the same section.
	 */
	private List<String> alphaSortedSectionTitles = new ArrayList<String>();
	private List<MultiPickerHeader> sectionHeaders = new ArrayList<MultiPickerHeader>();
	protected MultiPickerAdapter realAdapter;

	private boolean showIndex = true;
	private boolean allowSelectAll = true;
	private int maxIndexWidth = 30;

	private MultiPickerListener<T> listener;
	private CheckBox cbFilter;
	private String filterTitle;
	/**
	 * Mirrors the filter checkbox; the filter applies only when this is true and a filter was
	 * given.
	 */
	private boolean enableFilter;
	private ItemFilter filter;

	public MultiPickerActivity(OnDeckTabActivity activity,
			ViewGroup fragmentView, String title, List<T> items,
			MultiPickerListener<T> itemPickerListener, POM pom) {
		super(activity, R.layout.multipicker, fragmentView);
		this.pom = pom;
		this.title = title;
		this.listener = itemPickerListener;
		this.items = items;
	}
	public MultiPickerActivity(OnDeckTabActivity activity,
			ViewGroup fragmentView, String title, List<T> items,
			MultiPickerListener<T> itemPickerListener, POM pom,
			ItemFilter filter,String filterBtnTitle) {
		this(activity, fragmentView, title, items, itemPickerListener, pom);
		this.filter = filter;
		this.filterTitle = filterBtnTitle;

	}

	

	/**
	 * Without a filter the filter checkbox is hidden; otherwise it takes the given title.
	 */
	@Override
	public void populateView(View v) {
		itemTable = (ListView) findViewById(R.id.list);
		selectAllButton = (CheckBox) findViewById(R.id.select_all_checkbox);
		titleLabel = (TextView) findViewById(R.id.title);
		cbFilter = (CheckBox) findViewById(R.id.filter_checkbox);
		if(filter == null){
			cbFilter.setVisibility(View.GONE);
		}else{
			cbFilter.setText(filterTitle);
		}

	}

	@Override
	public void onActivityCameToTop() {
		selectAllButton.setVisibility(allowSelectAll ? View.VISIBLE
				: View.INVISIBLE);
		titleLabel.setText(title);
		updateList();
	}

	/**
	 * Detaches the adapter first so the list shows nothing stale while the sections are rebuilt,
	 * then attaches the new adapter once the task completes.
	 */
	protected void updateList() {
		
		itemTable.setAdapter(null);
		showProgress(getString(R.string.loading), new Task() {
			
			@Override
			public void run() {				
				rebuildSections();
			}			
			private void rebuildSections() {
				
				// All three structures are cleared together so their indexes stay aligned after
				// the rebuild.
				alphaSections.clear();
				sectionHeaders.clear();
				alphaSortedSectionTitles.clear();

				for (T item : items) {
					
					// Filtered-out items are left out of the sections but stay in items.
					if(MultiPickerActivity.this.filter != null && enableFilter && !filter.useItem(item)){
						continue;
					}

					String sectionKey = item.getPickerSectionKey(pom,
							getI18N());
					List<T> sectionContent = alphaSections.get(sectionKey);
					if (sectionContent == null) {
						alphaSections.put(sectionKey,
								sectionContent = new ArrayList<T>());
					}
					sectionContent.add(item);
				}

				// Within a section, items are ordered case-insensitively by label via
				// ItemComparator.
				for (List<T> section : alphaSections.values()) {
					Collections.sort(section, new ItemComparator());
				}

				// keySet of the TreeMap is ascending, so titles and headers are added in the same
				// order as the map.
				alphaSortedSectionTitles.addAll(alphaSections.keySet());
				for (String title : alphaSortedSectionTitles) {
					sectionHeaders.add(new MultiPickerHeader(title, false));
				}
				realAdapter = new MultiPickerAdapter();
				adapter = new ExpandableListToListAdapter(realAdapter);			
			}
			
			
			@Override
			public void taskComplete() {
				
				MainMenu.showExtraNav(true);
				itemTable.setAdapter(adapter);
				itemTable.setFastScrollEnabled(true);
				// Header states start false, so they are recomputed from the items' own selection.
				// With no items the range is 0 to -1, no header is touched, and select-all ends up
				// checked.
				updateCheckboxesBottomUp(0, sectionHeaders.size() - 1);
			}
		});
	}

	/**
	 * A header becomes checked only if every item in its section is selected. Example: a section
	 * with 3 items, 2 selected, gets an unchecked header. Then all visible rows are redrawn and
	 * select-all is recomputed.
	 */
	public void updateCheckboxesBottomUp(int startingSection,
			int endingSection) {
		// update all the section checkboxes
		for (int i = startingSection; i <= endingSection; i++) {
			MultiPickerHeader header = sectionHeaders.get(i);
			boolean allChecked = true;
			String key = alphaSortedSectionTitles.get(i);
			List<T> sectionContent = alphaSections.get(key);
			for (T item : sectionContent) {
				if (allChecked && !item.isSelected()) {
					allChecked = false;
					break;
				}
			}
			header.selected = allChecked;
		}

		// update the checkboxes in the children views
		adapter.notifyDataSetChanged();
		updateSelectAllButton();
	}

	/**
	 * Pushes each header's state down onto all items of its section.
	 */
	public void updateCheckboxesTopDown(int startingSection, int endingSection) {
		// update all the section checkboxes
		for (int i = startingSection; i <= endingSection; i++) {
			MultiPickerHeader header = sectionHeaders.get(i);
			String key = alphaSortedSectionTitles.get(i);
			List<T> sectionContent = alphaSections.get(key);
			for (T item : sectionContent) {
				item.setSelected(header.selected);
			}
		}

		// update the checkboxes in the children views
		adapter.notifyDataSetChanged();
		updateSelectAllButton();
	}

	/**
	 * Select-all is checked only when every section header is checked. With zero sections the loop
	 * does not run and it stays checked.
	 */
	void updateSelectAllButton() {
		int endingSection = alphaSections.size() - 1;
		boolean selected = true;
		for (int i = 0; i <= endingSection; i++) {
			MultiPickerHeader header = sectionHeaders.get(i);
			if (!header.selected) {
				selected = false;
				break;
			}
		}
		selectAllButton.setChecked(selected);
	}

	/**
	 * Toggling the filter rebuilds the sections, so hidden items drop out of or return to the
	 * list.
	 */
	public void onFilter(View v) {
		enableFilter = cbFilter.isChecked();
		updateList();
	}

	public void selectAll(View v) {
		if (allowSelectAll) {
			boolean select = selectAllButton.isChecked();
			selectAll(select);
		}
	}

	/**
	 * Filtered-out items keep their state. The listener is called once with only the items whose
	 * state actually changed, and not at all if none changed.
	 */
	public void selectAll(boolean yn) {
		List<Object> changedItems = new ArrayList<Object>();
		// update the data model
		for (T item : items) {
			if(this.filter != null && enableFilter && !filter.useItem(item)){
				continue;
			}
			boolean changed = (item.isSelected() != yn);
			item.setSelected(yn);
			if (changed && listener != null)
				changedItems.add(item);
		}
		// broadcast listener message
		if (listener != null && changedItems.size() > 0) {
			listener.itemPickerSelectionChanged(this,
					changedItems.toArray(new Object[changedItems.size()]));
		}
		// update all the section checkboxes
		updateCheckboxesBottomUp(0, sectionHeaders.size() - 1);
	}

	/**
	 * Maps a group and child position to an item through the section key at that group index.
	 */
	private T getItem(int group, int child) {
		List<String> sortedSectionKeys = alphaSortedSectionTitles;
		TreeMap<String, List<T>> sections = alphaSections;
		String key = sortedSectionKeys.get(group);
		List<T> sectionContent = sections.get(key);
		return sectionContent.get(child);
	}

	public boolean isShowIndex() {
		return showIndex;
	}

	public void setShowIndex(boolean showIndex) {
		this.showIndex = showIndex;
	}

	public boolean isAllowSelectAll() {
		return allowSelectAll;
	}

	public void setAllowSelectAll(boolean allowSelectAll) {
		this.allowSelectAll = allowSelectAll;
	}

	public int getMaxIndexWidth() {
		return maxIndexWidth;
	}

	public void setMaxIndexWidth(int maxIndexWidth) {
		this.maxIndexWidth = maxIndexWidth;
	}

	/**
	 * Builds the result from every item, including ones hidden by the filter, in the original
	 * items order.
	 */
	@Override
	public void onExtraNavPressed() {
		List<T> result = new ArrayList<T>();
		for (T item : items) {
			if (item.isSelected()) {
				result.add(item);
			}
		}
		finishWithResult(result);
	}

	@Override
	public int getBackButtonTitleResource() {
		return R.string.cancel;
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.done;
	}

	/**
	 * A child of -1 marks a section header. For a header, its items are set to match and the
	 * listener receives every item in that section, changed or not. For a row, the item is updated
	 * and only its own header is recomputed.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof CheckBox) {
			CheckBox box = (CheckBox) v;
			boolean isChecked = box.isChecked();
			if (box.child == -1) {
				sectionHeaders.get(box.group).selected = isChecked;
				updateCheckboxesTopDown(box.group, box.group);
				if (listener != null) {
					List<T> sectionItems = alphaSections
							.get(alphaSortedSectionTitles.get(box.group));
					listener.itemPickerSelectionChanged(this, sectionItems
							.toArray(new Object[sectionItems.size()]));
				}
			} else {
				T item = getItem(box.group, box.child);
				item.setSelected(isChecked);
				updateCheckboxesBottomUp(box.group, box.group);
				if (listener != null)
					listener.itemPickerSelectionChanged(this, item);
			}
		}
	}

	public MultiPickerListener<T> getListener() {
		return listener;
	}

	public void setListener(MultiPickerListener<T> listener) {
		this.listener = listener;
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSectionResId() {
		return sectionResId;
	}

	public void setSectionResId(int sectionResId) {
		this.sectionResId = sectionResId;
	}

	public int getRowResId() {
		return rowResId;
	}

	public void setRowResId(int rowResId) {
		this.rowResId = rowResId;
	}

	/**
	 * Reads the activity's shared section structures directly, so it reflects whatever the last
	 * rebuild produced.
	 */
	private class MultiPickerAdapter extends BaseExpandableListAdapter {

		public MultiPickerAdapter() {

		}

		@Override
		public int getGroupCount() {
			return sectionHeaders.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<String> sortedSectionKeys = alphaSortedSectionTitles;
			TreeMap<String, List<T>> sections = alphaSections;
			return sections.get(sortedSectionKeys.get(groupPosition)).size();

		}

		@Override
		public Object getGroup(int groupPosition) {
			return sectionHeaders.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getItem(groupPosition, childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Packs the group into the upper bits. Example: group 2, child 5 gives 2 << 24 = 33554432,
		 * plus 5 = 33554437.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return (groupPosition << 24) + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflate(sectionResId);
			}
			MultiPickerHeader header = sectionHeaders.get(groupPosition);
			CheckBox checkbox = (CheckBox) (convertView
					.findViewById(R.id.checkbox));
			// Positions are written on every bind because views are recycled, and onClick reads
			// them to find the section or item.
			checkbox.group = (short) groupPosition;
			checkbox.child = -1; // this is a section header
			checkbox.setChecked(header.selected);
			checkbox.setText(header.title);
			checkbox.setOnClickListener(MultiPickerActivity.this);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflate(rowResId);
			}
			// Rows alternate colours: even positions are opaque white and odd positions opaque
			// light grey.
			convertView
					.setBackgroundColor((childPosition % 2) == 0 ? 0xFFFFFFFF
							: 0xFFCCCCCC);
			T item = getItem(groupPosition, childPosition);
			CheckBox box = (CheckBox) (convertView.findViewById(R.id.checkbox));
			box.group = (short) groupPosition;
			box.child = (short) childPosition;
			box.setText(item.getPickerItemLabel(pom, getI18N()));
			// Without a listener, the text colour is left as the layout or recycled view set it.
			if (listener != null) {
				box.setTextColor(listener.itemPickerItemColor(item));
			}
			box.setChecked(item.isSelected());
			box.setOnClickListener(MultiPickerActivity.this);
			return convertView;
		}

		/**
		 * Rows are not selectable as list items; selection goes only through the checkbox click
		 * listener.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}

	/**
	 * Orders items by lowercased picker label; a null label counts as "" and sorts first.
	 */
	private class ItemComparator implements Comparator<T> {

		private String notNullLower(String s) {
			return s == null ? "" : s.toLowerCase();
		}

		@Override
		public int compare(T itemA, T itemB) {
			String s1 = notNullLower(itemA.getPickerItemLabel(pom, getI18N())), s2 = notNullLower(itemB
					.getPickerItemLabel(pom, getI18N()));
			return s1.compareTo(s2);
		}
	}
	/**
	 * useItem returning false hides an item from the sections and from selectAll while the filter
	 * checkbox is checked.
	 */
	public interface ItemFilter{
			public boolean useItem(Object item);
	}

}

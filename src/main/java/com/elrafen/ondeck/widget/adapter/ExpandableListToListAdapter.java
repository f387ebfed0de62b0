package com.elrafen.ondeck.widget.adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.SectionIndexer;

import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.iterators.ExpandableListAdapterIDIterator;

import java.util.ArrayList;

/**
 * A thin bridge adapter which flattens an expandable list adapter into a plain list,
 * each group row followed by its child rows.
 * Note this class is thread-UNSAFE.  Do not use it when your data is changing outside the
 * main GUI thread, unless you are sure you are synchronizing your collection updates with
 * all usages of position(), getGroup(), etc.
 *
 */
public class ExpandableListToListAdapter extends BaseAdapter implements SectionIndexer {
	
	private static final String TAG = "ExpandableListToListAdapter";
	
	ExpandableListAdapter proxy;
	boolean empty = false;
	/**
	 * Cached group-plus-child row count, with per-group child counts in counts; -1 means stale.
	 */
	private int cachedCount = -1;	
	/**
	 * Shared result array, reused and overwritten by every indexOf call.
	 */
	int [] index = new int[2];
	
	final int GROUP = 0;
	final int CHILD = 1;
	private int [] counts;
	
	public ExpandableListToListAdapter(final ExpandableListAdapter adapter) {
		proxy = adapter;
		createSectionIndex();
	}
	
	public ExpandableListAdapter getExpandableAdapter() {
		return proxy;
	}
	
	//returns current number of groups plus sum of child counts
	@Override
	public int getCount() {
		// A cached count of 0 is recomputed each call, since only positive values count as cached.
		if(cachedCount > 0)
			return cachedCount;
		int grpCnt = proxy.getGroupCount();
		cachedCount = grpCnt;
		empty = grpCnt == 0;
		counts = new int[grpCnt];
		for(int i = 0; i < grpCnt; i++) {
			counts[i] = proxy.getChildrenCount(i);
			cachedCount +=  counts[i]; 
		}
		return cachedCount;
	}
	
	//returns [group, child]; child is -1 for a group row
	public int [] indexOf(int position) {
		int group = 0;
		int childCount = getCount();
		// Each group takes one row for itself plus one per child; e.g. counts {2,0} gives sizes 3
		// and 1.
		int currentGroupSize = group < counts.length ? counts[group] + 1 : 0;
			
		if(position >= childCount) {
			Log.w(TAG, "indexOf: Asking for child "  + position + ", but there are only " + childCount);
			// Out-of-range positions are clamped to the last row rather than rejected.
			position = childCount -1;
		}
		
		while(position >= currentGroupSize) {
			position -= currentGroupSize;
			group++;
			currentGroupSize = counts[group] + 1;
		}
		// Offset 0 within a group is the group row, giving -1; offset 1 is child 0.
		int groupOffset = position - 1;
		index[0] = group;
		index[1] = groupOffset;
		return index;
	}
	
	@Override
	public Object getItem(int position) {
		int [] pos = indexOf(position);
		return pos[1] == -1 ? proxy.getGroup(pos[0]) : proxy.getChild(pos[0], pos[1]);
	}

	@Override
	public long getItemId(int position) {
		int [] pos = indexOf(position);
		return pos[1] == -1 ? proxy.getGroupId(pos[0]) : proxy.getChildId(pos[0], pos[1]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int [] pos = indexOf(position);
		return pos[1] == -1 ? proxy.getGroupView(pos[0], true, convertView, parent) : proxy
				.getChildView(pos[0], pos[1], true, convertView, parent);
	}
	@Override
	public int getItemViewType(int position) {
		int [] pos = indexOf(position);
		return pos[1] == -1 ? 0 : 1;
	}

	/**
	 * we are KNOWN only for 2 view types group & child
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Gets an iterator for traversing all children in a list view. Very, very approximate and slow.
	 * We spin quickly through all groups until the current ID is found.
	 * @param startingElementID
	 */
	public CircularIterator<Long>getRowIDIterator(final long startingElementID) {
		// Searches children only; when no id matches, group ends at counts.length and the iterator
		// starts past the end. Needs counts, filled by getCount.
		getCount();
		int group = 0;
		int child = 0;
		for(group = 0; group < counts.length; group++) {
			for(child = 0; child < counts[group]; child++) {
				long id = proxy.getChildId(group, child);
				if(id == startingElementID)
					return new ExpandableListAdapterIDIterator(proxy,group,child,counts);
			}
		}
		return new ExpandableListAdapterIDIterator(proxy,group,child,counts);
	}
	@Override
	public void notifyDataSetChanged() {
		// The section index is rebuilt before the counts are dropped; the counts are recomputed
		// lazily on next getCount.
		createSectionIndex();
		cachedCount = -1; //invalidate
		counts = null;
		super.notifyDataSetChanged();
	}
	
	private SectionThumb [] quickIndex = new SectionThumb[0]; 
	public final void setQuickIndexSectionLabels(final SectionThumb [] index) {
		quickIndex = index;
	}
	@Override
	public int getPositionForSection(int section) {
		int max = getCount();
		if(section < quickIndex.length) {			
			// Returns the first row of the section's target group, or 0 when the section is out of
			// range or the group is not found.
			int targetSection = quickIndex[section].targetGroup;
			for(int p = 0; p < max; p++) {
				int [] info = indexOf(p);
				if(info[0] == targetSection)
					return p;
			}
		}
		
		return 0;
	}
	@Override
	public int getSectionForPosition(int position) {
		int desiredTargetGroup = indexOf(position)[0];
		int actualSection = 0;
		for(int s = 0; s < quickIndex.length; s++) {		
			// Returns the position in the array of the last section at or before the row's group.
			if(quickIndex[s].targetGroup <= desiredTargetGroup)
				actualSection = s;
		}
		
		return actualSection;
	}
	@Override
	public Object[] getSections() { 
		return quickIndex;
	}
	public static class SectionThumb {
		public SectionThumb(String lbl, int target) {
			label = lbl;
			targetGroup = target;
		}
		public final String label;
		public final int targetGroup; //which group to map to
		@Override
		public String toString() {
			return label;
		}
	}
	/**
	 * Default implementation: add up to 20 evenly spaced section labels.
	 */
	protected void createSectionIndex() {
		if(proxy instanceof ManagedResultSetTreeAdapter) {
			//we can try indexing. Do we have groups ?
			ArrayList<SectionThumb> sections = new ArrayList<SectionThumb>();
			ManagedResultSetTreeAdapter<?> adapter = (ManagedResultSetTreeAdapter<?>) proxy;
			int nsections = adapter.getGroupCount();
			if(nsections >= 2) {
				// With more than 20 groups the step is fractional; e.g. 50 groups gives step 2.5
				// and labels for groups 0, 2, 5, 7 and so on.
				double m = nsections > 20 ?  ((double) nsections) /20 : 1;
				//scale no more than 20,
				double i;
				for(i = 0; i < nsections; i+= m) {
					if(i>= nsections) break;
					String label = adapter.getGroupLabel((int) i);
					// Non-numeric labels are cut to one letter; labels that are plain integers are
					// kept whole.
					if(label.length() > 1 && !isNumber(label))
						label = label.substring(0, 1); //truncate to first letter					
					sections.add(new SectionThumb(label, (int) i));
				}
				setQuickIndexSectionLabels(sections.toArray(new SectionThumb[sections.size()]));
			}
			
		}
	}
	private boolean isNumber(String str) { 
		boolean result = false;
		try{
			int num = Integer.parseInt(str);
			// Rejects strings that parse but do not round-trip, such as "007" or "+5".
			if(str.equals("" + num))
				result=true;
		}catch(NumberFormatException e) {
			
		}
		return result;
	}
}

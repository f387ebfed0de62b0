/*
 * Presents a list of RosterSection adapters as one flat list. Each global position is mapped to a
 * section and a position inside that section, and items, views and view types are delegated to
 * that section. The total count is summed once in the constructor, so the sections must not change
 * size afterwards.
 */
package com.elrafen.ondeck.activities.attendance;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class RosterTrackingAdapter extends BaseAdapter{

	final ArrayList<RosterSection> sections;
	final int rowCount;
	/**
	 * indexOf reuses this buffer on every call, so the array it returns is overwritten by the next
	 * call and must be read right away.
	 */
	private int[] indexBuffer=new int[2];
	public RosterTrackingAdapter(ArrayList<RosterSection> sections){
		this.sections=sections;
		int cnt=0;
		for (RosterSection section : sections) {
			cnt+=section.getCount();
		}
		rowCount=cnt;
	}

	@Override
	public int getCount() {
		return rowCount;
	}


	/**
	 * Subtracts section sizes until the position falls inside a section. With sections of 5 and 4
	 * rows, position 7 passes section 0 (7-5=2) and gives {1, 2}. The position must be below
	 * getCount(), or the walk runs past the last section.
	 */
	int[] indexOf(int position) {
		indexBuffer[0]=indexBuffer[1]=0;
		// With no sections this returns {0, 0}, but getCount is then 0, so no positions are
		// requested.
		if(sections.size()==0) return indexBuffer;
		int grpSize=sections.get(0).getCount();
		while(position>=grpSize)
		{
			position-=grpSize;
			grpSize=sections.get(++indexBuffer[0]).getCount();
		}
		
		indexBuffer[1]=position;
		return indexBuffer;
	}
	
	@Override
	public Object getItem(int pos) {
		int[] index=indexOf(pos);
		return sections.get(index[0]).getItem(index[1]);
	}

	@Override
	public long getItemId(int row) {
		return row;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		int[] index=indexOf(pos);
		return sections.get(index[0]).getView(index[1], convertView, parent);
	}
	
	@Override
	public int getItemViewType(int pos) {
		int[] index=indexOf(pos);
		return sections.get(index[0]).getItemViewType(index[1]);
	}
	@Override
	public int getViewTypeCount() {
		// Matches RosterSection's three view types. Every section uses the same type numbers 0 to
		// 2, so recycled views can move between sections.
		return 3;
	}

}

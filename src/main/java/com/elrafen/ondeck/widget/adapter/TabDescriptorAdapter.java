/*
 * Supplies one ImageView per tab descriptor, using the tab's icon drawable as its background. Item
 * ids are simply positions. Only the three-argument constructor sets the context and the tab list;
 * the no-argument one leaves them null, so getCount and getView need the first.
 */
package com.elrafen.ondeck.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elrafen.db.POM;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.util.ArrayList;

public class TabDescriptorAdapter extends BaseAdapter{
	
	Context context;
	POM pom;
	private ArrayList<TabDescriptor> tabs;
	public TabDescriptorAdapter(Context context, POM pom, ArrayList<TabDescriptor> tabs){
		this.context =context;
		this.pom = pom;
		this.tabs = tabs;
	}
	
	public TabDescriptorAdapter() {		
	}
	@Override
	public int getCount() {		
		return tabs.size();
	}

	@Override
	public TabDescriptor getItem(int item) {		
		return tabs.get(item);
	}

	@Override
	public long getItemId(int row) {	
		// The id is the position.
		return row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		// The cast assumes any recycled view is an ImageView this adapter created.
		ImageView view =  (ImageView) convertView;
		// The icon is set on new views and on reused views alike.
		if(convertView == null){
			view = new ImageView(context);
			// The scale type is set only when a view is created; a reused view keeps the one it
			// was made with.
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setBackgroundResource(tabs.get(position).getIconDrawable());
			return view;
		}else{
			view.setBackgroundResource(tabs.get(position).getIconDrawable());
		return convertView;
		}
		
	}

}

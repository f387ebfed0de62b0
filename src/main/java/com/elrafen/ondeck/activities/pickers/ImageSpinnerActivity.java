/*
 * Shows a spinner whose rows are the drawable resources passed in as imageids. The constructor
 * wraps each id in a one-entry map under "Image" for a SimpleAdapter. populateView builds that
 * adapter with getView overridden to load the image by position from items, and
 * onActivityCameToTop attaches it to the spinner.
 */
package com.elrafen.ondeck.activities.pickers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageSpinnerActivity extends NestedActivityWithResults<Integer> {
	private static final String TAG = "ImageSpinnerActivity";
	private Spinner spinner;
	private SimpleAdapter adapter;
	private List<Map<String, Integer>> data = new ArrayList<Map<String, Integer>>();
	private LayoutInflater inflater;
	private List<Integer> items;

	public ImageSpinnerActivity(OnDeckTabActivity activity, ViewGroup root, List<Integer> imageids) {
		super(activity, R.layout.image_spinner, root);
		
		items = imageids;
		
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Builds one map per id, in the same order as items, so a row position indexes both lists
		// alike.
		for (Integer x : imageids) {
			Map<String, Integer> map = new HashMap<String, Integer>();

			map.put("Image", x);

			data.add(map);
		}
	}

	@Override
	public void populateView(View v) {
		spinner = (Spinner) v.findViewById(R.id.spinner);

		adapter = new SimpleAdapter(v.getContext(), data, R.layout.image_spinner_item, new String[] { "Image" },
				new int[] { R.id.image }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				
				// Reuses a recycled row when the spinner supplies one and inflates a new one
				// otherwise.
				if (v == null) {
					v = inflater.inflate(R.layout.image_spinner_item, null);
				}
				
				// The image comes from items by position; the map data only takes part where
				// SimpleAdapter binds rows itself, such as the dropdown.
				int imgresid = items.get(position);

				Log.d(TAG, String.format("populateView: position=%d, resid=%d", position, imgresid));

				ImageView iv = (ImageView) v.findViewById(R.id.image);		
				iv.setImageResource(imgresid);

				return v;
			}
		};
	}

	@Override
	public void onActivityCameToTop() {
		// populate the spinner with the adapter
		spinner.setAdapter(adapter);
	}

	public void onDone(View v) {

		Log.d(TAG, "onDone");

	}

}

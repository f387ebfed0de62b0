/*
 * Lists the meets the active team attended under year headings in an expandable list, and opens a
 * detail screen for a tapped meet. Each time the screen returns to the top, a progress task
 * fetches the meet list unless year headers are already cached. It buckets the meets by calendar
 * year into a TreeMap of TreeSets and flattens that into parallel header and section arrays for
 * the adapter. A failed or unparsable fetch shows an error dialog and installs no new adapter.
 */
package com.elrafen.ondeck.activities.results;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.rest.ConstantDataRow;
import com.elrafen.ondeck.rest.DataRow;
import com.elrafen.ondeck.rest.DataRowSetExpandableListAdapter;
import com.elrafen.ondeck.rest.JSONArrayRequest;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.Function1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

// Attended meets are grouped into a map of year -> sorted set of MeetInfo.
// Years and the meets within each year are listed newest first, and the
// adapter's circular iterator is used to navigate between meet details.

public class PastMeetsActivity extends NestedActivity {

private	final static Logger log = Logger.getLogger("PastMeetsActivity");

ExpandableListView meetList;

POM pom;
private Handler handler;

/**
 * headers[i] and sections[i] always describe the same year.
 */
private	DataRow[] headers;
private MeetInfo[][] sections;

private DataRowSetExpandableListAdapter<DataRow, MeetInfo> adapter;

public		PastMeetsActivity (final POM pom, OnDeckTabActivity tabActivity, ViewGroup owningViewGroup)
	{
	super(tabActivity,  R.layout.past_meets, owningViewGroup);
	this.pom = pom;
	}

@Override
public void		populateView (View	view)
	{
	handler = new Handler();
	meetList = (ExpandableListView) view.findViewById(R.id.past_meets_list);
	meetList.setEmptyView(findViewById(R.id.past_meets_empty));
	meetList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
		public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
			// The iterator starts at the tapped meet so the detail screen can step through the
			// adapter's meets from there.
			CircularIterator<MeetInfo> iterator = adapter.getCircularIterator(groupPosition, childPosition);
			invokeMeetActivity(iterator);
			return true;
			}
		});
	
	}

private		void	invokeMeetActivity (final CircularIterator<MeetInfo> iterator)
	{
	NestedActivity activity = new PastMeetsDetailActivity(pom, getActivity(), getRootViewGroup(), iterator);
	startNestedActivity(activity);
	}

private	boolean		loadMeets()
	{
	// Only a non-empty header array counts as cached; an empty result is fetched again.
	if(headers != null && headers.length > 0)
		{
		return true;
		}
	
	final ArrayList<MeetInfo> meets = new ArrayList<MeetInfo>();
	
	final int teamID = (int) MainMenu.getActiveTeam(pom).dbid.get();
	final ConnectionProfile profile = ConnectionProfile.profileFactory.make();
	final String url = profile.getUriForMeetsAttended(teamID);
	
	// A one-element array lets the anonymous callback report success to this method.
	final boolean[] ok = new boolean[1];
	
	(new JSONArrayRequest(url,  new Function1<Object, JSONArray>()
		{
		public Object	apply (JSONArray data)
			{	
			try
				{
				int cnt = data.length();
				for(int i = 0; i < cnt; ++i)
					{
					MeetInfo mi = new MeetInfo(data.getJSONObject(i));
					meets.add(mi);
					}
				// Set only after every row has parsed, so a bad row discards the whole batch.
				ok[0] = true;
				}
			catch (JSONException e)
				{
				log.log(Level.SEVERE, "Failed to load meet info", e);
				}
			return null;
			}
		}, new Function1<Object, Exception>()
			{
			public Object	apply (Exception e)
				{
				log.log(Level.SEVERE, "Failed to get meet list!", e);
				return null;
				}
			})).process();
	
	// The flag is read as soon as process() returns.
	if (ok[0])
		{
		final TreeMap<Integer, TreeSet<MeetInfo>> meetMap = new TreeMap<Integer, TreeSet<MeetInfo>>();
		fillMeetMap(meets, meetMap);
		extractHeadings(meetMap);
		extractSections(meetMap);
		}
	
	return ok[0];
	}

private void		extractHeadings(TreeMap<Integer, TreeSet<MeetInfo>> meetMap)
	{
	ArrayList<DataRow> h = new ArrayList<DataRow>(meetMap.size());

	for(Integer k : meetMap.keySet())
		{
		h.add(new ConstantDataRow("year", Integer.toString(k)));
		}
	
	// TreeMap keys ascend, so reversing puts the newest year first.
	Collections.reverse(h);
	
	headers = h.toArray(new DataRow[h.size()]);
	}

private void		extractSections(TreeMap<Integer, TreeSet<MeetInfo>> meetMap)
	{
	final int nsections = meetMap.size();
	ArrayList<ArrayList<MeetInfo>> s = new ArrayList<ArrayList<MeetInfo>>(nsections);
	
	for(TreeSet<MeetInfo> meetsInSection : meetMap.values())
		{
		ArrayList<MeetInfo> section = new ArrayList<MeetInfo>(meetsInSection.size());
		for(MeetInfo meet : meetsInSection)
			{
			section.add(meet);
			}
		// Within a year, the TreeSet's natural MeetInfo order, newest first; meets that compare
		// equal collapse into one.
		s.add(section);
		}

	// Reversed like the headers so the section order matches them index for index.
	Collections.reverse(s);
	
	sections = new MeetInfo[nsections][];
	for(int i = 0; i < nsections; ++i)
		{
		sections[i] = s.get(i).toArray(new MeetInfo[0]);
		}
	}
	
private void		fillMeetMap(ArrayList<MeetInfo> meets, TreeMap<Integer, TreeSet<MeetInfo>> meetMap)
	{
	for(MeetInfo meet : meets)
		{
		// Date.getYear() counts from 1900, so adding 1900 gives the calendar year, for example 119
		// becomes 2019.
		Integer key = meet.date.getYear() + 1900;
		TreeSet<MeetInfo> value = meetMap.get(key);
		if(value == null)
			{
			value = new TreeSet<MeetInfo>();
			meetMap.put(key, value);
			}
		value.add(meet);
		}
	}

@Override
public void		onActivityCameToTop()
	{
	showProgress("Loading meets...", new Task()
	{

	public void	run()
		{
		// Cleared first so a failed reload leaves taskComplete nothing to install and the list
		// keeps its previous adapter.
		adapter = null;
		if(!loadMeets())
			{
			showNetworkError();
			}
		
		else
			{
			adapter = new DataRowSetExpandableListAdapter<DataRow, MeetInfo>
				(headers, sections, getActivity(), R.layout.past_meets_section, R.layout.past_meets_row);
			}
		}
		
	@Override
	public void		taskComplete()
		{
		if(meetList != null && adapter != null)
			{
			meetList.setAdapter(adapter);
			}
		
		}
	});
	}

private	void	showNetworkError()
	{
	handler.post(new Runnable()
	{
	public void run()
		{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ok, null);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.times_rest_failure_general);
		final AlertDialog dialog = builder.create();
		dialog.show();			
		}});
	}


@Override
public int		getHelpHTMLResource ()
	{
	return R.string.past_meets_help_coach;
	}

}

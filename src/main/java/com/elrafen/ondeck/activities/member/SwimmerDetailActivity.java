/*
 * Shows one swimmer at a time from a circular set of members: a header of personal fields and a
 * photo, plus one expandable list that switches among four tabs. Best times and meets swum are
 * fetched from a remote service using the member's IDCard value and the active team's dbid.
 * Attendance and future meets are built from local joins through the POM. Each tab's adapter is
 * built lazily inside a progress task and cached until clearTabs drops it after a move to another
 * member or a return to the top. The member iterator and the selected tab are static, so the
 * constructor must set members before populateView runs, and the tab choice outlives an instance.
 */
package com.elrafen.ondeck.activities.member;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elrafen.constants.Course;
import com.elrafen.constants.MediaType;
import com.elrafen.db.Expression;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.psuedo.IntFunction;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.account.AccountDetailActivity;
import com.elrafen.ondeck.activities.attendance.EditAttendanceActivity;
import com.elrafen.ondeck.activities.attendance.MultipleWorkoutDetailActivity;
import com.elrafen.ondeck.activities.results.PastMeetHistoryActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Workout;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.iterators.StaticSetIterator;
import com.elrafen.ondeck.media.LoadImageTask;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.rest.AbstractDataRow;
import com.elrafen.ondeck.rest.DataRow;
import com.elrafen.ondeck.rest.DataRowSetExpandableListAdapter;
import com.elrafen.ondeck.rest.EventKey;
import com.elrafen.ondeck.rest.JSONArrayRequest;
import com.elrafen.ondeck.rest.JSONObjectRequest;
import com.elrafen.ondeck.rest.MeetInfo;
import com.elrafen.ondeck.rest.RawCourseField;
import com.elrafen.ondeck.rest.Splash;
import com.elrafen.ondeck.rest.Swimmer;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.util.Field;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;
import com.elrafen.util.Function1;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detailed information about the swimmer.
 *
 */
public class SwimmerDetailActivity extends NestedActivity
{

	/**
	 * Database handle passed to the constructor; every local lookup, join and save in this class
	 * goes through it, including resolving the member's linked location, groups, photo and
	 * account.
	 */
	private POM em;
	
	/**
	 * Tab indices stored in displayTab and dispatched by showTab; TAB_BEST is 0, the value
	 * canActivityExit resets to.
	 */
	private static final int TAB_BEST=0;
	private static final int TAB_MEETS=1;
	private static final int TAB_FUTURE=2;
	private static final int TAB_ATTENDANCE=3;
	
	/**
	 * On initial creation, there is a list of '0 or more' people to iterate through. During operation we can move 
	 * forward and back to display all of the people in the set. The list is set by the constructor.
	 */
	public static CircularIterator<Member> members=null;
	
	/**
	 * Static, so the selected tab carries over to the next instance created; each showTab...
	 * method sets it before loading, and showTab reloads whichever tab it names.
	 */
	private static int displayTab=0;
	
	/**
	 * Per-tab adapters built lazily by the init methods; null means not yet loaded for the current
	 * member. Each init method does nothing if its adapter is already set, and clearTabs nulls all
	 * four to force a reload.
	 */
	public ManagedResultSetTreeAdapter<ObjectArrayResultRow> attendanceAdapter=null;
	public DataRowSetExpandableListAdapter meetsSwumAdapter=null;
	public DataRowSetExpandableListAdapter bestTimesAdapter=null;
	public ManagedResultSetTreeAdapter<ObjectArrayResultRow> futureMeetsAdapter=null;
	
	private TUTextView emptyTextView;
	private ExpandableListView tabbedList;
	private RadioButton attendanceButton;
	private RadioButton besttimesButton;
	private RadioButton futuremeetsButton;
	private RadioButton meetsButton;
	private ImageView photoView;
	private TUButton moveUpButton;
	
	private Handler handler;
	
	/**
	 * When true, gotoAccount finishes this activity instead of opening a new account screen; set
	 * through setBackToAccount, false by default.
	 */
	private boolean backToAccount=false;
	

	/**
	 * Stores the iterator in the static members field, so constructing any instance replaces the
	 * set seen by all others; populateView throws unless this has happened.
	 */
	public SwimmerDetailActivity(POM em,OnDeckTabActivity parentActivity, ViewGroup root, CircularIterator<Member> targetList)
	{
		super(parentActivity, R.layout.swimmer_detail, root);
		this.em=em;
		members=targetList;

    }
	
	Logger log = Logger.getLogger("OnDeck");
	
    @Override
    public void populateView(View myView)
    {
    	// Fails fast when no iterator was supplied, since fillView, the tab loaders and every
    	// navigation handler read members.current().
    	if (members==null)
    	{
    		throw new RuntimeException("Please start SwimmerDetail with activateSwimmerDetailActivity()");
    	}
    	
    	attendanceButton=(RadioButton)findViewById(R.id.swimmer_detail_attendance_tab);
    	besttimesButton=(RadioButton)findViewById(R.id.swimmer_detail_besttimes_tab);
    	futuremeetsButton=(RadioButton)findViewById(R.id.swimmer_detail_future_meets_tab);
    	meetsButton=(RadioButton)findViewById(R.id.swimmer_detail_meets_tab);
    	
    	tabbedList=(ExpandableListView)findViewById(R.id.swimmer_detail_view_list);
    	
    	emptyTextView=(TUTextView)findViewById(R.id.swimmer_detail_empty);
    	// Registering the empty view lets the tab methods and showNetworkError report no data or a
    	// failure by changing this text while the list has no rows.
    	tabbedList.setEmptyView(emptyTextView);
    	photoView=(ImageView)findViewById(R.id.swimmer_detail_view_photo);
    	
    	moveUpButton=(TUButton)findViewById(R.id.swimmer_detail_view_move_up_button);
    	
    	// A Handler created this way binds to the looper of the thread running populateView;
    	// showNetworkError posts through it so the text change runs on that thread.
    	handler=new Handler();
    }

    @Override
    public void onActivityCameToTop()
    {
    	// Member fields are refreshed first, then clearTabs drops the cached adapters and reloads
    	// the tab in displayTab, so returning from an edit screen shows current data.
    	this.fillView();

    	// If a user can't edit members, hide the button. Note - we COULD do this during population
    	// but this allows users to change credentials while the page/app is open. 
    	moveUpButton.setVisibility(MainMenu.getActiveUser().canEditMembers() ? View.VISIBLE : View.INVISIBLE);
    	
    	// clear any saved data from tabs
    	clearTabs();
    }
    
    private void showTab()
    {
    	// The text is reset here and again in each tab method, so an earlier network-error message
    	// does not linger over a tab that has no rows.
    	emptyTextView.setText(R.string.no_matching_data);
        switch(displayTab)
        {
        case TAB_BEST:
        	showTabSwimmerBestTimes(null);
        	break;
        case TAB_MEETS:
        	showTabSwimmerMeets(null);
        	break;
        case TAB_FUTURE:
        	showTabSwimmerFutureMeets(null);
        	break;
        case TAB_ATTENDANCE:
        	showTabSwimmerAttendance(null);
        	break;
        default:
        	break;
        }
    }
    
    
    
    @Override
    public boolean canActivityExit()
    {
    	// Resets the shared tab choice so the next swimmer detail opens on best times.
    	displayTab=0;
    	return true;
    }
    
    
    /**
     * populate our fields with data. 
     */
    private  void fillView()
    {
    	// Precondition check.
    	if(members==null || members.current()==null)
    	{
    		// Returns without touching any views, so whatever was shown before stays on screen.
    		return;
    	}
    	Member currentMember = members.current();
    	
    	setTextField(R.id.swimmer_detail_view_name,currentMember.getPreferredName());
    	setTextField(R.id.swimmer_detail_view_dob,currentMember.dob.asLocalizedMonthDay());
    	// Linked location and group names are resolved through em by reading the NAME property of
    	// each referenced object.
    	setTextField(R.id.swimmer_detail_view_location,currentMember.location.get(NamedRemoteObject.NAME, em));
    	setTextField(R.id.swimmer_detail_view_roster_group,currentMember.roster.get(NamedRemoteObject.NAME,em));
    	setTextField(R.id.swimmer_detail_view_billing_group,currentMember.billingGroup.get(NamedRemoteObject.NAME,em));    	
    	setTextField(R.id.swimmer_detail_view_subbilling_group, currentMember.subbillingGroup.get(NamedRemoteObject.NAME,em));
    	setTextField(R.id.swimmer_detail_view_USSNO, currentMember.IDCard.get());
    	setTextField(R.id.swimmer_detail_view_dv_cert_group, currentMember.dateDivingCertified.asLocalizedDate("--"));
		// The photo is refreshed together with the text, so moving to another member does not
		// leave the previous member's picture.
		updatePhoto();
    }
    
    private void updatePhoto()
    {
		MediaFile mf = members.current().photo.get(em);
		if (mf!=null)
		{
			// The decode size is taken from the photo view's layout params, so the image is sized
			// to the view's declared width and height.
			int w = photoView.getLayoutParams().width;
			int h= photoView.getLayoutParams().height;
			MediaFileUtil.loadOrSetCenteredImage(em, mf, w, h, photoView);
		}
		else
		{
			// Members without a linked MediaFile get the bundled placeholder image.
			photoView.setImageResource(R.drawable.swimmerdetail_nophoto);
		}
    }

    private void setTextField(int textViewID, String value)
    {
    	TextView v = (TextView)this.findViewById(textViewID);
    	v.setText(value);
    }
    
    /* ----------------------------------------------------
     * Button interaction methods.
     */
    
    /**
     * Display the dates the swimmer showed up. 
     * 
     * @param v Ignored.
     */
    public void showTabSwimmerAttendance(View v) {
    	displayTab=TAB_ATTENDANCE;
    	emptyTextView.setText(R.string.no_matching_data);
    	
        // The work is split in two: run builds the adapter, querying em or the remote service, and
        // taskComplete attaches it to the list, wires clicks and expands the groups.
        showProgress(getString(R.string.loading), new Task() {

			@Override
			public void run(){
				// The previous tab's click handler is detached before loading, so it cannot act on
				// the list while another tab's adapter is being built.
				tabbedList.setOnChildClickListener(null);
				// Covers the last 10 days; the argument reaches TimestampUtil.daysFromToday as a
				// negative offset.
				initAttendanceTabAdapter(10);
			}

			@Override
			public void taskComplete() {
				tabbedList.setAdapter(attendanceAdapter);
				ExpandableListView.OnChildClickListener l = new ExpandableListView.OnChildClickListener(){

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						
						// user clicked on a child, i.e. a specific day's attendance. Send them to the
						// workout detail.
						ObjectArrayResultRow row = (ObjectArrayResultRow)parent.getAdapter().getItem(childPosition+1);
						// The workout count column of the tapped row picks the route: exactly one
						// workout opens that workout's attendance editor, and any other count
						// opens the per-day workout list.
						int workoutNumColIdx = row.getColumnIndex(DB.workout.id.count());
						int workouts = (Integer)row.getObject(workoutNumColIdx);
						
						if (workouts==1)
						{
							// 1 practice on this day - directly to edit screen. 
							int dateColIdx = row.getColumnIndex(DB.workout.dateTimeAttendanceTaken.dateTrunc());
							Date date = (Date)row.getObject(dateColIdx);
							long memberID = members.current().id.get();
							
							// A second join finds this member's workout on the tapped day; because
							// the count was 1, the first result row holds that workout's id.
							ObjectManagedJoin join = new ObjectManagedJoin();
							join.setColumns(DB.workout.id,DB.workout.dateTimeAttendanceTaken.dateTrunc());
							join.setJoinColumns(DB.tally.workout);
							join.setCondition(DB.workout.dateTimeAttendanceTaken.dateTrunc().equalCriteria(date), DB.tally.swimmer.equalCriteria(memberID));

							ManagedResultSet<ObjectArrayResultRow> results = em.getManagedResult(join);
				    		long workoutID = results.get(0, DB.workout.id);

				    		Workout w = new Workout();
				    		// If the workout is not found locally, nothing opens and the handler
				    		// falls through to return false.
				    		boolean found = em.findAny(w, ManagedObject.ID, workoutID);
				    		if(found)
				    		{
					    		EditAttendanceActivity editActivity = new EditAttendanceActivity(em,getActivity(), getRootViewGroup(), w);
					    		startNestedActivity(editActivity);
				    		}
				    		
						}
						else
						{
							int dateCol = row.getColumnIndex(DB.workout.dateTimeAttendanceTaken.dateTrunc());
							Date date = (Date)row.getObject(dateCol);
							
							long memberID = members.current().id.get();
							
							Member m = new Member();
							// Re-fetches the member by id and hands it to the multi-workout
							// screen, together with whether the active user may edit attendance.
							boolean found = em.findAny(m, ManagedObject.ID, memberID);
							if(found)
							{
					    		// More than 1 practice this day - give list options. 
					    		MultipleWorkoutDetailActivity workoutActivity = 
					    				new MultipleWorkoutDetailActivity(em,getActivity(), getRootViewGroup(), m,date,MainMenu.getActiveUser().canEditAttendance());
					    	
					    		startNestedActivity(workoutActivity);
					    		return true;
							}
						}
						return false;
					}};
					
				// parents can't click on the attendance. 
				if (!Dependencies.isParent.make().booleanValue())
				{
					tabbedList.setOnChildClickListener(l);
				}
				// Zero indicator bounds hide the group indicator on this tab, as on the future
				// meets tab; the meets and best times tabs use 5dp to 30dp.
				tabbedList.setIndicatorBounds(0, 0);
				
				// Groups are expanded only after the adapter is attached, since expandAll reads
				// the group count from the list's current adapter.
				expandAll();
				
				// Checking the radio button here keeps the tab bar in step when the tab was opened
				// by showTab rather than by a tap.
				attendanceButton.setChecked(true);
			}
        });
    }
    
    
    
    /**
     * Show the meets that the swimmer has competed in, each with the swims
     * from that meet. 
     * @param v ignored.
     */
    public void showTabSwimmerMeets(View v)
    {
    	displayTab=TAB_MEETS;
    	emptyTextView.setText(R.string.no_matching_data);
    	
    	showProgress(getString(R.string.loading), new Task() {			

			@Override
			public void run() 
			{
				tabbedList.setOnChildClickListener(null);
				initMeetsSwumAdapter();
			}

			@Override
			public void taskComplete()
			{
				tabbedList.setAdapter(meetsSwumAdapter);

				tabbedList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
				{

					@Override
					public boolean onChildClick(ExpandableListView parent,View v,
												int groupPosition, int childPosition, long id) 
					{
						// The adapter supplies an iterator over the swims for the tapped position,
						// so the history screen can step through them; the final flag is false on
						// this tab and true on best times.
						CircularIterator<Splash> results = meetsSwumAdapter.getCircularIterator(groupPosition, childPosition);
						
			    		PastMeetHistoryActivity resultActivity = new PastMeetHistoryActivity(em,
			    				getActivity(), getRootViewGroup(), results, members.current(), false);			    		
			    		startNestedActivity(resultActivity);
						return true;
					}
				});
			
				tabbedList.setIndicatorBounds(MainMenu.DPToPixels(5),
						MainMenu.DPToPixels(30));
				
				expandAll();
				
				meetsButton.setChecked(true);
			}
        });    	
    }

    
    /**
     * Replace the contents of the list with the best times for
     * this swimmer.
     * @param v Ignored.
     */
    public void showTabSwimmerBestTimes(View v)
    {
    	displayTab=TAB_BEST;
    	emptyTextView.setText(R.string.no_matching_data);
    	
    	showProgress(getString(R.string.loading), new Task() {
			

			@Override
			public void run() {
				tabbedList.setOnChildClickListener(null);
				
				initBestTimesAdapter();
				
			}

			@Override
			public void taskComplete() {
				tabbedList.setAdapter(bestTimesAdapter);
				tabbedList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

					@Override
					public boolean onChildClick(ExpandableListView parent,View v,
												int groupPosition, int childPosition, long id) 
					{

						if (bestTimesAdapter!=null)
						{
							CircularIterator<Splash> results = bestTimesAdapter.getCircularIterator(groupPosition,childPosition);
							
				    		PastMeetHistoryActivity resultActivity = new PastMeetHistoryActivity(em,
				    				getActivity(), getRootViewGroup(), results, members.current(), true);		    		
				    		startNestedActivity(resultActivity);
						}
						
						return true;
					}
				});

				tabbedList.setIndicatorBounds(MainMenu.DPToPixels(5),
						MainMenu.DPToPixels(30));
				
				expandAll();
				
				besttimesButton.setChecked(true);
			}
        });
    }
    
    /**
     * Show the meets that the swimmer is planned to attend by virtue of placing into events. 
     */
    public void showTabSwimmerFutureMeets(View v)
    {
    	displayTab=TAB_FUTURE;
    	emptyTextView.setText(R.string.no_matching_data);
    	showProgress(getString(R.string.loading), new Task() {

			@Override
			public void run() {
				tabbedList.setOnChildClickListener(null);
				initFutureMeetsAdapter();
			}

			@Override
			public void taskComplete() {
				
				// No child click handler is attached on this tab, and run cleared the old one, so
				// future meet rows do nothing when tapped.
				tabbedList.setAdapter(futureMeetsAdapter);
				tabbedList.setIndicatorBounds(MainMenu.DPToPixels(0),
						MainMenu.DPToPixels(0));
				
				expandAll();
				
				futuremeetsButton.setChecked(true);
			}
        });
    }
    
    
    /**
     * Ask the list view to expand all sections. 
     */
    private void expandAll()
    {
    	// Uses whatever adapter is attached; when a loader left its adapter null, for instance
    	// after a network error, there is none and only a debug line is logged.
    	ExpandableListAdapter ela = tabbedList.getExpandableListAdapter();
    	if (ela!=null)
    	{
	    	int ngroups = ela.getGroupCount();
			for(int i=0; i < ngroups; i++)
			{
				tabbedList.expandGroup(i);
			}
    	}
    	else
    	{
    		Log.d("OnDeck", "expandAll: ela was null");
    	}
    }
    
    public void nextMember(View v)
    {
    	Member m = members.current();
    	// Identity comparison: the tabs are cleared and reloaded only when the iterator moved to a
    	// different object. With a one-member set, for example, the cached adapters are kept.
    	// fillView runs either way.
    	if(members.next()!=m)
    	{
    		clearTabs();
    	}
    	this.fillView();
    }
    public void previousMember(View v)
    {
    	Member m = members.current();
    	if(members.previous()!=m)
    	{
    		clearTabs();
    	}
       	this.fillView();
    }
    
    //---------------- LAZY LOADERS

    private void clearTabs()
    {
    	// Nulling all four adapters makes every init method rebuild on next use; showTab then
    	// reloads only the tab in displayTab.
    	attendanceAdapter = null;
    	meetsSwumAdapter=null;
    	bestTimesAdapter=null;
    	futureMeetsAdapter=null;
    	
    	showTab();
    }
    
   
    /*--------------------------------------------------
     * Move up button
     */
    public void gotoAccount(View v){
    	if(backToAccount == true){
    		// The account launched this activity, so just return.
    		this.finish();
    	}
    	else{
    		// Otherwise the member's account opens in a new nested screen, wrapped in a
    		// one-element StaticSetIterator because AccountDetailActivity takes an iterator of
    		// accounts.
    		Member m = members.current();
    		
    		Account act = m.account.get(em);
    		AccountDetailActivity ada=
    				new AccountDetailActivity(em, getActivity(), getRootViewGroup(), new StaticSetIterator<Account>(new Account[]{act}));
    		startNestedActivity(ada);
    	}
    }
    
    public void moveUp(View v)
    {    	
    	// Permission is checked again at tap time, because button visibility is only updated when
    	// the screen comes to the top.
    	if (!MainMenu.getActiveUser().canEditMembers())
    	{
    		showMessage(getActivity().getResources().getString(R.string.permission_member));
    	}
    	else
    	{
	    	Member m = members.current();
	    	SwimmerEditActivity sea = new SwimmerEditActivity(em,getActivity(),getRootViewGroup(),m);
	    	startNestedActivity(sea);
    	}
    }

	/**
	 * Builds the attendance tree from local data: one row per day on which attendance was taken
	 * for this member within the last ndays days, newest first.
	 */
	public void initAttendanceTabAdapter(int ndays) {
		
		if (attendanceAdapter==null)
		{
			long memberID = members.current().id.get();

			DateProperty<?> dateColumn = DB.workout.dateTimeAttendanceTaken.dateTrunc();
			
			ObjectManagedJoin join= new ObjectManagedJoin();
			
			// A literal column with the same header text on every row, passed as the adapter's
			// grouping column, so all days fall under one section.
			StringProperty<?> section = Expression.literal(dateColumn, getString(R.string.swimmer_attendance),"header");
			
			// Raw SQL for expected workouts: the day's workouts minus the member's visitor
			// tallies. For example, 3 workouts with 1 visitor tally gives 2.
			IntFunction expected = Expression.rawIntExpression(DB.tally.creditQuarters, "count(workout.id) - sum(tally.visitor)", "expected");
			
			// Credit is the sum of credit quarters times 0.25, so 6 quarters show as 1.5; the
			// workout count column is the one the click handler reads.
			join.setColumns(section,dateColumn,DB.tally.creditQuarters.sumTimesDouble("credit", 0.25),DB.workout.id.count(),expected);
			join.setJoinColumns(DB.tally.workout);
			join.setCondition(DB.workout.dateTimeAttendanceTaken.geCriteria(TimestampUtil.daysFromToday(-ndays), true),
							  DB.tally.swimmer.equalCriteria(memberID));
			join.setOrder(DB.workout.dateTimeAttendanceTaken.orderDesc());
			// Include workouts per day.
			join.setColumnUngrouped(expected);
						
			// Execute query   
			ManagedResultSet<ObjectArrayResultRow> results = em.getManagedResult(join);
			attendanceAdapter = new ManagedResultSetTreeAdapter<ObjectArrayResultRow>(getActivity(), em,
			    		R.layout.swimmer_detail_attendance_header, R.layout.swimmer_detail_attendance_row, section, null, results);
		}
	}
	
	private void initFutureMeetsAdapter()
	{
		if (futureMeetsAdapter==null)
		{
			long memberID = members.current().id.get();
			Date now = new Date();
			
			ObjectManagedJoin join= new ObjectManagedJoin();
			
			// Meet id times 0.0 sums to 0 on every row, giving all meets the same grouping value
			// and so one shared section; DB.meet.id is passed to the adapter alongside it.
			DoubleProperty<?> grouping = DB.meet.id.sumTimesDouble("donothing", 0.0);
			
    		// Each result row is one meet with the count of this member's event entries in it,
    		// joining event_entry to event to meet; rows come out soonest start date first.
    		join.setColumns(grouping, DB.meet.id, DB.meet.name, 
    				DB.meet.startDate,
    				DB.event_entry.event.count());
    		
    		join.setJoinColumns(DB.event_entry.event,DB.event.meet);
    		
    		// meets that ended within the last three days or later
    		join.setCondition(DB.meet.endDate.geCriteria(new Date(now.getTime()-259200000L)),
							  DB.event_entry.indSwimmer.equalCriteria(memberID));
    		
    		join.setOrder(DB.meet.startDate.orderAsc());
    							
			// Execute query and process results.
        	ManagedResultSet<ObjectArrayResultRow> results = em.getManagedResult(join);
			futureMeetsAdapter = new ManagedResultSetTreeAdapter<ObjectArrayResultRow>(getActivity(), em,
		    		R.layout.collapsed_section_header, R.layout.swimmer_detail_future_meets_row, grouping, DB.meet.id, results);
		}

	}
	
	/**
	 * Section heading row for the best times tab, with one shared instance per course, so the
	 * TreeSet in initBestTimesAdapter holds each course at most once and orders headings by
	 * Course's natural order.
	 */
	private static class CourseDataRow
	extends AbstractDataRow
	implements Comparable<CourseDataRow>
	{

		private static final RawCourseField courseField = new RawCourseField("course");
		private static final Field[] fields = {courseField};
		public static final CourseDataRow SCY = new CourseDataRow(Course.SCY);
		public static final CourseDataRow SCM = new CourseDataRow(Course.SCM);
		public static final CourseDataRow LCM = new CourseDataRow(Course.LCM);
		
		public static CourseDataRow rowForCourse(Course c)
		{
			// SCY, SCM and LCM map to their shared rows; any other value, including null, maps to
			// SCY.
			return c==Course.SCY ? SCY :
					(c==Course.SCM ? SCM : (c==Course.LCM ? LCM : SCY));
		}
		
		public final Course course;

		private CourseDataRow(Course c)
		{
			course = c;
		}
		
		@Override
		public Field[] getFields() {
			return fields;
		}

		@Override
		public Course get(RawCourseField f) {
			return course;
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality and hashing use only the course, matching compareTo, which is what TreeSet
			// relies on to drop duplicates.
			return this==o || (o!=null && o instanceof CourseDataRow && this.course==((CourseDataRow)o).course);
		}

		@Override
		public int hashCode()
		{
			return course.hashCode();
		}

		@Override
		public int compareTo(CourseDataRow courseDataRow)
		{
			return this.course.compareTo(courseDataRow.course);
		}
	}

	/**
	 * Best times come from the remote swimmer-times request; a null result shows the network error
	 * and leaves the adapter null, so the next call tries again.
	 */
	private void initBestTimesAdapter()
	{
		if (bestTimesAdapter==null)
		{
			// Keep the best time per event, grouped into one section per course.
			TreeSet<CourseDataRow> courses = new TreeSet<CourseDataRow>();
			HashMap<Course, ArrayList<Splash>> splashMap = new HashMap<Course, ArrayList<Splash>>();
		
			Splash[] splashes = getSplashes();
			if (splashes==null)
			{
				showNetworkError();
			}
			else
			{
				this.fillSplashMap(splashes,courses,splashMap);
				
				// Headings leave the TreeSet in course order, and sections is filled in the same
				// order, so heading i matches section i.
				CourseDataRow[] headings = courses.toArray(new CourseDataRow[courses.size()]);
				
				// for each course, get the best 
				DataRow[][] sections = new DataRow[headings.length][];
				for(int i=0; i < headings.length; i++)
				{
					sections[i]=splashMap.get(headings[i].course).toArray(new Splash[0]);
				}
				
				bestTimesAdapter = new DataRowSetExpandableListAdapter(headings,sections,getActivity(),
						R.layout.swimmer_detail_best_times_header, R.layout.swimmer_detail_best_times_row);
			}
		}
	}

	/**
	 * Two passes: first keep the fastest splash per EventKey, then sort those and group them by
	 * course into the caller's set and map.
	 */
	private void fillSplashMap(Splash[] splashes, TreeSet<CourseDataRow> courses, HashMap<Course, ArrayList<Splash>> splashMap)
	{

		HashMap<EventKey,Splash> bestTimes=new HashMap<EventKey,Splash>();
		
		for(Splash splash: splashes)
		{
			EventKey k = splash.eventKey();
			Splash bestTimeSoFar = bestTimes.get(k);
			// The strict comparison keeps the first splash seen on a tie; for example, times 65.2
			// then 63.9 for one event leave 63.9.
			if(bestTimeSoFar==null || bestTimeSoFar.time>splash.time)
			{
				bestTimes.put(k,splash);
			}
		}
		
		Splash[] bestSplashes = bestTimes.values().toArray(new Splash[bestTimes.size()]);
		// Sorting before grouping means each course's list keeps Splash's natural order, since
		// splashes are appended in sequence.
		Arrays.sort(bestSplashes);
		
		for(Splash splash: bestSplashes)
		{
			courses.add(CourseDataRow.rowForCourse(splash.course));
			
			ArrayList<Splash> section = splashMap.get(splash.course);
			if (section==null)
			{
				section = new ArrayList<Splash>(5);
				splashMap.put(splash.course,section);
			}
			section.add(splash);
		}
	}
	
	/**
	 * Returns an empty array when the member has no IDCard value, and null when the request fails
	 * or its JSON cannot be parsed; the caller treats only null as an error.
	 */
	private Splash[] getSplashes()
	{
		Member member = members.current();
		String ussno = member.IDCard.get();
		Splash[] splashs;
		if (ussno==null || ussno.length()==0)
		{
			splashs = new Splash[0];
		}
		else 
		{
			// A one-element array lets the anonymous callbacks hand back the parsed Swimmer, since
			// they may only capture effectively final locals.
			final Swimmer[] swimmer = new Swimmer[1];
			ConnectionProfile profile = ConnectionProfile.profileFactory.make();
			JSONObjectRequest req2 = new JSONObjectRequest(profile.getUriForSwimmerTimes(
				(int)MainMenu.getActiveTeam(em).dbid.get(),ussno),
						new Function1<Object, JSONObject>(){
	
							@Override
							public Object apply(JSONObject data) 
							{
								try
								{
									swimmer[0] = new Swimmer(data);
								}
								catch (JSONException e)
								{
									log.log(Level.SEVERE,"Failed to load swimmer times",e);
								}
								return null;
							}},
						new Function1<Object, Exception>()
						{
	
							@Override
							public Object apply(
									Exception exception) 
							{
								log.log(Level.SEVERE, "Failed to get swimmer meet list!",exception);
								return null;
							}
						});			
			req2.process();
			
			// The slot is read directly after process(); if neither callback filled it, the result
			// is null.
			splashs = swimmer[0]==null ? null : swimmer[0].splashes;
		}
		
		return splashs;
	}

	private void initMeetsSwumAdapter()
	{
		if (meetsSwumAdapter==null)
		{
			Member member = members.current();
			String ussno = member.IDCard.get();
			// Without an IDCard value no request is made; an empty adapter is built so the tab
			// shows the no-data text.
			if (ussno==null || ussno.length()==0)
			{
				DataRow[] rows = new DataRow[0];
				DataRow[][] emptySections = new DataRow[0][0];
				meetsSwumAdapter = new DataRowSetExpandableListAdapter(rows,emptySections,getActivity(),
						R.layout.swimmer_detail_meets_header, R.layout.swimmer_detail_meets_row);
			}

			else
			{
				final MeetInfo[][] meetsPtr = new MeetInfo[1][];
				int teamID = (int)MainMenu.getActiveTeam(em).dbid.get();
				ConnectionProfile profile = ConnectionProfile.profileFactory.make();
				JSONArrayRequest req = new JSONArrayRequest(profile.getUriForSwimmerMeets(teamID,ussno),
					new Function1<Object, JSONArray>(){
	
	
							@Override
							public Object apply(JSONArray data) {
								try
								{
									meetsPtr[0] = MeetInfo.toMeetInfo(data);
								}
								catch (JSONException e)
								{
								}
								return null;
							}},
						new Function1<Object, Exception>()
						{
	
							@Override
							public Object apply(
									Exception exception)
							{
								log.log(Level.SEVERE, "Failed to get swimmer meet list!",exception);
								return null;
							}
						});			
			req.process();
			// A meets parse failure is swallowed in the callback and a request failure is only
			// logged, so both arrive here as null and show the network error.
			if (meetsPtr[0]==null)
			{
				showNetworkError();
			}
			else
			{
				// The times request runs only after the meet list loaded, and it reuses the same
				// team id and profile.
				final Swimmer[] swimmer = new Swimmer[1];
				JSONObjectRequest req2 = new JSONObjectRequest(profile.getUriForSwimmerTimes(teamID,ussno),
						new Function1<Object, JSONObject>(){
	
							@Override
							public Object apply(JSONObject data) 
							{
								try
								{
									swimmer[0] = new Swimmer(data);
								}
								catch (JSONException e)
								{
									log.log(Level.SEVERE,"Failed to load swimmer times",e);
								}
								return null;
							}},
						new Function1<Object, Exception>()
						{
	
							@Override
							public Object apply(
									Exception exception) 
							{
								log.log(Level.SEVERE, "Failed to get swimmer meet list!",exception);
								return null;
							}
						});			
				req2.process();
				if (swimmer[0]==null)
				{
					showNetworkError();
				}
				else
				{
					// 1. sort swims and meets
					// 2. foreach meet, filter swims. 
					Splash[] splashes = swimmer[0].splashes;
					MeetInfo[] meets = meetsPtr[0];
					// Both arrays are sorted in place by their natural orders, so sections follow
					// meet order and the swims within a meet follow splash order.
					Arrays.sort(splashes);
					Arrays.sort(meets);
					
					DataRow[][] sections = new DataRow[meets.length][];
					// Each meet gets the splashes whose meetID equals its id. For example, meets 7
					// and 9 with splashes at 7, 9 and 7 give sections of two and one. A meet with
					// no matching splash gets an empty section.
					for(int i=0; i < meets.length; i++)
					{
						ArrayList<Splash> section = new ArrayList<Splash>();
						for(Splash splash: splashes)
						{
							if(splash.meetID==meets[i].id)
							{
								section.add(splash);
							}
						}
						sections[i] = section.toArray(new Splash[section.size()]);
					}
					
					meetsSwumAdapter=new DataRowSetExpandableListAdapter(
							meetsPtr[0],sections,getActivity(),
							R.layout.swimmer_detail_meets_header, R.layout.swimmer_detail_meets_row);
				}
			}
			}
		}
	}

	private void showNetworkError()
	{
		handler.post(new Runnable(){

			@Override
			public void run()
			{
		    	emptyTextView.setText(R.string.times_rest_failure_general);
			}});
	}

	@Override
	public void onPictureReceived(File result) {
		
		Member m = members.current();
		
		// Save the photo. If the member has a photo, just write the file. Otherwise, create
		// the db relationship. 
		MediaFile mf = m.photo.get(em);
		// With no photo yet, a MediaFile record is created and saved before its file is written,
		// then linked to the member.
		if (mf==null)
		{
			mf=new MediaFile(em,true);
			mf.extension.set("jpg");
			mf.ownerType.set(MediaType.MEMBERPHOTO.name());
			mf.ownerDbid.set(m.getDBID());
			mf.ordinal.set(0);
			em.save(mf);
			mf.saveAssociatedFile(result, true, null, mf.extension.get(), em);

			// save the linkage
			m.photo.set(mf);
			// The member is touched and saved in both branches, even when only the file content
			// changed.
			m.touch();
			em.save(m);
		}
		else
		{
			mf.saveAssociatedFile(result, true, null, mf.extension.get(), em);
			m.touch();
			em.save(m);
		}
		
		// Load the new photo.
		LoadImageTask t = new LoadImageTask(em,photoView);
		// The received file is shown straight away from its local path rather than reloaded
		// through updatePhoto.
		t.loadAndAssignImage(result);

	}

	public void takePhoto(View v)
	{
		getPicture(142);
	}

	public boolean isBackToAccount() {
		return backToAccount;
	}

	/**
	 * With this set to true, the move-up action returns to the opening screen instead of stacking
	 * another account screen.
	 */
	public void setBackToAccount(boolean backToAccount) {
		this.backToAccount = backToAccount;
	}

	/**
	 * Tracks the details section's visibility; since it starts false, the first toggle sets
	 * VISIBLE and the next sets GONE.
	 */
	private boolean detailsVisible=false;
	public void toggleDetails(View v)
	{
		LinearLayout details = (LinearLayout)this.findViewById(R.id.details);
		details.setVisibility(detailsVisible ? View.GONE : View.VISIBLE);

		// A layout pass is requested so the screen is measured again after the section appears or
		// disappears.
		getView().requestLayout();
		detailsVisible=!detailsVisible;
	}
	
	public void showMedicalInfo(View v)
	{
		// Medical info opens for the current member of the shared iterator.
		SwimmerMedicalActivity a = new SwimmerMedicalActivity(em,getActivity(),getRootViewGroup(),members.current());
		this.startNestedActivity(a);
	}
}

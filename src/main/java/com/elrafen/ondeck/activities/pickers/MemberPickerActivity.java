/*
 * Shows active members whose roster is visible, in a list that can be switched between two
 * groupings: by the upper-cased first letter of the last name, or by roster name. Each time the
 * activity comes to top, loadMembers runs both queries inside a progress task, lets subclasses
 * reorder the results in postQuerySort, and wraps each result in a tree adapter and then a list
 * adapter. When the task completes, it attaches whichever adapter matches the checked radio
 * button. Tapping a row builds a CircularIterator over the current adapter's member IDs, starting
 * at the tapped one, passes it through getAugmentedIterator and returns it as the activity result.
 * Subclasses hook in through postQuerySort, getAugmentedIterator, touchUpRow and loadComplete.
 */
package com.elrafen.ondeck.activities.pickers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.logging.Logger;

public class MemberPickerActivity extends NestedActivityWithResults<CircularIterator<Member>> {
	private static final Logger log=Logger.getLogger("MemberPickerActivity");
	public static enum Mode{
		ByName,
		ByRoster;
	
		/**
		 * Maps a stored ordinal back to a Mode; any ordinal that matches no constant, such as -1
		 * or 2, falls back to ByName instead of throwing as values()[ord] would.
		 */
		public static Mode fromOrdinal(int ord){
			Mode[] modes=Mode.values();
			for (Mode mode:modes){
				if (mode.ordinal()==ord){
					return mode;
				}
			}
			return ByName;
		}
	}
	
	/**
	 * Static, so the mode last chosen in changeMode is shared by every picker instance and is
	 * re-checked by populateView when the next one is shown.
	 */
	private static int preferredModeButtonID=R.id.swimmer_list_all_button;
	
	protected final POM pom;
	protected ManagedResultSetTreeToListAdapter allAdapter;
	protected ManagedResultSetTreeToListAdapter rosterAdapter;
	protected ManagedResultSetTreeAdapter<ObjectArrayResultRow>realAllAdapter;
	protected ManagedResultSetTreeAdapter<ObjectArrayResultRow>realRosterAdapter;
	protected ListView memberListView;
	protected RadioGroup mode;
	/**
	 * Extra conditions appended to both joins after the built-in ones; null means none are added.
	 */
	private MatchCriteria[] criteria;

	//layout ID's to pass onto the adapter
	private int allHeaderLayoutID=R.layout.swimmer_list_section;
	private int allRowLayoutID=R.layout.swimmer_list_row;
	private int rosterHeaderLayoutID=R.layout.swimmer_list_roster_section;
	private int rosterRowLayoutID=allRowLayoutID;
	
	/**
	 * Background pair used by Adapter for alternating rows; giving both the same value turns the
	 * coloring off through hasAlternatingRowColor.
	 */
	private int rowBG1=Color.WHITE;
	private int rowBG2=Color.LTGRAY;
	
	
	
	public MemberPickerActivity(POM pom,OnDeckTabActivity activity, ViewGroup screenRoot,int nameSectionLayout, int nameRowLayout,int rosterSectionLayout,int rosterRowLayout) {
		super(activity, R.layout.swimmer_list, screenRoot);
		this.pom=pom;
		allHeaderLayoutID=nameSectionLayout;
		allRowLayoutID=nameRowLayout;
		rosterHeaderLayoutID=rosterSectionLayout;
		rosterRowLayoutID=rosterRowLayout;
		
	}

	
	public MemberPickerActivity(POM pom,OnDeckTabActivity activity, ViewGroup screenRoot,int nameSectionLayout, int nameRowLayout,int rosterSectionLayout,int rosterRowLayout,int screenLayout) {
		super(activity, screenLayout, screenRoot);
		this.pom=pom;
		allHeaderLayoutID=nameSectionLayout;
		allRowLayoutID=nameRowLayout;
		rosterHeaderLayoutID=rosterSectionLayout;
		rosterRowLayoutID=rosterRowLayout;
		
	}
	
	/**
	 * Keeps the default layout IDs from the field initializers; a call with no criteria passes an
	 * empty array, so the joins get no extra conditions.
	 */
	public MemberPickerActivity(POM pom,OnDeckTabActivity activity, ViewGroup screenRoot,MatchCriteria ... criteria) {
		super(activity, R.layout.swimmer_list, screenRoot);
		this.pom=pom;
		setCriteria(criteria);
	}

	/**
	 * Sorting by roster name first keeps each roster's members together, ordered by last name and
	 * then first name, to match the roster-name grouping column used for this adapter.
	 */
	protected ObjectManagedJoin getRosterJoin(){
		ObjectManagedJoin join=new ObjectManagedJoin();
		MatchCriteria[] criteria=getCriteria();
		Member member=new Member();Roster roster=new Roster();
		join.setColumns(member.id,member.firstName,member.preferredName,member.lastName,member.photo,member.dob.ageAsOf("now"),roster.id,roster.name);
		join.setJoinColumns(member.roster);
		join.setCondition(member.status.equalCriteria(AccountStatusMobile.ACTIVE),roster.visible.equalCriteria(true));
		if (criteria!=null){
			for (MatchCriteria mc:criteria){
				join.addConditions(mc);
			}
		}
		
		
		join.setOrder(roster.name.orderAsc(),member.lastName.orderAsc(), member.firstName.orderAsc());
		return join;
	}

	/**
	 * Adds the upper-cased first letter of the last name as a second column and sorts on it first,
	 * so "smith" and "Stone" both fall under "S"; unlike the roster join, it also excludes deleted
	 * members.
	 */
	protected ObjectManagedJoin getNameJoin(){
		 Member member=new Member();Roster roster=new Roster();
		ObjectManagedJoin join=new ObjectManagedJoin();
		MatchCriteria[] criteria=getCriteria();
		StringProperty<?> lname=member.lastName.firstLetterUpperCase();
		join.setColumns(member.id,lname,member.firstName,member.preferredName,member.lastName,member.photo,member.dob.ageAsOf("now"),roster.id,roster.name);
		join.setJoinColumns(member.roster);
		join.setCondition(member.status.equalCriteria(AccountStatusMobile.ACTIVE),roster.visible.equalCriteria(true),member.isDeletedCriteria(false));
		if (criteria!=null){
			for (MatchCriteria mc:criteria){
				join.addConditions(mc);
			}
		}
		join.setOrder(lname.orderAsc(),member.lastName.orderAsc(), member.firstName.orderAsc());
		return join;
	}
	
	/**
	 * Computes the same first-letter value as the lname column that the name join is sorted by, so
	 * the group headers follow the query order.
	 */
	private ManagedObjectProperty<?> getNameGrouping(){
		return DB.member.lastName.firstLetterUpperCase();
	}
	
	private ManagedObjectProperty<?> getRosterGrouping(){
		return DB.roster.name;
	}
	/**
	 * Any checked ID other than the all button, including -1 when nothing is checked, counts as
	 * ByRoster; mode must already be set by populateView.
	 */
	public Mode getCurrentMode(){
		return mode.getCheckedRadioButtonId()==R.id.swimmer_list_all_button?Mode.ByName:Mode.ByRoster;
	}
	
	@Override
	public void populateView(View myView) {
		// memberListView and mode are assigned only here, and loadMembers, changeMode and
		// getCurrentMode all dereference them.
		memberListView=(ListView)findViewById(R.id.swimmer_list_rows);
		memberListView.setFastScrollEnabled(true);
		mode=(RadioGroup)findViewById(R.id.swimmer_list_buttons);
		mode.check(preferredModeButtonID);
	}

	public void loadComplete(){}
	
	//an extension point for additional functionality to modify the behavior after a member is chosen
	protected CircularIterator<Member> getAugmentedIterator(CircularIterator<Member> simpleIterator,ManagedResultSetTreeAdapter<ObjectArrayResultRow> currentAdapter,int child,long memberID,View view){
		return getAugmentedIterator(simpleIterator,currentAdapter, child, memberID);
	}
	
	//an extension point for additional functionality to modify the behavior after a member is chosen
	protected CircularIterator<Member> getAugmentedIterator(CircularIterator<Member> simpleIterator,ManagedResultSetTreeAdapter<ObjectArrayResultRow> currentAdapter,int child,long memberID){
		return simpleIterator;
	}

	@Override
	public final void onActivityCameToTop() {
		loadMembers();
	}

	protected void loadMembers(){
		// Detaching the old adapter makes the loading view appear as the empty view while the
		// queries run.
		memberListView.setAdapter(null);
		memberListView.setEmptyView(findViewById(R.id.swimmer_list_loading));		
		showProgress(getResources().getString(R.string.loading), new Task() {
			// Both adapters are built up front so that changeMode can swap between them without
			// running the queries again.
			public void run() { //load the member lists and build their adapters
				Member member=new Member();
				// load up the appropriate member list
				ManagedResultSet<ObjectArrayResultRow> nameResults=pom.getManagedResult(getNameJoin());
				ManagedResultSet<ObjectArrayResultRow> rosterResults=pom.getManagedResult(getRosterJoin());

				postQuerySort(nameResults,rosterResults);

				// member.id is the ID column, so list item IDs are member IDs; memberSelected
				// relies on this to start the iterator at the tapped member.
				realAllAdapter=new Adapter(getActivity(),pom, allHeaderLayoutID,allRowLayoutID, getNameGrouping(), member.id, nameResults);
				allAdapter=new ManagedResultSetTreeToListAdapter(realAllAdapter);
				allAdapter.setHighlighter(new AlternatingBGColorHighlighter());
		
				realRosterAdapter=new Adapter(getActivity(),pom, rosterHeaderLayoutID,rosterRowLayoutID, getRosterGrouping(), member.id, rosterResults);
				rosterAdapter=new ManagedResultSetTreeToListAdapter(realRosterAdapter);
				rosterAdapter.setHighlighter(new AlternatingBGColorHighlighter());
			}
			public void taskComplete() {
				memberListView.setAdapter(getCurrentMode()==Mode.ByName?allAdapter:rosterAdapter);
				memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
						// The mode is read at click time, so the click maps to whichever adapter
						// is showing at that moment.
						ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter=getCurrentAdapter();
						memberSelected(v, position, id, adapter);
					}});
			
				// Swapped only after loading, so an empty result shows the empty view rather than
				// the loading one.
				memberListView.setEmptyView(findViewById(R.id.swimmer_list_empty));		
				loadComplete();
			}
		});

	}

	//an extension point that permits an extension to modify the results of the query before the adapter is built.  This is useful when you need to order stuff differently because of an extension.
	//the default behavior is that there is no sort
	protected void postQuerySort(ManagedResultSet<ObjectArrayResultRow> nameResults,ManagedResultSet<ObjectArrayResultRow> rosterResults){
		//nop;
	}
	
	/**
	 * Records the chosen button in the static preference and swaps to the prebuilt adapter;
	 * nothing is re-queried.
	 */
	public void changeMode(View v){
		if (getCurrentMode()==Mode.ByName){
			preferredModeButtonID=R.id.swimmer_list_all_button;
			memberListView.setAdapter(allAdapter);
		} else{
			preferredModeButtonID=R.id.swimmer_list_roster_button;
			memberListView.setAdapter(rosterAdapter);
		}
	}

	/**
	 * Ends the activity with the iterator as its result; memberSelected calls this after
	 * getAugmentedIterator has run.
	 */
	public void memberPicked(CircularIterator<Member>iterator){
		finishWithResult(iterator);
	}

	/**
	 * Called for every child row that is rendered, after any background color is applied, so an
	 * override can restyle it.
	 */
	protected void touchUpRow(int groupPosition,int childPosition,View row,boolean isAllMode){}//nop by default;
	
	protected class Adapter extends ManagedResultSetTreeAdapter<ObjectArrayResultRow> {

		public Adapter(Context context, POM pom, int groupLayoutID,
				int rowLayoutID, ManagedObjectProperty<?> groupColumn,
				LongProperty<?> idColumn, ManagedResultSet<ObjectArrayResultRow> result) {
			super(context, pom, groupLayoutID, rowLayoutID, groupColumn, idColumn, result);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			View view= super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// When both colors are equal, the background is left as the parent adapter set it.
			if (hasAlternatingRowColor()){
				view.setBackgroundColor(isOddRow(groupPosition,childPosition)?rowBG1:rowBG2);
			}
			touchUpRow(groupPosition, childPosition,view,getCurrentMode() == Mode.ByName);
			return view;
		}
		/**
		 * Converts a position within a group into an absolute child index by adding the sizes of
		 * all earlier groups, with headers not counted. For example, with group sizes 3 and 2,
		 * group 1 child 0 gives absRow 3, which is odd, so it gets rowBG1.
		 */
		private boolean isOddRow(int group,int child){
			boolean result=true;
			int absRow=child;
			for (int i=0;i<group;i++){
				absRow+=getChildrenCount(i);
			}
			return absRow%2==1?true:false;
		}		
	};

	public final boolean hasAlternatingRowColor(){
		return rowBG1!=rowBG2;
	}
	public final void setAlternatingRowColor(int bg1,int bg2){
		rowBG1=bg1;
		rowBG2=bg2;
	}

	protected MatchCriteria[] getCriteria() {
		return criteria;
	}

	protected void setCriteria(MatchCriteria[] criteria) {
		this.criteria = criteria;
	}
	
	/**
	 * The returned iterator looks up a new Member by ID on every next, previous or current call,
	 * so each step costs one query. The starting point is the tapped item's member ID.
	 */
	protected void memberSelected(View v, int position, long id, ManagedResultSetTreeAdapter<ObjectArrayResultRow> adapter){

		final ManagedResultSetTreeAdapter<ObjectArrayResultRow> adap=adapter;
		final long tmpId=id;

		CircularIterator<Member> iterator=new CircularIterator<Member>(){
			// Initialized when the anonymous object is created, which is why adapter and id are
			// first copied into final locals.
			CircularIterator<Long>rowIDIterator=adap.getRowIDIterator(tmpId);
			@Override
			public Member next() {
				long memberid=(rowIDIterator.next());
				Member member=new Member();
				pom.findAny(member,Member.ID, memberid);
				return member;
			}
			@Override
			public Member previous() {
				long memberid=(rowIDIterator.previous());
				Member member=new Member();
				pom.findAny(member,Member.ID, memberid);
				return member;
			}
			@Override
			public Member current() {
				long memberid=(rowIDIterator.current());
				Member member=new Member();
				pom.findAny(member,Member.ID, memberid);
				return member;
			}};
			// The list position is passed as the child argument of the hook.
			memberPicked(getAugmentedIterator(iterator,adapter,position,id,v));
	}
	
	/**
	 * Returns the unwrapped tree adapter, whose row-ID iterator memberSelected needs.
	 */
	protected ManagedResultSetTreeAdapter<ObjectArrayResultRow> getCurrentAdapter(){
		return getCurrentMode()==Mode.ByName?realAllAdapter:realRosterAdapter;
	}
}

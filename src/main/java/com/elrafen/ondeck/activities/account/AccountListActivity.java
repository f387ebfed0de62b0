package com.elrafen.ondeck.activities.account;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.StringArrayResultRow;
import com.elrafen.db.joins.StringManagedJoin;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.sms.SMSEditorActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.MessageRecipient;
import com.elrafen.ondeck.db.iterators.CircularIdToManagedObjectIterator;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;

/**
 * The top level view for the Accounts List
 */
public class AccountListActivity
	extends NestedActivity
{
	/** The POM used to look up accounts */
	protected POM em;
	/** The ListView containing the account tree */
	protected ListView accountListView;
	/** The base tree adapter */
	protected ManagedResultSetTreeAdapter<StringArrayResultRow> realAdapter;
	/** Our skin to the tree adapter */
	protected ManagedResultSetTreeToListAdapter adapter;
	/** The result which we get from the realAdapter's join */
	protected ManagedResultSet<StringArrayResultRow> result;

	protected int sectionLayoutID = R.layout.account_list_section;
	protected int rowLayoutID = R.layout.account_list_table_row;
	private RadioGroup mode;
	protected StatusFilter filter;
	protected StringManagedJoin join;

	public AccountListActivity(POM em, OnDeckTabActivity a, 
							ViewGroup viewGroupToPopulate)
	{
		super(a, R.layout.account_list, viewGroupToPopulate);
		this.em = em;
	}

	@Override
	public void populateView(View accountlistView)
	{
		accountListView = (ListView) accountlistView.findViewById(
											R.id.account_list_rows);
		accountListView.setEmptyView(findViewById(R.id.account_list_empty));
		// Fast scroll -- the user can scroll by a letter fairly easily with fewer flings
		accountListView.setFastScrollEnabled(true);

		mode = (RadioGroup) accountlistView.findViewById(R.id.account_list_buttons);
		mode.check(R.id.account_active_button);

	}

	@Override
	public void onActivityCameToTop()
	{
		// The old adapter is cleared before the join is rerun, so the list never shows rows from a
		// stale result.
		accountListView.setAdapter(null);
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id)
			{
				// The iterator starts at the clicked row but can cycle through the adapter's rows,
				// letting the detail screen step to neighbouring accounts.
				CircularIdToManagedObjectIterator<Account> ci =
					new CircularIdToManagedObjectIterator<Account>(
						new Account(), em, realAdapter.getRowIDIterator(id));
				accountPicked (ci);
			}
		});

		// group the rows by the first letter of the last name
		StringProperty<?> grouping = DB.account.lastName.firstLetterUpperCase();
		// Subclasses may return null from getJoinForAdapter; then no adapter is attached and the
		// list stays empty.
		join = getJoinForAdapter(grouping);

		if(join != null) {
			// Execute the join, then use that to prime the adapter
			result = em.getManagedResult(join);
			// The filter starts on ACTIVE, matching the button checked in populateView.
			filter = new StatusFilter(em, result, result.getColumnIndex(DB.account.status), AccStatus.ACTIVE);
			realAdapter = getRealAdapter();
			realAdapter.setFilter(filter);
			adapter = new ManagedResultSetTreeToListAdapter(realAdapter);
			adapter.setHighlighter(new AlternatingBGColorHighlighter());
			accountListView.setAdapter(adapter);
		}
	}

	/**
	 * Get the JOIN we'll be using as our basis for filling the tree.
	 */
	protected StringManagedJoin getJoinForAdapter(StringProperty<?> grouping)
	{
		StringManagedJoin join = new StringManagedJoin();

		join.setColumns(DB.account.id, grouping, DB.account.firstName,
					DB.account.lastName, DB.account.status, DB.account.isOndeckUser);

		// Leave out cancelled / hidden accounts
		join.setCondition(DB.account.status.notInCriteria(AccountStatusMobile.CANCELLED_HIDDEN));
		// Ordering by the grouping letter first keeps each letter's rows contiguous, which the
		// tree adapter needs to build its sections.
		join.setOrder(grouping.orderAsc(), DB.account.lastName.orderAsc(),
					DB.account.firstName.orderAsc());

		return join;
	}

	/** Builds the tree adapter and hooks up connectCallbacks on each child row;
	 * subclasses may override it.
	 */
	protected ManagedResultSetTreeAdapter<StringArrayResultRow> getRealAdapter()
	{
		ManagedResultSetTreeAdapter<StringArrayResultRow> real =
			new ManagedResultSetTreeAdapter<StringArrayResultRow>(
				getActivity(), em,
				sectionLayoutID, rowLayoutID,
				DB.account.lastName.firstLetterUpperCase(),
				DB.account.id, result)
		{

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent)
			{
				View view =  super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				// Child views get callbacks wired every time, including recycled convertViews.
				connectCallbacks(view);
				return view;
			}
		};
		return real;
	}

	void accountPicked(CircularIterator<Account> ci)
	{
		AccountDetailActivity ada = new AccountDetailActivity(em, getActivity(), getRootViewGroup(), ci);
		startNestedActivity(ada);
	}

	/* region helpers ================================================================== */
	// A row's tag holds an int array with its group and child position.
	// Walk up from the clicked view to the first such tag to find the
	// row we clicked on and perform the action.
	public void onDeckClicked(  View clicked)
	{
		int gp = -1;
		int cp = -1;
		View v = clicked;
		Log.i("AccountListActivity", "clicked, view=" + v);

		while(v != null)
		{
			Object tag = v.getTag();
			if(tag != null && tag instanceof int[]) {
				gp = ((int[]) tag)[0];
				cp = ((int[]) tag)[1];
				break;
			}
			ViewParent vp = v.getParent();

			if(vp == null || !(vp instanceof View)) {
				break;
			} else {
				v = (View) vp;
			}
		}

		// sanity check to make sure we got a legit click
		if(gp == -1 || cp == -1) {
			return;
		}

		// gp, cp are at this moment the group / child position of the object that our tag wants
		ManagedResultRow mrr = (ManagedResultRow) realAdapter.getChild(gp, cp);
		// are you allowed to chat with this person?
		int idx = mrr.getColumnIndex(DB.account.isOndeckUser);
		// The join returns strings, so the flag is compared against "1"; only such accounts can be
		// messaged.
		boolean isOndeckUser = ((String)mrr.getObject(idx)).equals("1");

		if(isOndeckUser) {
			idx = mrr.getColumnIndex(DB.account.id);
			long acctid = Long.parseLong(((String)mrr.getObject(idx)));
			Account acct = new Account();
			em.findAny(acct, Account.ID, acctid);
			SMSEditorActivity sms = 
				new SMSEditorActivity(em, getActivity(), getRootViewGroup(), acct, 
					MessageRecipient.MessageType.INSTANT, false, false);
			startNestedActivity(sms);
		}
	}

	public void changeMode(View v) {
		StatusFilter mode = getMode(v);
		// Filtering happens on the adapter's side; the result set itself keeps every row.
		adapter.setFilter(mode);
	}

	private StatusFilter getMode(View v) {
		String tag = (String)v.getTag();
		AccStatus curFilter = AccStatus.ALL;

		for(AccStatus ac : AccStatus.values()) {
			// The view's tag must name an AccStatus, ignoring case; an unmatched tag falls back to
			// ALL, and a missing tag throws.
			if(tag.equalsIgnoreCase(ac.name())) {
				curFilter = ac;
			}
		}

		return new StatusFilter(
			em, result, result.getColumnIndex(DB.account.status), curFilter);
	}

	/* endregion helper ================================================================ */

	/**
	 * The possible values for what we display -- we preserve all the values
	 * in the ManagedResultSet passed and just filter out the ones we don't want
	 * to display on the adapter's end.
	 */
	protected enum AccStatus
	{
		ACTIVE (AccountStatusMobile.ACTIVE),
		INACTIVE (AccountStatusMobile.SUSPENDED, AccountStatusMobile.UNSET, AccountStatusMobile.WAITING_FOR_APPROVAL),
		/**
		 * ALL lists each status individually as well as the ALL marker.
		 */
		ALL (AccountStatusMobile.ALL, AccountStatusMobile.ACTIVE,
				AccountStatusMobile.UNSET, AccountStatusMobile.SUSPENDED,
				AccountStatusMobile.WAITING_FOR_APPROVAL);

		public ArrayList<AccountStatusMobile> status() {
			return accStatus;
		}

		ArrayList<AccountStatusMobile> accStatus = new ArrayList<AccountStatusMobile>();

		AccStatus(AccountStatusMobile... status) {
			for(AccountStatusMobile s : status) {
				accStatus.add(s);
			}
		}
	}
}

/*
 * Shows one account's contact details and its active or suspended members, stepping through
 * accounts with a circular iterator held in the static accounts field. One constructor wraps the
 * logged-in user's account alone; the other takes an iterator from the caller. populateView wires
 * up the member list. Whenever the screen comes to the top or the user steps to the next or
 * previous account, update reloads the current account, refills its text fields and rebuilds the
 * member query and adapter. It also sets button visibility from the user's edit rights and the
 * Dependencies.isParent flag. The buttons open balance, invoice, payment, swimmer and edit screens
 * for the current account.
 */
package com.elrafen.ondeck.activities.account;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.psuedo.MemberPreferredName;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.member.SwimmerDetailActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.CircularIdToManagedObjectIterator;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.iterators.StaticSetIterator;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

/**
 * AccountDetailActivity shows account
 */

public class AccountDetailActivity extends NestedActivity {

	/**
	 * Static, so it is shared by every instance and each constructor replaces it; the most
	 * recently created screen decides which accounts all instances step through.
	 */
	public static CircularIterator<Account> accounts = null;
    private POM pom;

	private ListView memberList;

	private TUButton btnAccount, btnInvoice, btnPayment;

	private TUButton next, prev;

	private ManagedResultSetAdapter<ObjectArrayResultRow> memberListAdapter;
    private ObjectManagedJoin join;

	public AccountDetailActivity(POM pom, OnDeckTabActivity activity, ViewGroup rootViewGroup) {
		super(activity, R.layout.account_detail, rootViewGroup);
        this.pom = pom;

		//show current logged in user account
		accounts = new StaticSetIterator<Account>(new Account[] { MainMenu.getActiveUser().getAccount(pom) });
	}

	public AccountDetailActivity(POM pom, OnDeckTabActivity activity, ViewGroup rootViewGroup, CircularIterator<Account> iterator)
    {
		super(activity, R.layout.account_detail, rootViewGroup);
        this.pom = pom;
		accounts = iterator;
	}

	@Override
	public void populateView(View myView) {
		memberList = (ListView) myView.findViewById(R.id.account_detail_swimmer_info_list);
		// Builds the list for the current account straight away; update rebuilds it on every later
		// change of account.
		updateMemberList();
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The iterator walks the member ids of this list's result set, starting at the
				// tapped position. Stepping in the swimmer screen therefore follows this account's
				// members in list order.
				SwimmerDetailActivity detail = new SwimmerDetailActivity(pom, getActivity(), getRootViewGroup(),
						new CircularIdToManagedObjectIterator<Member>(new Member(), pom,
								memberListAdapter.getResultSetIDIterator(position)));
                detail.setBackToAccount(true);
                startNestedActivity(detail);
			}
		});

		btnAccount = (TUButton) myView.findViewById(R.id.account_balance_btn);
		btnInvoice = (TUButton) myView.findViewById(R.id.account_invoice_btn);
		btnPayment = (TUButton) myView.findViewById(R.id.account_payment_btn);
	}

	@SuppressWarnings("static-access")
	private void update() {
		if (accounts != null && accounts.current() != null) {
			Account currentAccount = accounts.current();
			// Refreshes the iterator's current object in place from the database by id, so fields
			// changed elsewhere show up.
			pom.findAny(currentAccount, Account.ID, currentAccount.id.get());
			if (currentAccount != null) {
				setTextField(R.id.account_detail_name, currentAccount.getFullName());
				// Any status other than ACTIVE, including SUSPENDED, shows as inactive.
				setTextField(R.id.account_detail_active_notification, currentAccount.status.get() == AccountStatusMobile.ACTIVE? getActivity().getResources().getString(R.string.active):getActivity().getResources().getString(R.string.inactive));
				// Joins street and city with a space and puts a comma before the state.
				setTextField(R.id.account_detail_address, String.format("%s %s, %s", currentAccount.address.get(), currentAccount.city.get(), currentAccount.state.get()));
				setTextField(R.id.account_detail_email, currentAccount.email.get());
				setTextField(R.id.account_detail_emerg, currentAccount.emergencyPhone.get());
				setTextField(R.id.account_detail_emerg_contact, currentAccount.emergencyContact.get());
				setTextField(R.id.account_detail_phone, currentAccount.homePhone.get());

				updateMemberList();

				User currentUser = MainMenu.getActiveUser();

				// Invoice and payment buttons appear only for a user who can edit members, and
				// never when Dependencies.isParent is set.
				int visible = (currentUser.canEditMembers() && !Dependencies.isParent.make()) ? View.VISIBLE : View.GONE;

				btnInvoice.setVisibility(visible);
				btnPayment.setVisibility(visible);

				// The account button is hidden only for a user who cannot edit members when
				// isParent is unset; when isParent is set it always shows.
				visible = (!currentUser.canEditMembers() && !Dependencies.isParent.make()) ? View.GONE : View.VISIBLE;
				btnAccount.setVisibility(visible);
                // Prev and next are looked up on each update and hidden whenever isParent is set.
                prev = (TUButton) findViewById(R.id.account_detail_button_back);
                next = (TUButton) findViewById(R.id.account_detail_button_forward);
                if(Dependencies.isParent.make()) {
                    prev.setVisibility(View.GONE);
                    next.setVisibility(View.GONE);
                }
			}
		}
	}

	private void updateMemberList() {
        // Detaches the old adapter before the query is rebuilt for the now-current account.
        memberList.setAdapter(null);
        join = new ObjectManagedJoin();
        IntProperty<?> memAge = DB.member.dob.ageAsOf("now");
        MemberPreferredName name = new MemberPreferredName();
        // Roster name comes through the roster join column; age is computed as of now, and the
        // preferred-name pseudo-column is added last.
        join.setColumns(DB.member.id, DB.member.firstName, DB.member.preferredName, DB.member.lastName, DB.member.photo, memAge, DB.roster.name, DB.member.status,name);
        join.setJoinColumns(DB.member.roster);
        // Only non-deleted members of the current account whose status is ACTIVE or SUSPENDED are
        // listed.
        join.setCondition(DB.member.account.equalCriteria(accounts.current().id.get()), DB.member.isDeletedCriteria(false), DB.member.status.subsetCriteria(new AccountStatusMobile[]{AccountStatusMobile.ACTIVE, AccountStatusMobile.SUSPENDED}));
        join.setOrder(DB.member.lastName.orderAsc(), DB.member.firstName.orderAsc());

        ManagedResultSet<ObjectArrayResultRow> results = pom.getManagedResult(join);

        memberListAdapter = new ManagedResultSetAdapter<ObjectArrayResultRow>(getActivity(), pom, R.layout.account_detail_list_row, DB.member.id, results);

        // Looked up once per rebuild, because every row of this result set shares the same column
        // layout.
        final int statusIdx=  results.getColumnIndex(DB.member.status);

		memberListAdapter.setHighlighter(new ManagedAdapterHighlighter() {
			@Override
			public void highlightRow(int index, ManagedResultRow row,
					ViewGroup adapterViewGroup) {
				// Rows alternate grey and white by row index.
				adapterViewGroup.setBackgroundColor(index % 2 == 0 ? Color.LTGRAY : Color.WHITE);

				// The status column holds the integer code, which is compared below with the
				// enum's code.
				int status= (Integer) row.getObject(statusIdx);
				// suspended members are shown greyed out
				if (status==AccountStatusMobile.SUSPENDED.getCode()) {
					 TUTextView nameView = (TUTextView) adapterViewGroup.findViewById(R.id.name);
		                nameView.setTextColor(0xFFF2F2F2);
		                TUTextView ageView = (TUTextView) adapterViewGroup.findViewById(R.id.age);
		                ageView.setTextColor(0xFFF2F2F2);
		                TUTextView rosterView = (TUTextView) adapterViewGroup.findViewById(R.id.roster);
		                rosterView.setTextColor(0xFFF2F2F2);
				}else{

	                // Explicitly resets to black, so a view previously drawn as suspended does not
	                // keep the pale text.
	                TUTextView nameView = (TUTextView) adapterViewGroup.findViewById(R.id.name);
	                nameView.setTextColor(Color.BLACK);
	                TUTextView ageView = (TUTextView) adapterViewGroup.findViewById(R.id.age);
	                ageView.setTextColor(Color.BLACK);
	                TUTextView rosterView = (TUTextView) adapterViewGroup.findViewById(R.id.roster);
	                rosterView.setTextColor(Color.BLACK);
				}

			}
		});

		memberList.setAdapter(memberListAdapter);
		memberListAdapter.notifyDataSetChanged();

	}

	private void setTextField(int textViewID, String value) {
		TextView textView = (TextView) this.getView().findViewById(textViewID);
		textView.setText(value);
	}

	/**
	 * Advances the shared iterator, then redraws everything for the new current account, including
	 * its member list.
	 */
	public void nextAccount(View view) {
		accounts.next();
		update();
	}

	/**
	 * Steps the shared iterator back and redraws, just as nextAccount does going forward.
	 */
	public void previousAccount(View view) {
		accounts.previous();
		update();
	}

	@Override
	public void onActivityCameToTop() {
	    // Enables the extra navigation button that onExtraNavPressed responds to, then refreshes
	    // the view.
	    MainMenu.showExtraNav(true);
		update();
	}

	public void showAccountActivity(View view) {
		// Only the balance screen needs the network; the invoice and payment screens open without
		// this check.
		if (!MainMenu.hasNetworkConnectivity()) {
			showMessage(getResources().getString(R.string.account_needs_internet));
		} else {
			// Hands over the whole iterator, whereas the invoice and payment buttons pass only the
			// current account.
			NestedActivity balanceActivity = new AccountBalanceActivity(pom, getActivity(), getRootViewGroup(), accounts);
			startNestedActivity(balanceActivity);
		}
	}

    public void showAccountInvoice(View view) {
        NestedActivity invoiceActivity = new AccountInvoiceActivity(pom, getActivity(), getRootViewGroup(), accounts.current());
        startNestedActivity(invoiceActivity);
    }

    public void showAccountPayment(View view) {
        NestedActivity paymentActivity = new AccountPaymentActivity(pom, getActivity(), getRootViewGroup(), accounts.current());
        startNestedActivity(paymentActivity);
    }

	@Override
	public void onExtraNavPressed() {
        // A fresh Account is loaded by id, so the edit screen works on its own object and not the
        // one the iterator holds.
        Account acc = new Account();
        pom.findAny(acc, Account.ID, accounts.current().id.get());
        EditAccountActivity editActivity = new EditAccountActivity(pom, getActivity(), getRootViewGroup(), acc);
        startNestedActivity(editActivity);

	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.edit;
	}
}

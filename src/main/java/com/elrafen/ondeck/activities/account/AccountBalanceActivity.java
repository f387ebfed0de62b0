/*
 * Shows one account's current invoice as a two-section expandable list, with invoice items first
 * and payments second. It lets users step through accounts, add or delete entries, and email the
 * invoice as a PDF. Each refresh goes through update, which clears the invoice, fetches it through
 * InvoiceUtil inside a progress Task, and then calls updateUI to refill both ArrayAdapters, the
 * header counts and totals, and the labels. The accounts iterator is the shared cursor: navigation
 * moves it, and update and the delete paths reread its current account before working. Results
 * from the nested add screens are merged locally, and skipUpdate stops the refetch that returning
 * to the top would otherwise trigger.
 */
package com.elrafen.ondeck.activities.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elrafen.constants.CreditCardType;
import com.elrafen.constants.PaymentType;
import com.elrafen.db.POM;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.notifications.NotificationObserver;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.account.xml.Invoice;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.InvoiceItem;
import com.elrafen.ondeck.db.entities.PaymentItem;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.util.InvoiceUtil;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import gnu.trove.map.TLongObjectMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Observes the notification channel so it can refetch on messages, and receives items created on
 * the nested invoice and payment screens as an ActivityResultSink.
 */
public class AccountBalanceActivity extends NestedActivity implements
		NotificationObserver, ActivityResultSink<Object> {

	/**
	 * Its current element decides which account every fetch, delete and add screen works on.
	 */
	private CircularIterator<Account> accounts;
	/**
	 * Copy of accounts.current(), taken at construction and again at the start of update and of
	 * each delete; emailPDF uses whatever it last held.
	 */
	private Account currentAccount;
	/**
	 * Null while a fetch is pending, or after a fetch fails or returns nothing; updateUI and both
	 * header updaters treat null as an empty screen.
	 */
	protected Invoice invoice;
	private ExpandableListView list;
	private boolean readOnly;
	private InvoiceItemAdapter chargeAdapter;
	private PaymentItemAdapter paymentAdapter;
	private InvoicePaymentExpandableListAdapter adapter;
	private POM pom;
	/**
	 * Built once in the constructor and returned by getGroupView for groups 0 and 1, so their
	 * buttons and listeners survive every adapter rebuild.
	 */
	private final View invoiceHeader;
	private final View paymentHeader;
	/**
	 * Set when a result from a nested add screen is merged, so that the next onActivityCameToTop
	 * skips its refetch.
	 */
	private boolean skipUpdate;
	/**
	 * Holds the item chosen for deletion between the tap and the dialog's OK.
	 */
	protected InvoiceItem tmpInvoiceItem;
	protected PaymentItem tmpPaymentItem;
	private AlertDialog.Builder alert;
	/**
	 * Optional per-account balance data keyed by account dbid; only the five-argument constructor
	 * sets it, and showAccountPayment reads the card type from it.
	 */
	private TLongObjectMap<InvoiceUtil.BalanceData> balanceMap;

	public AccountBalanceActivity(final POM pom, final OnDeckTabActivity parent,
			final ViewGroup rootViewGroup,
			final CircularIterator<Account> accountIterator) {
		super(parent, R.layout.account_balance, rootViewGroup);
		this.pom = pom;
		accounts = accountIterator;
		// The first account shown is whichever one the iterator already points at.
		currentAccount = accounts.current();
		chargeAdapter = new InvoiceItemAdapter(getActivity());
		paymentAdapter = new PaymentItemAdapter(getActivity());
		// Built before the list view exists; populateView attaches it.
		adapter = new InvoicePaymentExpandableListAdapter(chargeAdapter,
				paymentAdapter);
		// Registers for the "SCC" channel; only canActivityExit removes the registration, so it
		// stays active until then.
		NotificationCenter.getDefaultCenter().addObserver("SCC", this);
		// Read-only applies when the active user cannot edit members or when Dependencies.isParent
		// yields true; it hides the navigation, add and delete buttons.
		readOnly = !MainMenu.getActiveUser().canEditMembers()
				|| Dependencies.isParent.make();
		invoiceHeader = makeInvoiceHeader();
		paymentHeader = makePaymentHeader();
	}

	public AccountBalanceActivity(final POM pom, final OnDeckTabActivity parent,
			final ViewGroup rootViewGroup,
			final CircularIterator<Account> accountIterator,
			final TLongObjectMap<InvoiceUtil.BalanceData> balanceMap) {

		this(pom, parent, rootViewGroup, accountIterator);

		// Without this map, showAccountPayment passes a null card type.
		this.balanceMap = balanceMap;
	}

	@Override
	public void populateView(final View myView) {
		list = (ExpandableListView) myView.findViewById(R.id.list);
		// When the adapter reports no groups or the list is hidden, this empty view takes its
		// place.
		list.setEmptyView(findViewById(R.id.empty));
		list.setAdapter(adapter);
	}

	@Override
	public boolean canActivityExit() {
		// Undoes the constructor's registration, and exit is never blocked.
		NotificationCenter.getDefaultCenter().removeObserver("SCC", this);
		return true;
	}

	public void nextAccount(final View v) {
		accounts.next();
		update();
	}

	public void previousAccount(final View v) {
		accounts.previous();
		update();
	}

	public void emailPDF(final View v) {
		Log.d("AccountBalancedActivity", "emailPDF");

		// The Task's field initializer captures currentAccount when the Task is built, not when it
		// runs.
		showProgress(getString(R.string.loading), new Task() {
			private InvoiceUtil invoiceUtil = new InvoiceUtil(pom,
					currentAccount);
			int errcode = 0;

			@Override
			public void run() {
				errcode = invoiceUtil.emailPDF();
			}

			@Override
			public void taskComplete() {
				// A nonzero error code is itself a string resource id, and it is shown in place of
				// the success message.
				final int messageId = (errcode != 0) ? errcode : R.string.sent_pdf;
				showMessage(getString(messageId));
			}
		});
	}

	@Override
	public void onActivityCameToTop() {

		// If onActivityResultSourced already merged the new item, one server round trip is
		// skipped.
		if (!skipUpdate) {
			update();
		}

		// Reset skipUpdate to false
		skipUpdate = false;
	}

	private void updateListHeaders() {
		updateInvoiceHeader();
		updatePaymentHeader();
	}

	/**
	 * Get the total amount of the payments of the invoice
	 * @return formatted total. A string of "$xxx.xx".
	 */
	private String getPaymentTotal() {
		// Sums as double. For example, 12.5 and 30 give 42.5, which "$%6.2f" pads to width six as
		// "$ 42.50"; a total of 1234.5 needs seven characters and comes out as "$1234.50".
		// Precondition: invoice is not null, which both header updaters check first.
		double total = 0;
		for (final PaymentItem payment : invoice.getPayments()) {
			total += payment.amount.get();
		}
		return String.format(Locale.getDefault(), "$%6.2f", total);
	}

	/**
	 * Get the total amount of the invoice items of the invoice
	 * @return formatted total. A string of "$xxx.xx".
	 */
	private String getInvoiceTotal() {
		// Same summing and formatting as getPaymentTotal, over the invoice items, and the same
		// non-null invoice precondition.
		double total = 0;
		for (final InvoiceItem invItem : invoice.getInvoiceItems()) {
			total += invItem.amount.get();
		}
		return String.format(Locale.getDefault(), "$%6.2f", total);
	}

	private void setButtonVisibility(final Button b, final boolean isGone) {
		// A hidden button uses GONE, so it gives up its layout space.
		b.setVisibility(isGone ? View.GONE : View.VISIBLE);
	}

	private void setButtonVisibility(final int id, final boolean isGone) {
		final Button btn = (Button) getView().findViewById(id);
		btn.setVisibility(isGone ? View.GONE : View.VISIBLE);
	}

	protected void updateUI() {
		// Process Info
		setTextField(R.id.name, currentAccount.getFullName());
		String invDate = "";
		String invPrevBal = "";
		String invBal = "";

		// Both adapters are emptied first, so with no invoice the sections show zero rows rather
		// than the previous account's entries.
		chargeAdapter.clear();
		paymentAdapter.clear();

		if (invoice != null) {

			invDate = getFormattedInvoiceDate(invoice);
			// The previous balance comes from InvoiceUtil.getCurrentBalance, while the balance
			// field below uses getUpToDateBalance on the same invoice.
			invPrevBal = String.format(Locale.getDefault(), "$%6.2f", InvoiceUtil.getCurrentBalance(invoice));
			invBal = getFormattedBalanceFromChargesAndPayments(invoice);

			addItemsToAdapters(invoice);
		}
		setTextField(R.id.date, invDate);
		setTextField(R.id.prev_bal, invPrevBal);
		setTextField(R.id.balance, invBal);

		// Headers are refreshed after the adapters are filled, so their counts match the rows.
		updateListHeaders();

		setVisibilities();
	}

	private void setVisibilities() {
		final int visibility = invoice == null ? View.GONE : View.VISIBLE;
		getView().findViewById(R.id.send_button).setVisibility(
				(invoice != null && invoice.getAccountId() != 0) ? View.VISIBLE : View.GONE);
		// Hiding the list when there is no invoice leaves the empty view from populateView in its
		// place.
		list.setVisibility(visibility);
		setHeaderButtonVis(paymentHeader, invoiceHeader);

		// The "back" and "forward" buttons are hidden in read-only mode
		setButtonVisibility(R.id.back_button, readOnly);
		setButtonVisibility(R.id.forward_button, readOnly);

	}

	private void addItemsToAdapters(final Invoice inv) {
		for (final InvoiceItem item : inv.getInvoiceItems()) {
			chargeAdapter.add(item);
		}

		for (final PaymentItem item : inv.getPayments()) {
			paymentAdapter.add(item);
		}

		// A fresh expandable adapter over the same two refilled ArrayAdapters is set on the list,
		// so the view rebuilds its groups from the new data.
		adapter = new InvoicePaymentExpandableListAdapter(chargeAdapter,
				paymentAdapter);
		list.setAdapter(adapter);
	}

	/**
	 * Get invoice date from the Invoice object and set the format by
	 * SimpleDateFormat
	 * 
	 * @param inv
	 *            an invoice object
	 * @return a string of formatted date
	 */
	private String getFormattedInvoiceDate(final Invoice inv) {
		final Calendar cal = Calendar.getInstance();
		// Invoice months are 1-based and Calendar months are 0-based, hence the minus one: month 3
		// becomes MARCH. The day is fixed to 1.
		cal.set(inv.getYear(), inv.getMonth() - 1, 1);
		final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat
				.getDateInstance();
		// The 1 in the pattern is literal text, so the output reads "Mar 1, " followed by the
		// four-digit year, with the month name in the default locale.
		sdf.applyPattern("MMM 1, yyyy");
		return sdf.format(cal.getTime());
	}

	private String getFormattedBalanceFromChargesAndPayments(final Invoice inv) {
		return String.format(Locale.getDefault(), "$%6.2f", InvoiceUtil.getUpToDateBalance(inv));
	}

	private void setTextField(final int textViewID, final String value) {
		final TextView v = (TextView) getView().findViewById(textViewID);
		v.setText(value);
	}

	private void update() {
		// Get the current account again from the circular iterator
		currentAccount = accounts.current();

		// Clearing first means that if the fetch throws, invoice stays null and updateUI shows the
		// empty state.
		invoice = null;
		// The name is shown before the fetch, so the newly selected account appears while loading.
		setTextField(R.id.name, currentAccount.getFullName());
		showProgress(getString(R.string.loading), new Task() {
			private InvoiceUtil invoiceUtil = new InvoiceUtil(pom,
					currentAccount);
			private int errcode = 0;

			@Override
			public void run() {
				try {
					// A return of 0 means success; anything else is used as a string resource id
					// in taskComplete.
					errcode = invoiceUtil.fetchInvoice();
					invoice = invoiceUtil.getInvoice();
				} catch (final Exception e) {
					// An exception is only logged; errcode keeps its last value, so no error
					// message may appear.
					e("Unable to fetch invoice from server!", e);
				}
			}

			@Override
			public void taskComplete() {
				// updateUI still runs after an error and draws whatever invoice the fetch left.
				if (errcode != 0) {
					showError(getString(errcode));
				}
				updateUI();
			}
		});
	}

	/**
	 * Delete the item and sync the UI from server again
	 * @param item an InvoiceItem object will be deleted
	 */
	private void deleteInvoiceItem(final InvoiceItem item) {
		// Get the current account again from the circular iterator
		currentAccount = accounts.current();

		showProgress(getString(R.string.loading), new Task() {
			private InvoiceUtil invoiceUtil = new InvoiceUtil(pom,
					currentAccount);
			int errcode = 0;

			@Override
			public void run() {
				// The item is passed as held, and InvoiceUtil is built for the account read just
				// above.
				errcode = invoiceUtil.deleteInvoice(item);
			}

			@Override
			public void taskComplete() {
				if (errcode != 0) {
					showError(getString(errcode));
				}
				// The item is removed locally and redrawn even when the delete reported an error.
				// runLater then queues a full update that refetches the invoice and replaces this
				// local copy.
				invoice.getInvoiceItems().remove(item);
				updateUI();
				// hm, just rebuild the whole thing...
				runLater(new Runnable() {
					@Override
					public void run() {
						update();
					}
				});
			}
		});
	}

	/**
	 * Delete the item and sync the UI from server again
	 * @param item a PaymentItem object will be deleted
	 */
	private void deletePaymentItem(final PaymentItem item) {
		// Get the current account again from the circular iterator
		currentAccount = accounts.current();

		showProgress(getString(R.string.loading), new Task() {
			private InvoiceUtil invoiceUtil = new InvoiceUtil(pom,
					currentAccount);
			private int errcode = 0;

			@Override
			public void run() {
				// Mirrors deleteInvoiceItem for a payment.
				errcode = invoiceUtil.deletePayment(item);
			}

			@Override
			public void taskComplete() {
				if (errcode != 0) {
					showError(getString(errcode));
				}
				// As with invoice items, this runs regardless of errcode, and the queued update
				// replaces it with a fresh fetch.
				invoice.getPayments().remove(item);
				updateUI();
				// hm, just rebuild the whole thing...
				runLater(new Runnable() {
					@Override
					public void run() {
						update();
					}
				});
			}
		});
	}

	// Does nothing in read-only mode
	public void showAccountInvoice() {
		if (!readOnly) {
			// Uses accounts.current() directly, not currentAccount.
			final AccountInvoiceActivity invoiceActivity = new AccountInvoiceActivity(
					pom, getActivity(), getRootViewGroup(), accounts.current());
			invoiceActivity.setActivitySink(this);
			startNestedActivity(invoiceActivity);
		}
	}

	public void showAccountPayment() {
		if (!readOnly) {
			CreditCardType cctype = null;
			// Without a balanceMap, the payment screen gets a null card type.
			if (balanceMap != null) {
				final long acctid = accounts.current().dbid.get();
				// Looks up the entry for the current account's dbid and converts its cctype code
				// with CreditCardType.fromTuCode.
				final int code = balanceMap.get(acctid).cctype;
				cctype = CreditCardType.fromTuCode(code);
			}

			final AccountPaymentActivity paymentActivity = new AccountPaymentActivity(
					pom, getActivity(), getRootViewGroup(),
					accounts.current(), cctype);
			paymentActivity.setActivitySink(this);

			startNestedActivity(paymentActivity);
		}
	}

	@Override
	public void notifiy(final String channel, final Object messsage) {
		// The message is ignored; each notification on the channel causes a full refetch, routed
		// through MainMenu.doOnUIThread.
		MainMenu.doOnUIThread(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
	}

	@Override
	public void onActivityResultSourced(final Object result) {
		// Results are appended to the loaded invoice's lists instead of being refetched. A result
		// of any other type adds nothing, but the redraw still happens.
		if (result instanceof InvoiceItem) {

			invoice.getInvoiceItems().add((InvoiceItem) result);

		} else if (result instanceof PaymentItem) {
			invoice.getPayments().add((PaymentItem) result);
		}

		// Set skipUpdate flag to true so the UI won't update when coming back
		// from the
		// next activity, because we already updated the UI just above.
		skipUpdate = true;
		updateUI();
	}

	@Override
	public void onActivityResultCancelled() {
		// Nothing to do when adding an item is cancelled.
	}

	private View makePaymentHeader() {
		final View rv = inflate(R.layout.account_balance_list_header);
		final TextView tv = (TextView) rv.findViewById(R.id.item_type);

		tv.setText(getString(R.string.payments));
		final Button add = (Button) rv.findViewById(R.id.add_item);

		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showAccountPayment();
			}
		});

		final Button b = (Button) rv.findViewById(R.id.expand_section_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Group 1 is the payments section in InvoicePaymentExpandableListAdapter.
				final int group = 1;
				toggleGroup(group);
			}
		});

		return rv;
	}

	private View makeInvoiceHeader() {
		final View rv = inflate(R.layout.account_balance_list_header);
		final TextView tv = (TextView) rv.findViewById(R.id.item_type);

		tv.setText(getString(R.string.invoice_items));

		final Button add = (Button) rv.findViewById(R.id.add_item);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showAccountInvoice();
			};
		});

		final Button b = (Button) rv.findViewById(R.id.expand_section_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Group 0 is the invoice items section.
				final int group = 0;
				toggleGroup(group);
			}
		});

		return rv;
	}

	private void toggleGroup(final int group) {
		// collapseGroup returns false when the group was not expanded. A tap on a collapsed
		// section therefore expands it, and a tap on an open one collapses it.
		if (!list.collapseGroup(group)) {
			list.expandGroup(group);
		}
	}

	public void updatePaymentHeader() {
		final TextView count = (TextView) paymentHeader
				.findViewById(R.id.item_type_count);
		count.setText(invoice != null ? String.valueOf(invoice.getPayments()
				.size()) : "");

		final TextView total = (TextView) paymentHeader
				.findViewById(R.id.item_type_total);
		total.setText(invoice != null ? getPaymentTotal() : "");

		final ToggleButton toggle = (ToggleButton) paymentHeader
				.findViewById(R.id.expand_section_button);
		// Each header refresh unchecks the toggle and collapses its section, so after every
		// updateUI both sections start closed and the toggles match.
		toggle.setChecked(false);
		list.collapseGroup(1);
	}

	public void updateInvoiceHeader() {
		final TextView count = (TextView) invoiceHeader
				.findViewById(R.id.item_type_count);
		count.setText(invoice != null ? String.valueOf(invoice
				.getInvoiceItems().size()) : "");

		final TextView total = (TextView) invoiceHeader
				.findViewById(R.id.item_type_total);
		total.setText(invoice != null ? getInvoiceTotal() : "");

		final ToggleButton toggle = (ToggleButton) invoiceHeader
				.findViewById(R.id.expand_section_button);
		// Kept in step with the collapse below, as in updatePaymentHeader.
		toggle.setChecked(false);
		list.collapseGroup(0);
	}

	public void setHeaderButtonVis(final View... views) {
		// Applies readOnly to the add button of each header passed in; setVisibilities passes
		// both.
		for (final View view : views) {
			final Button b = (Button) view.findViewById(R.id.add_item);
			setButtonVisibility(b, readOnly);
		}
	}

	/**
	 * Set the cancel button and delete button to an Alert window
	 * @param listener The listener of the delete button(positive button)
	 * @return an AlertDialog.Builder object
	 */
	public AlertDialog.Builder makeDeleteAlert(final DialogInterface.OnClickListener listener) {
		// A new builder is made on each call; Cancel's listener does nothing, so only OK runs the
		// given listener.
		final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getString(R.string.are_you_sure_delete));

		alert.setPositiveButton(getString(R.string.ok), listener);

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						// Do nothing
					}
				});
		return alert;
	}

	/**
	 * Rows of group 0; the layout ids given to ArrayAdapter go unused, because getView inflates
	 * its own row.
	 */
	private class InvoiceItemAdapter extends ArrayAdapter<InvoiceItem> {

		public InvoiceItemAdapter(final Context context) {
			super(context, R.layout.account_balance_list_header, R.id.amount);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {

			// convertView is ignored, so every call inflates a new row.
			return createInvoiceRow(position);

		}

		private View createInvoiceRow(final int position) {
			final View rv = inflate(R.layout.account_balance_list_row);
			final TextView name = (TextView) rv
					.findViewById(R.id.item_description);
			final TextView value = (TextView) rv.findViewById(R.id.amount);

			final InvoiceItem item = getItem(position);

			name.setText(item.desc.get());
			value.setText(String.format("$%6.2f", item.amount.get()));

			final Button btn = (Button) rv.findViewById(R.id.delete_button);
			// In read-only mode the delete button is GONE and no click listener is attached.
			btn.setVisibility(readOnly ? View.GONE : View.VISIBLE);

			if (!readOnly) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Uses the position this row was built with; rows are rebuilt whenever the
						// adapter is replaced.
						remove(position);
					};
				});
			}

			return rv;
		}

		/**
		 * Ask for confirmation, then delete the InvoiceItem
		 * @param position the position of this InvoiceItem inside the invoiceAdapter
		 */
		protected void remove(final int position) {
			final InvoiceItem item = chargeAdapter.getItem(position);
			// Without network connectivity, no dialog appears and the tap does nothing.
			if (MainMenu.hasNetworkConnectivity()) {
				// Stored in the outer field so the dialog listener can read it; the field is
				// cleared once the delete has started.
				tmpInvoiceItem = item;
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						deleteInvoiceItem(tmpInvoiceItem);
						tmpInvoiceItem = null;
					}
				};
				alert = makeDeleteAlert(listener);
				alert.show();
			}
		}

	}

	/**
	 * Rows of group 1; like InvoiceItemAdapter, it inflates a fresh row per call.
	 */
	private class PaymentItemAdapter extends ArrayAdapter<PaymentItem> {

		public PaymentItemAdapter(final Context context) {
			super(context, R.layout.account_balance_list_header, R.id.amount);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			return createPaymentRow(position);
		}

		/**
		 * Get a payment type description
		 * @param item a payment item
		 * @return a formatted string of "type: information"
		 */
		public String getPaymentRowDesc(final PaymentItem item) {
			final String type = PaymentType.fromDbCode(item.pay_type.get()).toString();
			// The row text is the payment type's name, a colon, and pay_info.
			return String.format( "%s: %s", type, item.pay_info.get());
		}

		private View createPaymentRow(final int position) {
			final View rv = inflate(R.layout.account_balance_list_row);
			final TextView paymentDesc = (TextView) rv
					.findViewById(R.id.item_description);
			final TextView value = (TextView) rv.findViewById(R.id.amount);

			final PaymentItem item = getItem(position);

			paymentDesc.setText(getPaymentRowDesc(getItem(position)));
			value.setText(String.format("$%6.2f", item.amount.get()));

			final Button btn = (Button) rv.findViewById(R.id.delete_button);

			final PaymentType pt = PaymentType.fromDbCode(item.pay_type.get());

			// Credit card and e-check payments cannot be deleted here,
			// so the delete button is hidden for them
			final boolean editable = !readOnly && pt != PaymentType.CC
					&& pt != PaymentType.eCHECK;
			// INVISIBLE rather than GONE keeps the button's space, so amounts stay aligned with
			// the deletable rows.
			btn.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);

			if (editable) {
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						remove(position);
					}
				});
			}

			return rv;
		}

		/**
		 * Ask for confirmation, then delete the PaymentItem
		 * @param position the position of this PaymentItem inside the paymentAdapter
		 */
		protected void remove(final int position) {
			// Same flow as the invoice remove: connectivity check, then the confirm dialog, then
			// deletePaymentItem.
			final PaymentItem item = paymentAdapter.getItem(position);

			if (MainMenu.hasNetworkConnectivity()) {
				tmpPaymentItem = item;
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						deletePaymentItem(tmpPaymentItem);
						tmpPaymentItem = null;
					}
				};
				alert = makeDeleteAlert(listener);
				alert.show();
			}
		}
	}

	/**
	 * The class which provides functionality of the expandable list:
	 * group 0 holds the invoice items, group 1 the payments
	 */
	private class InvoicePaymentExpandableListAdapter extends
			BaseExpandableListAdapter {

		private final InvoiceItemAdapter invoiceAdapter;
		private final PaymentItemAdapter paymentAdapter;

		public InvoicePaymentExpandableListAdapter(
				final InvoiceItemAdapter invoiceAdapter,
				final PaymentItemAdapter paymentAdapter) {
			this.invoiceAdapter = invoiceAdapter;
			this.paymentAdapter = paymentAdapter;
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			// Group 0 delegates to invoiceAdapter; any other group goes to paymentAdapter.
			return groupPosition == 0 ? invoiceAdapter.getItem(childPosition)
					: paymentAdapter.getItem(childPosition);
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return groupPosition == 0 ? invoiceAdapter.getItemId(childPosition)
					: paymentAdapter.getItemId(childPosition);
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, final boolean isLastChild,
				final View convertView, final ViewGroup parent) {
			return groupPosition == 0 ? invoiceAdapter.getView(childPosition,
					convertView, parent) : paymentAdapter.getView(childPosition,
					convertView, parent);
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			return groupPosition == 0 ? invoiceAdapter.getCount()
					: paymentAdapter.getCount();
		}

		@Override
		public Object getGroup(final int groupPosition) {
			// Groups carry no data object; their views are the fixed header views.
			return null;
		}

		@Override
		public int getGroupCount() {
			// There are always two sections, even when both are empty.
			return 2;
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, final View convertView,
				final ViewGroup parent) {
			// convertView is never used; the same two header instances are returned each time.
			return groupPosition == 0 ? invoiceHeader : paymentHeader;
		}

		@Override
		public boolean hasStableIds() {
			// Group ids are the group positions, and child ids come from the ArrayAdapters.
			return true;
		}

		@Override
		public boolean isChildSelectable(final int groupPosition,
				final int childPosition) {
			// Rows cannot be selected; deletion works only through each row's own button.
			return false;
		}

	}

}

/*
 * Collects an amount, a description, a charge-or-credit choice and a charge category for one
 * account, and turns them into an InvoiceItem. populateView wires the widgets to this object's
 * listeners. onActivityCameToTop reloads the categories into the spinner. The radio group and
 * spinner callbacks keep chargeType and coaID current. postInvoice checks the fields and builds
 * the item. It then either posts the item through InvoiceUtil inside a progress task when the
 * network is reachable, or saves it locally to post later. Either way the screen ends with
 * finishWithResult once the item is accepted.
 */
package com.elrafen.ondeck.activities.account;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.StringArrayResultRow;
import com.elrafen.db.joins.StringManagedJoin;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.ChargeCategory;
import com.elrafen.ondeck.db.entities.InvoiceItem;
import com.elrafen.ondeck.util.InvoiceUtil;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeck.widget.util.CurrencyFormattingTextWatcher;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.Date;

public class AccountInvoiceActivity extends NestedActivityWithResults<InvoiceItem> 
	implements View.OnKeyListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener 
{
	private static final String TAG = "AccountInvoiceActivity";

	private final POM em;
	
	private Account account;
	private TUEditText txtAmount;
	private TUEditText txtDesc;
	/**
	 * Starts as Charge until the credit radio button is checked; buildInvoiceItem negates the
	 * amount only for Credit.
	 */
	private ChargeCategory.ChargeType chargeType = ChargeCategory.ChargeType.Charge;
	private Spinner spinChargeType;
	private ManagedResultSet<StringArrayResultRow> result;
	/**
	 * Holds the chosen category id; 0 means no category, and allFieldsAreFilled refuses to post
	 * while it is 0.
	 */
	private int coaID = 0;

	public AccountInvoiceActivity(
		POM em, 
		OnDeckTabActivity tabActivity, ViewGroup root,
		Account acct)
	{
		super(tabActivity, R.layout.account_invoice, root);
		this.account = acct;
		this.em = em;
	}

	@Override
	public void populateView(View v)
	{
		txtAmount = (TUEditText) findViewById(R.id.account_invoice_amount_val);
		txtDesc = (TUEditText) findViewById(R.id.account_invoice_notetxt);

		txtAmount.addTextChangedListener(new CurrencyFormattingTextWatcher());
		txtAmount.setOnKeyListener(this);
		txtDesc.setOnKeyListener(this);
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.button_bar);
		rg.setOnCheckedChangeListener(this);
		spinChargeType = (Spinner) findViewById(R.id.account_invoice_coa_sel);
		spinChargeType.setOnItemSelectedListener(this);
		TextView  txtName = (TextView) findViewById(R.id.account_name);
		txtName.setText(account.getFullName());
	}
	
	@Override
	public void onActivityCameToTop() {
		updateChargeTypes();
	}
	
	private void updateChargeTypes() {
		StringManagedJoin join = new StringManagedJoin();

		join.setColumns(DB.charge_category.id, DB.charge_category.name);
		join.setOrder(DB.charge_category.name.orderAsc());
		// Kept in a field because the default selection below reads its first row.
		result = em.getManagedResult(join);

		// Fill the spinner with the charge categories
		ManagedResultSetAdapter<StringArrayResultRow> adapter =
			new ManagedResultSetAdapter<StringArrayResultRow>(
						getActivity(), em, 
						R.layout.account_invoice_coa_row, 
						DB.charge_category.id, 
						result
				);

		spinChargeType.setAdapter(adapter);
		// With an empty result the spinner is disabled, so the user cannot pick a category and
		// posting stays blocked.
		spinChargeType.setEnabled(result.getCount() != 0);
		// Defaults to the first category by name, since the spinner may not report a selection
		// before the user touches it. With no categories it stays 0, meaning no category.
		coaID = result.getCount() != 0 ? (int) result.get(0, DB.charge_category.id) : 0;//Default.
	}

	@Override
	public boolean canActivityExit() {
		return true;
	}

	public void postInvoice(View v)
	{
		if(!allFieldsAreFilled()) {
			showError(getString(R.string.all_fields_required));
		} else {
			// Create the InvoiceItem based upon the user's activity
			final InvoiceItem item = buildInvoiceItem();
			Log.d(TAG, item.toString());
			
			// Becomes true only in the offline branch; on the online path the screen finishes from
			// taskComplete instead, and only when errcode is 0.
			boolean success = false;

			if(MainMenu.hasNetworkConnectivity()) {
				Log.d(TAG, "Immediate invoice post");
				// run stores the error code from InvoiceUtil.postInvoice, and taskComplete reads
				// it afterwards to choose the message and whether to finish.
				showProgress(getString(R.string.posting_invoice), new Task() {

					private InvoiceUtil invoiceUtil = new InvoiceUtil(em, account);
					int errcode = 0;
					@Override
					public void run() {
						errcode = invoiceUtil.postInvoice(item);
					}

					@Override
					public void taskComplete() {
						int i = R.string.posted_invoice;
						if(errcode != 0) {
							// A nonzero error code is used directly as a string resource id for
							// the message; 0 keeps the posted_invoice text.
							i = errcode;
						}

						showMessage(getString(i));
						if(errcode == 0) {
							finishWithResult(item);
						}
					}
				});
			} else {
				// Offline, the item is only saved locally and the user is told it will be posted
				// later.
				em.save(item);
				showMessage(getString(R.string.will_post_invoiceitem_later));
				success = true;
			}

			if(success) {
				finishWithResult(item);
			}
		}
	}

	/**
	 * Builds an InvoiceItem from the user's input.
	 */
	protected InvoiceItem buildInvoiceItem()
	{
		InvoiceItem item = new InvoiceItem(em, true);

		item.account.set(account);

		String txt = txtAmount.getText().toString();
		// Double.parseDouble throws NumberFormatException on text it cannot parse;
		// allFieldsAreFilled only checks that the text is non-empty.
		double val = Double.parseDouble(txt);
		if(chargeType == ChargeCategory.ChargeType.Credit) {
			// Credits are stored as negative amounts, e.g. a credit of 12.50 becomes -12.5.
			val = -val;
		}

		item.amount.set(val);
		item.desc.set(txtDesc.getText().toString());
		item.category.setByID(coaID);
		item.createdByDBID.set(MainMenu.getActiveUser().userID.get());
		item.dateCreated.set(new Date());

		return item;
	}

	@Override
	public int getBackButtonTitleResource() {
		return R.string.cancel;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;

		// Enter or Back on key-down hides the keyboard and returns true so the event is consumed;
		// every other key is passed on.
		if((event.getAction() == KeyEvent.ACTION_DOWN) &&
		   (keyCode == KeyEvent.KEYCODE_ENTER || 
			keyCode == KeyEvent.KEYCODE_BACK))
		{
			hideKeyboard();
			handled = true;
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Returns true if all necessary input fields have been filled out
	 */
	private boolean allFieldsAreFilled()
	{
		// All three must hold: a non-empty amount, a non-empty description, and a category other
		// than 0.
		return (txtAmount.getText().length() != 0) &&
			(txtDesc.getText().length() != 0) && (coaID != 0);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		//  Selection of the charge / credit button.
		switch(checkedId) {
			case R.id.account_invoice_charge_btn:
				chargeType = ChargeCategory.ChargeType.Charge;
				break;
			case R.id.account_invoice_credit_btn:
				chargeType = ChargeCategory.ChargeType.Credit;
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The id comes from the adapter, which was built with DB.charge_category.id; it is
		// narrowed to int for setByID.
		coaID = (int)id;
		Log.d(TAG, "onItemSelected:id=" + id);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Clearing to 0 makes allFieldsAreFilled fail until a category is picked again.
		coaID = 0;
		Log.d(TAG, "onNothingSelected");
	}

	@Override
	public int getHelpHTMLResource() {
		return R.string.account_invoice_help;
	}
}

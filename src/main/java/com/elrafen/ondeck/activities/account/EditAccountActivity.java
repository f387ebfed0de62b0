/*
 * Edits an account's contact fields in a nested screen and tracks whether the form differs from a
 * separately loaded copy of the stored row. The constructor loads that baseline copy by id.
 * populateView binds the widgets and fills them from the account, and only then attaches the text
 * watchers. After that, each text change copies the form into the account and compares it with the
 * baseline to show or hide the save button. Saving requires every text field to be non-blank; a
 * successful save reloads the baseline, and a sync is triggered afterwards. The two SMS values are
 * edited in a child screen whose result returns through onActivityResultSourced.
 */
package com.elrafen.ondeck.activities.account;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.member.EditMemberSMSActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;

public class EditAccountActivity extends NestedActivity implements View.OnKeyListener, TextWatcher, ActivityResultSink<Object> {

	protected TUEditText first;
	protected TUEditText addr;
	protected TUEditText city;
	protected TUEditText state;
	protected TUEditText zip;
	protected TUEditText hmPhone;
	protected TUEditText emrgPhone;
	protected TUEditText emrgName;

	protected TUButton smsOne;
	protected TUButton smsTwo;

	/**
	 * The entity being edited; field changes are written into it directly, so it holds unsaved
	 * edits until pom.save succeeds.
	 */
	private Account account;
	/**
	 * Baseline loaded from the database by the account's id and used for dirty detection; it is
	 * replaced after each successful save.
	 */
	private Account pristine;
	private final POM pom;
	private String exitMsg, emptyMsg;
	/**
	 * Controls whether exit is blocked and whether the back button reads Cancel or Done.
	 */
	private boolean isDirty = false;
	/**
	 * Set by changeSMS before the SMS editor opens, so the returned value goes into sms when true
	 * and sms2 when false.
	 */
	private boolean editingFirstSMS;

	public EditAccountActivity(POM em, OnDeckTabActivity activity, ViewGroup root, Account aMember) {
		super(activity, R.layout.account_editor, root);
		account = aMember;
		pom = em;
		pristine = new Account();
		// Fills pristine in place as a distinct object; if it were the same object as account,
		// edits would also change the baseline and the comparison would always match.
		em.findAny(pristine, Account.ID, account.id.get());
	}

	@Override
	public void populateView(View v) {
		first = (TUEditText) findViewById(R.id.acc_editor_first);
		addr = (TUEditText) findViewById(R.id.acc_editor_addr);
		city = (TUEditText) findViewById(R.id.acc_editor_city);
		state = (TUEditText) findViewById(R.id.acc_editor_state);
		zip = (TUEditText) findViewById(R.id.acc_editor_zip);
		hmPhone = (TUEditText) findViewById(R.id.acc_editor_hm_phone);
		emrgPhone = (TUEditText) findViewById(R.id.acc_editor_emrg_phone);
		emrgName = (TUEditText) findViewById(R.id.acc_editor_emrg_name);

		smsOne = (TUButton) findViewById(R.id.acc_editor_sms_one);
		smsTwo = (TUButton) findViewById(R.id.acc_editor_sms_two);

		exitMsg = getResources().getString(R.string.exit_msg);
		emptyMsg = getResources().getString(R.string.empty_field);

		first.setOnKeyListener(this);
		addr.setOnKeyListener(this);
		city.setOnKeyListener(this);
		state.setOnKeyListener(this);
		zip.setOnKeyListener(this);
		hmPhone.setOnKeyListener(this);
		emrgPhone.setOnKeyListener(this);
		emrgName.setOnKeyListener(this);

		// The text is filled before the watchers are attached, so these setText calls do not run
		// afterTextChanged and mark the form dirty.
		fillView();

		first.addTextChangedListener(this);
		addr.addTextChangedListener(this);
		city.addTextChangedListener(this);
		state.addTextChangedListener(this);
		zip.addTextChangedListener(this);
		hmPhone.addTextChangedListener(this);
		emrgPhone.addTextChangedListener(this);
		emrgName.addTextChangedListener(this);

	}

	private void fillView() {
		first.setText(account.firstName.get());
		addr.setText(account.address.get());
		city.setText(account.city.get());
		state.setText(account.state.get());
		zip.setText(account.zip.get());
		hmPhone.setText(account.homePhone.get());
		emrgPhone.setText(account.emergencyPhone.get());
		emrgName.setText(account.emergencyContact.get());
		smsOne.setText(account.sms.get());
		smsTwo.setText(account.sms2.get());
	}

	@Override
	public void onActivityCameToTop() {
		// Shows the save button again on return from a child screen if there are unsaved changes,
		// including changes the account entity itself reports.
		if (isDirty || account.isDirty()) {
			MainMenu.showExtraNav(true);
		}
	}

	@Override
	public boolean canActivityExit() {

		// While there are unsaved edits, leaving is refused and the exit warning is shown instead.
		if (isDirty) {

			getActivity().showPopupMessage(exitMsg);

		}
		return !isDirty;

	}

	@Override
	public void onBackPressed(boolean wasHardwareBack) {

		// An on-screen back clears the flag so canActivityExit no longer blocks; a hardware back
		// leaves the flag set, so the warning still appears.
		if (!wasHardwareBack) {
			isDirty = false;
		}

	}

	@Override
	public void onExtraNavPressed() {

		// Save is refused with a popup when any checked field is blank after trimming.
		if (!allFieldsAreFilled()) {
			getActivity().showPopupMessage(emptyMsg);
		} else {
			// Only a successful save clears the flag and reloads the baseline, so later
			// comparisons use the saved values; on failure the save button stays visible.
			if (pom.save(account)) {
				isDirty = false;
				pristine = new Account();
				pom.findAny(pristine, Account.ID, account.id.get());
			}

			MainMenu.showExtraNav(isDirty);
			MainMenu.showBackButton(true);

			// A sync runs after every save attempt that passed validation, whether or not pom.save
			// returned true.
			SyncTask.triggerSync(pom, getActivity(), false);
		}

	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.save;
	}

	@Override
	public int getBackButtonTitleResource() {
		return isDirty ? R.string.cancel : R.string.done;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only key-down events are handled; Enter or Back on any bound field hides the keyboard,
		// and the method returns true to report the event as consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BACK:
				hideKeyboard();
				handled = true;
			}
		}

		return handled;
	}

	private boolean allFieldsAreFilled() {

		// Check all the editTexts in the view to make sure they are all filled out
		boolean allFilled = true;

		ArrayList<TUEditText> views = getEditTextFields();

		// Checks every field without stopping early; a single blank or whitespace-only value such
		// as "  " makes the result false.
		for (TUEditText et : views) {
			String txt = et.getText().toString();
			if (txt.trim().equals("")) {
				allFilled = false;
			}

		}

		return allFilled;

	}

	private ArrayList<TUEditText> getEditTextFields() {

		// Create and return the list of all editTexts we want to make sure are filled
		ArrayList<TUEditText> fields = new ArrayList<TUEditText>();

		// The SMS buttons are not in this list, so empty SMS values do not block saving.
		fields.add(addr);
		fields.add(city);
		fields.add(state);
		fields.add(zip);
		fields.add(hmPhone);
		fields.add(first);
		fields.add(emrgName);
		fields.add(emrgPhone);

		return fields;

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every change copies all eight text fields into the account, not just the one that was
		// edited; the SMS values are left as they are.
		account.firstName.set(first.getText().toString());
		account.city.set(city.getText().toString());
		account.state.set(state.getText().toString());
		account.zip.set(zip.getText().toString());
		account.homePhone.set(hmPhone.getText().toString());
		account.address.set(addr.getText().toString());
		account.emergencyContact.set(emrgName.getText().toString());
		account.emergencyPhone.set(emrgPhone.getText().toString());

		// The dirty state is recomputed from the baseline on every change, so it can return to
		// false; the back button is shown in both branches.
		if (!pristine.equals(account)) {
			isDirty = true;
			MainMenu.showExtraNav(true);
			MainMenu.showBackButton(true);
		} else {
			isDirty = false;
			MainMenu.showExtraNav(false);
			MainMenu.showBackButton(true);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onActivityResultSourced(Object result) {
		// Any returned result sets the flag, but only a String is stored, into the slot chosen by
		// editingFirstSMS, before fillView refreshes the widgets.
		isDirty = true;
		if (result instanceof String) {

			if (editingFirstSMS) {
				account.sms.set((String) result);
			} else {
				account.sms2.set((String) result);
			}
			fillView();
		}

	}

	@Override
	public void onActivityResultCancelled() {

	}

	/**
	 * Click handler shared by both SMS buttons; the tapped button selects slot 1 or 2 for the
	 * child editor, and the same flag later routes the returned value.
	 */
	public void changeSMS(View v) {

		editingFirstSMS = false;
		if (v.equals(smsOne)) {
			editingFirstSMS = true;

		}

		EditMemberSMSActivity smsActivity = new EditMemberSMSActivity(pom, getActivity(), getRootViewGroup(),
				account.dbid.get(), true, editingFirstSMS ? 1 : 2);
		// Registers this screen as the sink, so the edited SMS value comes back through
		// onActivityResultSourced.
		smsActivity.setActivitySink(this);
		startNestedActivity(smsActivity);

	}

}

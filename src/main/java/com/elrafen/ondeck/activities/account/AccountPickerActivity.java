/*
 * Turns the account list into a picker: when an account is chosen, the account the iterator
 * currently points at is handed to the sink given at construction, and then this screen finishes.
 */
package com.elrafen.ondeck.activities.account;

import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class AccountPickerActivity extends AccountListActivity {

	private final ActivityResultSink<Account> listener;

	/**
	 * @param listener
	 *            receives the Account that was picked.
	 */
	public AccountPickerActivity(POM em, OnDeckTabActivity activity, ViewGroup root,
			ActivityResultSink<Account> listener) {
		super(em, activity, root);
		this.listener = listener;
	}

	/**
	 * Interpret chosen account as the selected Account.
	 */
	@Override
	protected void accountPicked(CircularIterator<Account> iter) {
		// The result is delivered before finish() runs, so the sink receives the choice while this
		// screen is still open.
		listener.onActivityResultSourced(iter.current());
		finish();
	}
}

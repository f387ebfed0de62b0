/*
 * Drives the MyAccount tab end to end under Robolectric, against the server that the inherited
 * server field exposes. Each test logs in, waits for the first sync, taps the tab and then works
 * the screens the way a user does. openTab, awaitTop and awaitMessage run the looper until the
 * wanted screen or dialog appears. account reads the locally stored record, so a test can compare
 * local state and its modified flag with what server.store holds after the next awaitSync. Counts
 * and values asserted here come from the fixed data the server starts with.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.activities.account.AccountBalanceActivity;
import com.elrafen.ondeck.activities.account.AccountDetailActivity;
import com.elrafen.ondeck.activities.account.EditAccountActivity;
import com.elrafen.ondeck.activities.member.EditMemberSMSActivity;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import teamserver.TeamServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest extends AppHost {

	/** Logs in, syncs and opens a tab through its drawer icon, as the user does. */
	static <T> T openTab(TabDescriptor tab, Class<T> screen) {
		// Uses the default login; the two-argument overload lets a test sign in as someone else,
		// as the balance test without an invoice does.
		return openTab(user("pat", "swim4fun"), tab, screen);
	}

	static <T> T openTab(User u, TabDescriptor tab, Class<T> screen) {
		MainMenu mm = startMainMenu(u);
		// The tab is tapped only after the first sync, so the screen opens on data the server has
		// already delivered.
		awaitSync();
		tapTab(mm, tab);
		return awaitTop(screen);
	}

	static <T> T awaitTop(Class<T> screen) {
		// Polls rather than checking once, because a screen opens only after queued work runs;
		// once this returns the cast below cannot fail.
		idleUntil(() -> screen.isInstance(MainMenu.getTopActivity()));
		return screen.cast(MainMenu.getTopActivity());
	}

	/** The message of the tab's next dialog, which is then closed with its OK button. */
	static String awaitMessage() {
		// Skips progress dialogs shown while a request runs, so only the alert that carries the
		// outcome counts.
		idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		// Closing the dialog matters: the next awaitMessage looks at the latest dialog again, and
		// a dismissed one fails the isShowing check, so it is never mistaken for the next message.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message;
	}

	/** On the number editor: picks a carrier, enters the number and sends the code; what the server recorded. */
	static String sendSmsCode(TeamServer server, String number) {
		EditMemberSMSActivity s = awaitTop(EditMemberSMSActivity.class);
		View v = s.getView();
		((ListView) v.findViewById(R.id.sms_carriers)).performItemClick(null, 1, 0); // Coast Wireless, after Bay Mobile
		((EditText) v.findViewById(R.id.number)).setText(number);
		v.findViewById(R.id.send_button).performClick();
		// The send shows a confirmation dialog, which is checked and closed before the server's
		// event log is read.
		assertEquals(s.getString(R.string.code_sent), awaitMessage());
		// Takes the last event that mentions smsedit, so an earlier send in the same test is
		// ignored; get throws if no such event was logged.
		return server.store.events().stream().filter(ev -> ev.contains("smsedit")).reduce((a, b) -> b).get();
	}

	static Account account(long dbid) {
		Account a = new Account();
		// Fills a fresh Account from local storage by DBID; findAny's result is ignored, so a
		// missing row leaves the fields as a new Account has them.
		POMFactory.getFactory().getPOM().findAny(a, ManagedRemoteObject.DBID, dbid);
		return a;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void myAccountShowsTheAccountAndItsMembers() {
		AccountDetailActivity a = openTab(TabDescriptor.MyAccount, AccountDetailActivity.class);
		View v = a.getView();
		assertEquals("Lee, Pat", text(v, R.id.account_detail_name));
		assertEquals("12 Bay Rd Harbor, CA", text(v, R.id.account_detail_address));
		assertEquals("555-0101", text(v, R.id.account_detail_phone));
		assertEquals("pat@example.com", text(v, R.id.account_detail_email));
		ListView members = v.findViewById(R.id.account_detail_swimmer_info_list);
		// The adapter count of the swimmer list gives the number of members shown for the account.
		assertEquals(2, members.getAdapter().getCount());
	}

	@Test
	public void editRefusesAnEmptyFieldAndSavesForTheNextSync() {
		openTab(TabDescriptor.MyAccount, AccountDetailActivity.class);
		// The toolbar's extra button opens the editor on the detail screen, and saves on the
		// editor.
		MainMenu.getMainMenu().extraNavPressed();
		EditAccountActivity e = awaitTop(EditAccountActivity.class);
		View v = e.getView();
		((EditText) v.findViewById(R.id.acc_editor_emrg_phone)).setText("555-0199");
		MainMenu.getMainMenu().extraNavPressed();
		// The save is refused with the empty-field message because the emergency name is still
		// blank.
		assertEquals(e.getString(R.string.empty_field), awaitMessage());

		((EditText) v.findViewById(R.id.acc_editor_emrg_name)).setText("Kim Lee");
		((EditText) v.findViewById(R.id.acc_editor_addr)).setText("40 Pier St");
		((EditText) v.findViewById(R.id.acc_editor_city)).setText("Bayside");
		MainMenu.getMainMenu().extraNavPressed();
		// The save writes locally at once and flags the row modified; the server sees the change
		// only after awaitSync.
		Account saved = account(1001);
		assertEquals("Kim Lee", saved.emergencyContact.get());
		assertTrue(saved.isLocallyModified());
		awaitSync();
		assertEquals("Kim Lee", server.store.find("account", 1001).get("emergencyContact"));
		assertEquals("555-0199", server.store.find("account", 1001).get("emergencyPhone"));
		assertEquals("Bayside", server.store.find("account", 1001).get("city"));
		// The successful upload clears the local modified flag.
		assertFalse(account(1001).isLocallyModified());

		MainMenu.getMainMenu().backButtonPressed(false); // Done
		// The detail screen must show the saved address and emergency contact on its return.
		View shown = awaitTop(AccountDetailActivity.class).getView();
		assertEquals("40 Pier St Bayside, CA", text(shown, R.id.account_detail_address));
		assertEquals("Kim Lee", text(shown, R.id.account_detail_emerg_contact));
		assertEquals("555-0199", text(shown, R.id.account_detail_emerg));
		JobsTest.openTab(MainMenu.getMainMenu(), TabDescriptor.Sync);
		// The Sync tab's count of modified items must be zero, so nothing is left to upload.
		assertEquals(MainMenu.getMainMenu().getString(R.string.dirty_items, 0),
				((TextView) MainMenu.getCurrentOnDeckTabActivity().findViewById(R.id.dirtyCountView)).getText().toString());
	}

	@Test
	public void typingBackTheValueBeforeASaveStillNeedsSaving() {
		openTab(TabDescriptor.MyAccount, AccountDetailActivity.class);
		MainMenu.getMainMenu().extraNavPressed();
		View v = awaitTop(EditAccountActivity.class).getView();
		((EditText) v.findViewById(R.id.acc_editor_emrg_name)).setText("Kim Lee");
		((EditText) v.findViewById(R.id.acc_editor_emrg_phone)).setText("555-0199");
		MainMenu.getMainMenu().extraNavPressed(); // a save needs every field, and Pat had no emergency contact
		awaitSync();
		MainMenu.getMainMenu().backButtonPressed(false); // Done
		awaitTop(AccountDetailActivity.class);
		MainMenu.getMainMenu().extraNavPressed();
		EditText city = awaitTop(EditAccountActivity.class).getView().findViewById(R.id.acc_editor_city);
		city.setText("Bayside");
		MainMenu.getMainMenu().extraNavPressed();
		// With the stored value typed in there is nothing to save, so the extra button is hidden.
		assertFalse(MainMenu.getMainMenu().isExtraNavVisible());
		assertEquals("Bayside", account(1001).city.get());

		city.setText("Harbor"); // back to the value before the save, which storage no longer holds
		// The button reappears because the editor compares against the value stored by the last
		// save, not the one it first opened with.
		assertTrue(MainMenu.getMainMenu().isExtraNavVisible());
	}

	@Test
	public void smsNumberIsConfirmedWithTheCodeThatWasSent() {
		openTab(TabDescriptor.MyAccount, AccountDetailActivity.class);
		MainMenu.getMainMenu().extraNavPressed();
		awaitTop(EditAccountActivity.class).getView().findViewById(R.id.acc_editor_sms_two).performClick();
		EditMemberSMSActivity s = awaitTop(EditMemberSMSActivity.class);
		View v = s.getView();
		// Two carriers are offered; sendSmsCode picks the second, at position 1.
		assertEquals(2, ((ListView) v.findViewById(R.id.sms_carriers)).getCount());
		String sent = sendSmsCode(server, "555-010-2020");
		// The server log holds the account id and the number with its dashes removed, 555-010-2020
		// becoming 5550102020.
		assertTrue(sent, sent.contains("account=1001") && sent.contains("sms=5550102020"));
		// The regex keeps only the digits after " code="; parseInt throws if the event has none.
		int code = Integer.parseInt(sent.replaceAll(".* code=(\\d+).*", "$1"));

		EditText codeField = v.findViewById(R.id.code);
		// (code + 1) % 10000 always differs from code and has at most four digits, for example
		// 9999 becomes 0, so this entry is wrong.
		codeField.setText(String.valueOf((code + 1) % 10000));
		// The confirm button shows as soon as a code is typed, even a wrong one.
		assertTrue(MainMenu.getMainMenu().isExtraNavVisible());
		MainMenu.getMainMenu().extraNavPressed();
		assertEquals(s.getString(R.string.invalid_code), awaitMessage());
		codeField.setText(String.valueOf(code));
		MainMenu.getMainMenu().extraNavPressed();
		assertEquals(s.getString(R.string.confirmed), awaitMessage());
		EditAccountActivity e = awaitTop(EditAccountActivity.class);
		// After confirmation the editor shows the number as typed, dashes included.
		assertEquals("555-010-2020", text(e.getView(), R.id.acc_editor_sms_two));
		Account a = account(1001);
		assertEquals("555-010-2020", a.sms2.get());
		// The carrier is a reference resolved through the POM; its DBID must be that of the
		// carrier picked at position 1.
		assertEquals(11L, a.smsCarrier2.get(POMFactory.getFactory().getPOM()).getDBID());
		assertTrue(a.hasVerifiedSMS.get());
	}

	@Test
	public void balanceShowsTheInvoiceReadOnlyAndSendsItsPDF() {
		AccountDetailActivity a = openTab(TabDescriptor.MyAccount, AccountDetailActivity.class);
		a.getView().findViewById(R.id.account_balance_btn).performClick();
		AccountBalanceActivity b = awaitTop(AccountBalanceActivity.class);
		View v = b.getView();
		// The figures are filled only after the invoice arrives, so the test waits until the
		// balance text is non-empty.
		idleUntil(() -> !text(v, R.id.balance).isEmpty());
		assertEquals("$ 20.00", text(v, R.id.prev_bal));
		assertEquals("$114.00", text(v, R.id.balance));
		ExpandableListView list = v.findViewById(R.id.list);
		// Group 0 holds the charges; calling getGroupView on the adapter directly needs no
		// expanded group.
		View charges = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("2", text(charges, R.id.item_type_count));
		assertEquals("$144.00", text(charges, R.id.item_type_total));
		// The invoice is read-only: the charges group's add button is gone and the payment row's
		// delete button is not visible.
		assertEquals(View.GONE, charges.findViewById(R.id.add_item).getVisibility());
		View payment = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
		assertEquals("$ 50.00", text(payment, R.id.amount));
		assertTrue(payment.findViewById(R.id.delete_button).getVisibility() != View.VISIBLE);

		v.findViewById(R.id.send_button).performClick();
		assertEquals(b.getString(R.string.sent_pdf), awaitMessage());
		// The server's event log must show a SendPDF request for the account.
		assertTrue(server.store.events().stream().anyMatch(e -> e.contains("SendPDF account=1001")));
	}

	@Test
	public void balanceOfAnAccountWithoutInvoiceSaysSo() {
		// Signs in as a user whose account has no invoice on the server.
		AccountDetailActivity a = openTab(user("morgan", "admin90"), TabDescriptor.MyAccount, AccountDetailActivity.class);
		a.getView().findViewById(R.id.account_balance_btn).performClick();
		AccountBalanceActivity b = awaitTop(AccountBalanceActivity.class);
		assertEquals(b.getString(R.string.unable_to_get_invoice), awaitMessage());
		// Without an invoice there is nothing to send, so the send button is hidden.
		assertEquals(View.GONE, b.getView().findViewById(R.id.send_button).getVisibility());
	}
}

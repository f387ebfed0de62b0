/*
 * Tests the swimmer detail screen opened from My account, together with its photo, medical and
 * edit screens. The static helpers open a member by list position, load a Member by DBID, wait for
 * a given tab's adapter, and run a picker from the editor. Changes made on the device are checked
 * first in the local POM and then, after a sync, in the test server's store.
 */
package com.elrafen.ondeckparent;

import static com.elrafen.ondeckparent.MyAccountTest.awaitMessage;
import static com.elrafen.ondeckparent.MyAccountTest.awaitTop;
import static com.elrafen.ondeckparent.MyAccountTest.openTab;
import static com.elrafen.ondeckparent.MyAccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.activities.account.AccountDetailActivity;
import com.elrafen.ondeck.activities.member.SwimmerDetailActivity;
import com.elrafen.ondeck.activities.member.SwimmerEditActivity;
import com.elrafen.ondeck.activities.member.SwimmerMedicalActivity;
import com.elrafen.ondeck.activities.pickers.PickNameIDObjectActivity;
import com.elrafen.ondeck.activities.results.PastMeetHistoryActivity;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import teamserver.Store;

@RunWith(RobolectricTestRunner.class)
public class SwimmerDetailTest extends AppHost {

	/** From My account, taps the member at the position in the account's list. */
	static SwimmerDetailActivity openMember(AccountDetailActivity account, int position) {
		// performItemClick gets no row view and an id of 0, so the list must act on the position
		// alone.
		ListView members = account.getView().findViewById(R.id.account_detail_swimmer_info_list);
		members.performItemClick(null, position, 0);
		return awaitTop(SwimmerDetailActivity.class);
	}

	/**
	 * Fills a fresh Member from the row matching the DBID. The boolean from findAny is not
	 * checked, so an unmatched DBID gives an empty Member.
	 */
	static Member member(POM pom, long dbid) {
		Member m = new Member();
		pom.findAny(m, ManagedRemoteObject.DBID, dbid);
		return m;
	}

	/**
	 * All tabs share one list, so waiting for the adapter to merely exist is not enough. The
	 * supplier is re-read on every poll until that tab's adapter is the one the list shows.
	 */
	static ExpandableListAdapter awaitTab(SwimmerDetailActivity d, Supplier<ExpandableListAdapter> tab) {
		ExpandableListView list = d.getView().findViewById(R.id.swimmer_detail_view_list);
		idleUntil(() -> tab.get() != null && list.getExpandableListAdapter() == tab.get());
		return tab.get();
	}

	@Test
	public void memberShowsTimesMeetsEntriesAndAttendance() {
		AccountDetailActivity account = openTab(TabDescriptor.MyAccount, AccountDetailActivity.class);
		SwimmerDetailActivity d = openMember(account, 1);
		View v = d.getView();
		assertEquals("Sam Lee", text(v, R.id.swimmer_detail_view_name));
		assertEquals("Age Group", text(v, R.id.swimmer_detail_view_roster_group));
		// This invisible button is the one the super user taps to reach the editor in
		// superUserEditsTheSwimmersClubSettings.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.swimmer_detail_view_move_up_button).getVisibility()); // a plain parent
		ExpandableListAdapter best = awaitTab(d, () -> d.bestTimesAdapter);
		assertEquals(1, best.getGroupCount()); // one course
		assertEquals(2, best.getChildrenCount(0)); // its two events

		v.findViewById(R.id.swimmer_detail_meets_tab).performClick();
		ExpandableListAdapter meets = awaitTab(d, () -> d.meetsSwumAdapter);
		assertEquals(2, meets.getGroupCount()); // Summer Champs, Spring Splash
		v.findViewById(R.id.swimmer_detail_future_meets_tab).performClick();
		assertEquals(2, awaitTab(d, () -> d.futureMeetsAdapter).getChildrenCount(0)); // yesterday's meet and the invitational
		v.findViewById(R.id.swimmer_detail_attendance_tab).performClick();
		assertEquals(1, awaitTab(d, () -> d.attendanceAdapter).getChildrenCount(0));

		// Paging replaces the fields in the same view, so v is still the right view after each
		// click.
		v.findViewById(R.id.swimmer_detail_view_button_forward).performClick();
		assertEquals("Alex Lee", text(v, R.id.swimmer_detail_view_name));
		v.findViewById(R.id.swimmer_detail_view_button_back).performClick();
		assertEquals("Sam Lee", text(v, R.id.swimmer_detail_view_name));
		v.findViewById(R.id.swimmer_detail_view_account_button).performClick();
		// The account button leads back to My account, and the second visit shows that the detail
		// screen opens again with its best times.
		account = awaitTop(AccountDetailActivity.class);

		SwimmerDetailActivity again = openMember(account, 1);
		awaitTab(again, () -> again.bestTimesAdapter);
		ExpandableListView list = again.getView().findViewById(R.id.swimmer_detail_view_list);
		// Flat position 0 is the course heading, so 1 is the first event row under it.
		list.performItemClick(null, 1, 0); // a best time opens the swimmer's history of that event
		awaitTop(PastMeetHistoryActivity.class);
	}

	@Test
	public void photoFromTheGalleryIsShrunkStoredShownAndUploaded() throws Exception {
		SwimmerDetailActivity d = openMember(openTab(TabDescriptor.MyAccount, AccountDetailActivity.class), 0);
		awaitTab(d, () -> d.bestTimesAdapter);
		POM pom = POMFactory.getFactory().getPOM();
		Member sam = member(pom, 2001);
		// getFile maps the photo reference to its local file, here already downloaded by the first
		// sync.
		assertTrue("Sam's photo came from the server", pom.getFile(sam.photo.get(pom), null, "jpg").exists());
		Member alex = member(pom, 2002);
		assertNull(alex.photo.get(pom));

		MainMenu mm = MainMenu.getMainMenu();
		// Removes the earlier start-for-result so the peek below finds only the chooser.
		shadowOf(mm).getNextStartedActivityForResult(); // LoginActivity's start of MainMenu
		d.getView().findViewById(R.id.swimmer_detail_view_take_photo_button).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.camera_or_storage), shadowOf(choice).getMessage().toString());
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Storage
		// The picker request is recorded on MainMenu rather than on the tab's activity, so the
		// result is also delivered through MainMenu.
		idleUntil(() -> shadowOf(mm).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(mm).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/alex.jpg");
		picked.getParentFile().mkdirs();
		// A black 640×480 JPEG written with desktop ImageIO stands for the picture the user picks.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", picked); // a picture on the phone
		// Delivers RESULT_OK with the file's URI, as if the user had chosen it in the chooser.
		shadowOf(mm).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idleUntil(() -> member(pom, 2002).photo.get(pom) != null);

		alex = member(pom, 2002);
		File stored = pom.getFile(alex.photo.get(pom), null, "jpg");
		BitmapFactory.Options size = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the stored image's size without decoding its pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored.getPath(), size);
		// The 640-pixel-wide pick is stored 142 pixels wide.
		assertEquals(142, size.outWidth);
		// Locally modified means the new photo waits for the next sync.
		assertTrue(alex.isLocallyModified());
		ImageView photo = d.getView().findViewById(R.id.swimmer_detail_view_photo);
		// The photo view changes once the new image replaces the no-photo placeholder.
		idleUntil(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.swimmerdetail_nophoto);

		tapTab(mm, TabDescriptor.Sync);
		// Unlike the medical test, this sync is started by hand with the Sync tab's button.
		awaitTop(SyncActivity.class).getView().findViewById(R.id.syncButton).performClick();
		awaitSync();
		assertEquals("2", server.store.find("member", 2002).get("photoState")); // the server has a new photo
	}

	@Test
	public void medicalInfoOfTheFamilysSwimmerIsSavedForTheNextSync() {
		SwimmerDetailActivity d = openMember(openTab(TabDescriptor.MyAccount, AccountDetailActivity.class), 1);
		awaitTab(d, () -> d.bestTimesAdapter);
		// Sam, at position 1, is a swimmer of the logged-in family, so the medical fields are
		// editable.
		d.getView().findViewById(R.id.swimmer_detail_medical_info_button).performClick();
		SwimmerMedicalActivity m = awaitTop(SwimmerMedicalActivity.class);
		View v = m.getView();
		assertEquals("Sam Lee", text(v, R.id.swimmer_name));
		EditText physician = v.findViewById(R.id.physicianName);
		assertTrue(physician.isEnabled());
		physician.setText("Dr. Ames");
		((EditText) v.findViewById(R.id.medications)).setText("Inhaler");
		assertTrue(MainMenu.getMainMenu().isExtraNavVisible());
		// The extra nav button saves the form and returns to the detail screen, so the local
		// Member already has the new physician.
		MainMenu.getMainMenu().extraNavPressed();
		awaitTop(SwimmerDetailActivity.class);
		Member sam = member(POMFactory.getFactory().getPOM(), 2001);
		assertEquals("Dr. Ames", sam.physicianName.get());
		awaitSync();
		// The values reach the server store only after the sync that awaitSync waits for.
		assertEquals("Dr. Ames", server.store.find("member", 2001).get("physicianName"));
		assertEquals("Inhaler", server.store.find("member", 2001).get("medications"));
	}

	/** Opens a picker of the swimmer editor, picks the row and saves the choice. */
	static void pick(View editor, int button, int row) {
		editor.findViewById(button).performClick();
		PickNameIDObjectActivity picker = awaitTop(PickNameIDObjectActivity.class);
		((ListView) picker.getView().findViewById(R.id.managed_object_by_name_listview)).performItemClick(null, row, 0);
		// The extra nav button confirms the picked row and returns to the editor.
		MainMenu.getMainMenu().extraNavPressed();
		awaitTop(SwimmerEditActivity.class);
	}

	@Test
	public void superUserEditsTheSwimmersClubSettings() {
		// This openTab overload logs in as a different user, whose account shows the move-up
		// button.
		AccountDetailActivity account = openTab(user("morgan", "admin90"), TabDescriptor.MyAccount, AccountDetailActivity.class);
		SwimmerDetailActivity d = openMember(account, 0);
		awaitTab(d, () -> d.bestTimesAdapter);
		d.getView().findViewById(R.id.swimmer_detail_view_move_up_button).performClick();
		View v = awaitTop(SwimmerEditActivity.class).getView();
		assertEquals("Senior", text(v, R.id.swimmer_edit_roster_button));
		// Each tap steps the status, and one tap from this member's status shows SUSPENDED.
		v.findViewById(R.id.swimmer_edit_active_button).performClick();
		assertEquals(AccountStatusMobile.SUSPENDED.name(), text(v, R.id.swimmer_edit_active_button));
		pick(v, R.id.swimmer_edit_roster_button, 0); // Age Group
		pick(v, R.id.swimmer_edit_location_button, 1); // South Pool
		pick(v, R.id.swimmer_edit_billing_group_button, 1); // Seasonal
		assertEquals("Age Group", text(v, R.id.swimmer_edit_roster_button));
		v.findViewById(R.id.swimmer_edit_diving_cert_number_button).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.JUNE is the zero-based month value that DatePickerDialog expects.
		date.updateDate(2025, Calendar.JUNE, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close so the chosen date is saved before the next button is
		// tapped.
		idleUntil(() -> !date.isShowing());
		v.findViewById(R.id.swimmer_edit_sms_number_button).performClick();
		String sent = MyAccountTest.sendSmsCode(server, "555-010-3030");
		((EditText) MainMenu.getTopActivity().getView().findViewById(R.id.code)).setText(sent.replaceAll(".* code=(\\d+).*", "$1"));
		MainMenu.getMainMenu().extraNavPressed();
		// A message is shown after the code is accepted, and only then does the editor come back
		// on top.
		awaitMessage();
		awaitTop(SwimmerEditActivity.class);
		assertEquals("555-010-3030", text(v, R.id.swimmer_edit_sms_number_button));
		// This second extra nav press saves the editor and starts the sync waited for below.
		MainMenu.getMainMenu().extraNavPressed();
		awaitSync();
		Store.Row taylor = server.store.find("member", 2005);
		assertEquals("22", taylor.get("rosterID"));
		assertEquals("32", taylor.get("locationID"));
		assertEquals("42", taylor.get("billingGroupID"));
		assertEquals(String.valueOf(AccountStatusMobile.SUSPENDED.getCode()), taylor.get("status"));
		// startsWith allows a time part after the date, and the assertion message shows the stored
		// value if it fails.
		assertTrue(taylor.get("dateDivingCertified"), taylor.get("dateDivingCertified").startsWith("2025-06-01"));
		assertEquals("555-010-3030", taylor.get("smsNumber"));
	}
}

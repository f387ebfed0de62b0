/*
 * Edits one member in memory (status, roster, location, billing groups, diving certification date
 * and SMS number) and saves it only when the save button is pressed. Pickers and the SMS editor
 * are started as nested activities with this object as their result sink; their results, and the
 * date from the date dialog, are applied to the member in onActivityResultSourced or
 * onDataSelected. Each change sets isDirty and calls fillView to redraw every field. isDirty
 * blocks exit, turns the back button into cancel and shows the save button; saving writes the
 * member through pom and triggers a sync.
 */
package com.elrafen.ondeck.activities.member;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.pickers.PickNameIDObjectActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.BillingGroup;
import com.elrafen.ondeck.db.entities.EntityAttribute;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.SubBillingGroup;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.Date;

public class SwimmerEditActivity extends NestedActivity implements ActivityResultSink<Object>, OnDeckTabActivity.DialogListener<Date> {
	private final POM pom;
	private Member member;
	private TUButton status;
	private String exitMsg;
	/**
	 * True after any unsaved change; cleared by a successful save or an on-screen back press.
	 */
	private boolean isDirty = false;
	
	public SwimmerEditActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, Member swimmer) {
		super(activity, R.layout.swimmer_edit, root);
		this.pom = pom;
		this.member = swimmer;
	}

	@Override
	public void populateView(View v) {
		status = (TUButton) findViewById(R.id.swimmer_edit_active_button);
		exitMsg = getResources().getString(R.string.exit_msg);
		fillView();
	}
	
	private void fillView() {
		this.setTextField(R.id.swimmer_edit_active_button, member.status.toString());
		// Green when the member is ACTIVE, red for any other status.
		status.setTextColor( member.status.equals(AccountStatusMobile.ACTIVE) ? Color.GREEN : Color.RED);
		this.setTextField(R.id.swimmer_edit_roster_button, member.roster.get(Roster.NAME, pom));
		this.setTextField(R.id.swimmer_edit_location_button, member.location.get(Location.NAME, pom));
		this.setTextField(R.id.swimmer_edit_billing_group_button, member.billingGroup.get(Roster.NAME, pom));
		this.setTextField(R.id.swimmer_edit_subbilling_group_button, member.subbillingGroup.get(Roster.NAME, pom));
		this.setTextField(R.id.swimmer_edit_diving_cert_number_button, member.dateDivingCertified.asLocalizedDate("--"));
		
		String smsNum = member.sms.get();
		// A null or empty SMS number is shown as the localized "none" text.
		if (smsNum == null || smsNum.length() == 0)
			smsNum = getString(R.string.parenthesis_none);
		
		this.setTextField(R.id.swimmer_edit_sms_number_button, smsNum);
		
		// fillView only ever shows the save button; hiding it is done in onExtraNavPressed.
		if (isDirty) {
			MainMenu.showExtraNav(true);
		}
	}

	public void setTextField(int textViewID, String value) {
		TextView view = (TextView) findViewById(textViewID);
		view.setText(value);
	}
	
	public void toggleActive(View view) {
		// Toggles between ACTIVE and SUSPENDED; any status other than ACTIVE becomes ACTIVE.
		if ( member.status.equals(AccountStatusMobile.ACTIVE)) {
			member.status.set(AccountStatusMobile.SUSPENDED);
			((TextView)view).setTextColor(Color.RED);
		} else {
			member.status.set(AccountStatusMobile.ACTIVE);
			((TextView)view).setTextColor(Color.GREEN);
		}
		isDirty = true;
		// fillView then resets the status text and color from the new member status.
		fillView();
	}

	public void rosterPickerClicked(View v) {
		Log.d("OnDeck","Roster Picker clicked");
		Roster roster = member.roster.get(pom);
		// A member without a roster gets a blank Roster, so the picker always has an object to
		// fill; deleted rosters are filtered out.
		if (roster == null)
			roster = new Roster();

		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), roster, 
				new MatchCriteria[] { roster.deleted.equalCriteria(false) }, 
				0);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}
	
	public void locationPickerClicked(View v) {
		Log.d("OnDeck","Location Picker clicked");
		Location location = member.location.get(pom);
		if (location == null)
			location = new Location();

		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), location, 
				new MatchCriteria[] { location.deleted.equalCriteria(false) }, 
				0);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}
	
	public void billingGroupPickerClicked(View v) {
		Log.d("OnDeck","Billing Group Picker clicked");
		BillingGroup bg = member.billingGroup.get(pom);
		if (bg == null)
			bg = new BillingGroup();

		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), bg, 
				new MatchCriteria[] { bg.deleted.equalCriteria(false) }, 
				0);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}
	
	public void subBillingGroupPickerClicked(View v) {
		Log.d("OnDeck","Sub-billing group Picker clicked");
		SubBillingGroup sbg = member.subbillingGroup.get(pom);
		if (sbg == null)
			sbg = new SubBillingGroup();

		PickNameIDObjectActivity picker = new PickNameIDObjectActivity(pom, getActivity(), getRootViewGroup(), sbg, 
				new MatchCriteria[] { sbg.deleted.equalCriteria(false) }, 
				0);
		picker.setActivitySink(this);
		startNestedActivity(picker);
	}

	public void chooseDivingCertDate(View v) {
		Log.d("OnDeck","Choose Diving Cert Date clicked");
		this.askForDate(this);
	}
	
	public void editSMS(View v) {
		// The editor is opened for this member with isAcct false and smsnum 0; its String result
		// arrives in onActivityResultSourced.
		EditMemberSMSActivity smsEditor = new EditMemberSMSActivity(pom, this.getActivity(), this.getRootViewGroup(), member.getDBID(), false, 0);
		smsEditor.setActivitySink(this);
		this.startNestedActivity(smsEditor);
	}
	
	@Override
	public void onActivityResultSourced(Object result) {
		isDirty = true;
		// A picked EntityAttribute is applied to the member and a String result becomes the SMS
		// number; any result, even another type, marks the form dirty.
		if(result instanceof EntityAttribute) {
			EntityAttribute ea = (EntityAttribute)result;
			ea.setOnEntity(member);
		}
		else if(result instanceof String)
			member.sms.set((String) result);
		
		fillView();
	}
	
	@Override
	public void onActivityResultCancelled() {}
	
	@Override
	public void onDataSelected(Date data) {
		member.dateDivingCertified.set(data);
		isDirty = true;
		fillView();
	}
	
	@Override
	public void onDataCancelled() { /** nothing to do */ }
	
	@Override
	public void onActivityCameToTop() {
		this.fillView();
	}

	@Override
	public boolean canActivityExit() {
		// While dirty, exit is refused and a warning popup is shown.
		if ( isDirty )
			this.getActivity().showPopupMessage(exitMsg);
		return !isDirty;
	}

	@Override
	public void onBackPressed(boolean wasHardwareBack) {
		// Only the on-screen back (cancel) clears the dirty flag so the screen can close; a
		// hardware back leaves it set and canActivityExit keeps blocking.
		if(!wasHardwareBack)
			isDirty = false;
	}
	
	@Override
	public void onExtraNavPressed() {
		// SAVE		
		if(pom.save(member))
			isDirty = false;

		MainMenu.showExtraNav(isDirty);
		MainMenu.showBackButton(true);
		
		SyncTask.triggerSync(pom, getActivity(), false);
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.save;
	}
	
	@Override
	public int getBackButtonTitleResource() {
		return isDirty ? R.string.cancel : R.string.back;
	}
}

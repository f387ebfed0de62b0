/*
 * Lets the user choose which active accounts are checkin officials for a meet, using a
 * multi-picker preloaded with the current officials. On save it compares the old and new
 * selections by account dbid. Removed officials are scheduled for deletion and new ones are saved,
 * then the screen closes and a sync is triggered.
 */
package com.elrafen.ondeck.activities.checkin;

import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.ondeck.activities.multipicker.MultiPickerActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.TouchpadCheckinOfficial;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;

public class CheckinOfficialAdminActivity extends MultiPickerActivity<Account> { 
	private final TouchpadMeet meet;

	@Override
	public void onExtraNavPressed() {
		// The prior selection is read again from the database rather than reusing the set built at
		// construction.
		TLongHashSet priorSelection = getPriorSelection(pom, meet);
		TLongHashSet newSelection = new TLongHashSet();
		for (Account a : items)
			if (a.isSelected()) newSelection.add(a.dbid.get());
		
		// Set differences, e.g. prior {1,2} and new {2,3} give toDelete {1} and toAdd {3}, while
		// account 2 is left untouched.
		TLongHashSet toDelete = new TLongHashSet(priorSelection);
		toDelete.removeAll(newSelection);
		
		TLongHashSet toAdd = new TLongHashSet(newSelection);
		toAdd.removeAll(priorSelection);
		TouchpadCheckinOfficial official = new TouchpadCheckinOfficial();
		// Only officials of this meet whose account dbid is in toDelete are matched.
		for (TouchpadCheckinOfficial o : pom.getAll(official, new MatchCriteria[] {
																DB.touchpad_checkin_official.meet.equalCriteria(meet.id.get()),
																DB.touchpad_checkin_official.accountDBID.subsetCriteria(toDelete.toArray())}, null)) {
			i("Removed official " + o);
			o.scheduleDelete(pom);
		}
		for (long accountDBID : toAdd.toArray()) {
			TouchpadCheckinOfficial o = new TouchpadCheckinOfficial(pom, true);
			o.accountDBID.set(accountDBID);
			o.meet.set(meet);
			pom.save(o);
			i("Added official " + o);
		}
		finish();
		// The sync starts after the deletions and new officials have been handed to pom, so it can
		// include them.
		SyncTask.triggerSync(pom, getActivity(), true);
	}
	
	public CheckinOfficialAdminActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, TouchpadMeet meet) {
		super(activity, root, activity.getString(R.string.checkin_officials), itemsForCheckin(pom, meet), null, pom);
		this.meet = meet;
	}
	private static TLongHashSet getPriorSelection(POM pom, TouchpadMeet meet) {
		TLongHashSet selected = new TLongHashSet();
		// Officials already marked deleted are excluded, so those removed in an earlier save are
		// not preselected.
		ArrayList<TouchpadCheckinOfficial> officials = pom.getAll(new TouchpadCheckinOfficial(), new MatchCriteria[] {
				DB.touchpad_checkin_official.meet.equalCriteria(meet.id.get()),
				DB.touchpad_checkin_official.isDeletedCriteria(false)}, null);
		for (TouchpadCheckinOfficial o : officials) selected.add(o.accountDBID.get());
		return selected;
	}

	
	private static ArrayList<Account> itemsForCheckin(POM pom, TouchpadMeet meet) {
		TLongHashSet selected = getPriorSelection(pom, meet);
		
		// Only ACTIVE accounts are offered, and each is preselected when its dbid is already an
		// official for this meet.
		ArrayList<Account> rv = pom.getAll(new Account(), new MatchCriteria[] {DB.account.status.equalCriteria(AccountStatusMobile.ACTIVE)}, null);
		for (Account a : rv) {
			a.setSelected(selected.contains(a.dbid.get()));
		}
		return rv;
	}

}

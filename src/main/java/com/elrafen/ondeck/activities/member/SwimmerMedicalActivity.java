/*
 * Edit screen for one member's physician name, physician number, medical notes and medications.
 * The constructor snapshots the member's four stored values into baseline fields. Each time the
 * screen comes to the top it fills the text fields, enables editing only for allowed users, and
 * shows Save only when the trimmed field text differs from that baseline. Save writes the fields
 * back to the member, resets the baseline, saves through the POM, triggers a sync and finishes.
 * Back with unsaved edits is blocked by a popup.
 */
package com.elrafen.ondeck.activities.member;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.logging.Logger;

public class SwimmerMedicalActivity extends NestedActivity implements
		TextWatcher {

	private final POM pom;
	private final Member member;
	/**
	 * Baseline values last loaded from or saved to the member; hasChanged compares the edit fields
	 * against these.
	 */
	private String curName, curNum;
	private String curNotes, curMeds;
	private final Logger log = Logger.getLogger("SwimmerMedicalActivity");
	/**
	 * Read by canActivityExit; onBackPressed sets it, and it turns false only while unsaved edits
	 * block a back press.
	 */
	private boolean mayExit = true;

	private TUEditText medicalNotes, medications, physicianName,
			physicianNumber;

	public SwimmerMedicalActivity(POM pm, OnDeckTabActivity activity,
			ViewGroup fragmentView, Member mem) {
		super(activity, R.layout.swimmer_medical, fragmentView);

		this.member = mem;
		this.pom = pm;
		// Taken here so that a baseline exists before any view or change check runs.
		updateCurFields();
	}

	/**
	 * update current field values from the member
	 */
	private void updateCurFields() {
		this.curName = this.member.physicianName.get();
		this.curNum = this.member.physicianNumber.get();
		this.curNotes = this.member.medicalNotes.get();
		this.curMeds = this.member.medications.get();

	}

	@Override
	public void populateView(View v) {
		physicianName = (TUEditText) findViewById(R.id.physicianName);
		physicianNumber = (TUEditText) findViewById(R.id.physicianNumber);
		medicalNotes = (TUEditText) findViewById(R.id.medicalNotes);
		medications = (TUEditText) findViewById(R.id.medications);
	}

	/**
	 * Sets the swimmer header, refills the fields and sets their enabled state, then shows Save
	 * only if the current text already differs from the baseline.
	 */
	@Override
	public void onActivityCameToTop() {
		log.info("SwimmerMedicalActivity#onActivityCameToTop");

		TUTextView swmName = (TUTextView) findViewById(R.id.swimmer_name);
		swmName.setText(member.getFullName());
		
		populateTextFields();
		configureAndInitEditTextFieldsForUser(MainMenu.getActiveUser());
		
		MainMenu.showBackButton(true);
		MainMenu.showExtraNav(hasChanged());
	}

	/**
	 * Only non-empty stored values are written, so a null or empty value leaves the field's
	 * existing text in place.
	 */
	private void populateTextFields(){
		
		if(curName != null && curName.length() > 0){
			this.physicianName.setText(curName);
		}
		if(curNum != null && curNum.length() > 0){
			this.physicianNumber.setText(curNum);
		}
		if(curNotes != null && curNotes.length() > 0){
			this.medicalNotes.setText(curNotes);
		}
		if(curMeds != null && curMeds.length() > 0){
			this.medications.setText(curMeds);
		}
	}
	/**
	 * enable/disable editable fields based on the current user's privileges.
	 * 
	 * @param activeUser
	 */
	private void configureAndInitEditTextFieldsForUser(User activeUser) {
		// Collects the four edit fields so enabled state and the change listener are applied to
		// all of them the same way.
		ArrayList<TUEditText> txtFields = new ArrayList<TUEditText>();
		txtFields.add(physicianName);
		txtFields.add(physicianNumber);
		txtFields.add(medicalNotes);
		txtFields.add(medications);
		
		// Editing is open to users with member-edit rights or to the user whose ID matches the
		// member's account, if it has one.
		Account account = member.account.get(pom);
		boolean isEnable = activeUser.canEditMembers()
				|| (account != null && activeUser.userID.get() == account.getDBID());
		
		// Disabled fields get no text listener, so for read-only users the Save button is never
		// re-evaluated from typing.
		for(TUEditText v : txtFields){
			v.setEnabled(isEnable);
			if(isEnable){
				v.addTextChangedListener(this);
			}
		}

	}

	

	/**
	 * Text is trimmed before comparison, so leading or trailing spaces alone never count as a
	 * change.
	 */
	private boolean hasChanged() {
		String name = physicianName.getText().toString().trim();
		String num = physicianNumber.getText().toString().trim();

		String notes = medicalNotes.getText().toString().trim();
		String meds = medications.getText().toString().trim();

		// True if any one of the four fields differs. Example: baseline physician name null and
		// field "  " trims to "", which matches the null-as-empty baseline, so that field counts
		// as unchanged.
		return !areTheSameString(name, curName)
				|| !areTheSameString(num, curNum)
				|| !areTheSameString(notes, curNotes)
				|| !areTheSameString(meds, curMeds);
	}

	/**
	 * Compares a field's text with a stored value, treating null as empty.
	 */
	private boolean areTheSameString(final String textField,
			final String currentString) {
		// The field text is never null here because it comes from getText().toString(); only the
		// stored side is normalised.
		return textField.equals(currentString == null ? "" : currentString);
	}

	@Override
	public boolean canActivityExit() {
		return mayExit;
	}

	/**
	 * Resets to allow exit, then blocks it and shows the exit message only for a hardware or nav
	 * back press while edits are pending.
	 */
	@Override
	public void onBackPressed(boolean hardwareOrNavButton) {
		mayExit = true;

		if (hardwareOrNavButton && hasChanged()) {
			mayExit = false;
			getActivity().showPopupMessage(
					getResources().getString(R.string.exit_msg));
		}
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.save;
	}

	/**
	 * The back button reads Cancel while edits are pending and Done otherwise.
	 */
	@Override
	public int getBackButtonTitleResource() {
		return hasChanged() ? R.string.cancel : R.string.done;
	}

	/**
	 * Sets mayExit to true first so the screen reports that it may exit when finish runs after the
	 * save and sync.
	 */
	@Override
	public void onExtraNavPressed() {
		mayExit = true;

		updateMedicalInfoFromFields();
		SyncTask.triggerSync(pom, getActivity(), false);
		finish();
	}

	/**
	 * update medical info from fields
	 */
	private void updateMedicalInfoFromFields() {
		// Trimmed text is stored, so the saved values match what hasChanged compares against.
		member.physicianName.set(physicianName.getText().toString().trim());
		member.physicianNumber.set(physicianNumber.getText().toString().trim());
		member.medicalNotes.set(medicalNotes.getText().toString().trim());
		member.medications.set(medications.getText().toString().trim());
		// reset current field as data was saved.
		updateCurFields();
		pom.save(member);

	}

	/**
	 * Re-evaluates Save visibility after every edit in any enabled field.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// check if changed
		MainMenu.showExtraNav(hasChanged());
		MainMenu.showBackButton(true);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}

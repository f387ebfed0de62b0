/*
 * Represents one row of the volunteer job list, bound to a single JobSlot of a JobListSection.
 * setup needs the row's views already inflated, because it looks up the checkbox, name label and
 * credit button by id and then calls setItem. Tapping the name lets an editor pick an account
 * through a nested AccountPickerActivity. For an empty slot a new JobSignup is put in item first,
 * and priorItem keeps the old slot so that a cancel can restore it. A chosen account fills the
 * signup, saves it and its job, and hands it to the section through replaceSlot. The credit button
 * and message checkbox write the completed and selected flags back to the slot.
 */
package com.elrafen.ondeck.activities.jobs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.account.AccountPickerActivity;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobSlot;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.CreditButton;
import com.elrafen.ondeck.widget.FormattedLinearLayout;
import com.elrafen.ondeck.widget.TUCheckBox;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.R;

import java.util.Date;

// a custom line of volunteer information.
public class JobListCell extends FormattedLinearLayout implements ActivityResultSink<Account> {
        
    /**
     * Slot number within the section; it is written into a new signup's slot field and passed to
     * replaceSlot.
     */
    int slotNumber;
    TUTextView nameLabelButton;
    POM pom;
    User currentUser;
    CreditButton inOutButton;
    TUCheckBox messageCheckbox;
    JobListActivity controller;
    JobSlot item;
    JobListSection section;
    // for passing control to other functionality temporarily
    JobSlot priorItem;
    
	public JobListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobListCell(Context context) {
        super(context);
    }
    
    /**
     * pom and currentUser are assigned before setItem because setItem reads both.
     */
    public void setup(POM p, final JobSlot s, User u, 
    		JobListActivity c, int slot, JobListSection section) {
    	controller = c;
    	this.section = section;
    	slotNumber = slot;
    	messageCheckbox = (TUCheckBox)findViewById(R.id.checkbox);
    	messageCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMessagebox(v);
			}
		});
    	nameLabelButton = (TUTextView)findViewById(R.id.slot_label);
    	nameLabelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameTapped(JobListCell.this);
			}
		});
    	inOutButton = (CreditButton)findViewById(R.id.job_credit_button);
    	inOutButton.setOnCreditChangedListener(new CreditButton.OnCreditChangedListener() {
			@Override
			public void onCreditChanged(View v, CreditButton.Credit c) {
				toggleInOut(JobListCell.this);
			}
		});
        pom = p;
        currentUser = u;
        setItem(s);
    }
    
    public int getSlotNumber() {
    	return slotNumber;
    }
    
    public JobListActivity getController() {
    	return controller;
    }
    
    public JobSlot getItem() {
    	return item;
    }
    
    public JobSlot getPriorItem() {
    	return priorItem;
    }
    
    public void setPriorItem(JobSlot s) {
    	priorItem = s;
    }
    
    public TUTextView getNameLabelButton () {
    	return nameLabelButton;
    }
    
    public CreditButton getInOutButton() {
    	return inOutButton;
    }
    
    public TUCheckBox getMessageCheckbox() {
    	return messageCheckbox;
    }
    
    public JobListSection getSection() {
    	return section;
    }
    
    /**
     * An empty slot shows an unchecked credit button that stays hidden. The button is also hidden
     * for users who cannot edit jobs, whether or not the slot is filled.
     */
    void setItem(JobSlot s) {
    	item = s;
    	boolean empty = item.isEmpty();
    	inOutButton.setVisibility(empty || !currentUser.canEditJobs() ? View.INVISIBLE : View.VISIBLE);
    	inOutButton.setChecked(empty ? false : item.isComplete());
		nameLabelButton.setText(item.getVolunteerName(pom));
		messageCheckbox.setChecked(item.isSelected());
    }
    
    /**
     * Requires item to be a JobSignup; the credit button that calls this is hidden for empty rows.
     * The list reloads before the saves, then the job is touched and both the signup and the job
     * are saved.
     */
    public void toggleInOut(View v) {
		JobSignup su = (JobSignup)item;
		boolean isChecked = inOutButton.isChecked();
		su.completed.set(isChecked);
		controller.setMadeChanges(true);
		controller.reloadData();
		JobTimePeriod tp = su.timePeriod.get(pom);
		Job j = tp.job.get(pom);
		j.touch();
		pom.save(su);
		pom.save(j);
    }
    
    /**
     * Does nothing for users who cannot edit jobs. For an empty row, item is swapped for a new
     * JobSignup on the section's time period and this slot number, so the picker result has a
     * signup to fill. priorItem holds the slot to restore.
     */
    public void nameTapped(View v) {
    	if (currentUser.canEditJobs()) {
    		boolean empty = item.isEmpty();
    		priorItem = item;
    		if (empty) {
    			JobSignup signup = new JobSignup(pom, true);
    			signup.timePeriod.set(section.getTimePeriod());
    			signup.slot.set(slotNumber);
    			item = signup;
    			controller.setMadeChanges(true);
    		}
    		// sync the section
    		controller.setTimePeriodSelected(section.getTimePeriod());
    		// This cell is passed as the result sink, so the picker reports back through
    		// onActivityResultSourced or onActivityResultCancelled.
    		AccountPickerActivity a = new AccountPickerActivity(pom, controller.getActivity(), null, this);
    		controller.startNestedActivity(a);
    	}
    }
    
	@Override
	public void onActivityResultSourced(Account acct) {
		doAccountChoice(acct);
	}

	@Override
	public void onActivityResultCancelled() {
		// Undoes the swap made in nameTapped, so a new signup that was never filled is dropped and
		// the row keeps its old slot.
		item = priorItem;
		priorItem = null;
	}
   
    /**
     * Assumes item is a JobSignup, which nameTapped ensures for empty rows. The signup gets the
     * account and the current time, and the section's maps are updated through replaceSlot. The
     * job is touched and saved before the signup; a failed save is only logged.
     */
    void doAccountChoice(Account m) {
    	controller.setMadeChanges(true);
    	priorItem = null;
		JobSignup signup = (JobSignup)item;
		signup.volunteer.set(m);
		signup.signupDate.set(new Date());
		nameLabelButton.setText(item.getVolunteerName(pom));
		section.replaceSlot(slotNumber, signup);
		JobTimePeriod tp = signup.timePeriod.get(pom);
		Job j = tp.job.get(pom);
		j.touch();
		if (!pom.save(j)) {
			Log.e("OnDeck", "Failed to set job dirty for signup!");
		}
		if (!pom.save(signup)) {
			Log.e("OnDeck", "Failed to save signup!");
		}
		controller.reloadData();
    }


	/**
	 * After storing the flag, the section recomputes its header checkbox from the rows visible
	 * under the current filter.
	 */
	public void toggleMessagebox(View v) {
		item.setSelected(messageCheckbox.isChecked());
		section.updateSectionCheckbox();
	}
	
	/**
	 * Flips the credit button and copies its new state into completed; empty rows are ignored.
	 * Unlike toggleInOut, it saves through the controller and does not touch the job.
	 */
	public void bumpCredit(View v) {
		if (!item.isEmpty()) {
			controller.setMadeChanges(true);
			JobSignup signup = (JobSignup)item;
			inOutButton.setChecked(inOutButton.isChecked() ? false : true);
			signup.completed.set(inOutButton.isChecked());
			controller.save(signup);
		}
	}

	boolean isActiveMessageTarget() {
		return item.isSelected();
	}

	/**
	 * Returns null for an empty row; otherwise it returns the signup's volunteer as loaded through
	 * pom.
	 */
	Account getMessageTarget() {
		Account m = null;
		if (!item.isEmpty()) {
			JobSignup signup = (JobSignup)item;
			m = signup.volunteer.get(pom);
		}
		return m;
	}

}

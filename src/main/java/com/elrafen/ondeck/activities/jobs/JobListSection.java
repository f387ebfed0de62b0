/*
 * Holds one job time period's rows for the job list: a header view with date, time, job title, a
 * message-all checkbox and an add-slot button, plus the slots themselves. Slots are kept three
 * ways. signups maps each slot number to a filled or empty JobSlot, slotSortedSignups holds the
 * signups sorted by JobSlotComparator, and slotSortedEmpties holds the empty ones; replaceSlot and
 * addSlot update all three together. getRow and visibleSlots read these collections by filter
 * mode, for the controller and cells that bind rows. As a CircularIterator it also steps through
 * filled slots in a loop and returns their volunteer accounts, with selectedSlot as the cursor.
 */
package com.elrafen.ondeck.activities.jobs;

import android.view.View;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobSlot;
import com.elrafen.ondeck.db.entities.JobSlotComparator;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUCheckBox;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class JobListSection implements CircularIterator<Account> {
	
	private final JobTimePeriod timePeriod;
	private final int sectionNumber;
	private final JobListActivity controller;
    private final POM pom;
    /**
     * The current user's account id, compared with each signup's volunteer id by the Mine filter.
     */
    final long accountID;
    View header;
    final TUTextView timePeriodDateLabel;
    final TUTextView timePeriodTimeLabel;
    final TUTextView jobTitleLabel;
    final TUCheckBox messageAllButton;
    final TUButton addSlotButton;
    TIntObjectHashMap<JobSlot> signups = new TIntObjectHashMap<JobSlot>();
    ArrayList<JobSlot> slotSortedEmpties = new ArrayList<JobSlot>();
    ArrayList<JobSlot> slotSortedSignups = new ArrayList<JobSlot>();
    final User currentUser;
    final String cachedJobName;
    private final Job job;
    private final boolean addSlotButtonHidden;
    
    public String getJobName() {
    	return cachedJobName;
    }

    /**
     * Reads the header's child views by id, so the header must already contain them. The job is
     * loaded from the time period before initializeSection runs, because that method needs both.
     */
    public JobListSection(
    		POM p,
    		User currentUser,
    		JobListActivity ctrl,
    		View header, 
    		int sectionNumber,
    		String cachedJobName,
    		JobTimePeriod timePeriod,
    		boolean addSlotButtonHidden) {
    	this.header = header;
    	this.currentUser = currentUser;
    	accountID = currentUser.getAccount(p).id.get();
    	this.timePeriod = timePeriod;
    	timePeriodDateLabel = (TUTextView)header.findViewById(R.id.time_period_date);
    	timePeriodTimeLabel = (TUTextView)header.findViewById(R.id.time_period_time);
    	jobTitleLabel = (TUTextView)header.findViewById(R.id.job_title);
    	messageAllButton = (TUCheckBox)header.findViewById(R.id.checkbox);
    	messageAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAll();
			}
    	});
    	addSlotButton = (TUButton)header.findViewById(R.id.add_slot);
    	addSlotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSlot();
			}
		});
    	pom = p;
    	this.sectionNumber = sectionNumber;
    	controller = ctrl;    	
    	this.addSlotButtonHidden = addSlotButtonHidden;
    	this.cachedJobName = cachedJobName;
    	job = timePeriod.job.get(pom);
    	initializeSection();
    }
    
    public boolean isAddSlotButtonHidden() {
		return addSlotButtonHidden;
	}
    
    public JobListActivity getController() { return controller; }
    
    public int getSection() {
		return sectionNumber;
	}

    public boolean isMessageAll() {
    	return messageAllButton.isChecked();
    }
    
    public void setMessageAll(boolean b) {
    	messageAllButton.setChecked(b);
    }

    /**
     * Falls back to the current time when there is no time period or it has no start time, so the
     * result is never null.
     */
    public Date getStartTime() {
    	Date d = null;
    	if (timePeriod == null) {
    		d = new Date();
    	} else {
	    	d = timePeriod.startTime.get(); 
	    	if (d == null) {
	    		d = new Date();
	    	}
    	}
    	return d;
    }

    public JobTimePeriod getTimePeriod() {
    	return timePeriod;
    }

    /**
     * Returns early, leaving all three collections empty, when the time period or the job is
     * missing. Deleted signups are skipped. Every slot number from 1 to the period's slot count
     * that has no signup gets an EmptySlot; with 4 slots and signups in 2 and 4, empties are made
     * for 1 and 3.
     */
    private void initializeSection() {
    	if (timePeriod == null || job == null) {
    		return;
    	}
        if (timePeriod != null) {
        	jobTitleLabel.setText(job.name.get());
        	jobTitleLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// The editor opens only if the job's occasion id is found in the store;
					// otherwise the tap does nothing.
					long oid = job.occasion.get();
					Occasion o = new Occasion();
					if (pom.findAny(o, Occasion.ID, oid)) {
						JobEditorActivity a = new JobEditorActivity(
								pom, controller.getActivity(), MainMenu.getRootViewGroup(), job, o, controller);
						controller.startNestedActivity(a);
					}
				}
			});
       		timePeriodDateLabel.setText(timePeriod.getStringForDate());
       		timePeriodTimeLabel.setText(timePeriod.getStringForTimeRangeTimeOnly());
        	// The message checkbox shows only for users who may email members, and is hidden
        	// whenever Dependencies.isParent reports true, whatever that permission says.
        	boolean showCheckbox = currentUser.canEmailMembers();
        	if (Dependencies.isParent.make()) {
        		showCheckbox = false;
        	}
        	messageAllButton.setVisibility(showCheckbox ? View.VISIBLE : View.INVISIBLE);
        }
        for (JobSignup c : timePeriod.signups.get(pom)) {
        	if (!c.isDeleted()) {
				// A later signup with the same slot number replaces the earlier one in the map,
				// but both stay in the sorted list.
				signups.put(c.slot.get(), c);
				slotSortedSignups.add(c);
        	}
		}
        Collections.sort(slotSortedSignups, new JobSlotComparator());

        if (!currentUser.canEditJobs() || Dependencies.isParent.make()) {
        	addSlotButton.setVisibility(View.INVISIBLE);
        }
        for (int k = 1; k <= timePeriod.slots.get(); k++) {
        	if (!signups.containsKey(k)) {
        		JobSlot s = new EmptySlot(k, timePeriod);
        		signups.put(k, s);
        		slotSortedEmpties.add(s);
        	}
        }
    }
    
    /**
     * The slot number must already be in the map. A filled row is replaced in place by identity,
     * with no re-sort; an empty row moves to the filled list, which is re-sorted. The list reloads
     * only when the old row is found.
     */
    void replaceSlot(int slotNumber, JobSignup signup) {
		controller.setMadeChanges(true);
		JobSlot oldSlot = signups.get(slotNumber);
		signups.put(slotNumber, signup);
		if (oldSlot.isEmpty()) {
			int cnt = slotSortedEmpties.size();
			for (int i = 0; i < cnt; ++i) {
				if (slotSortedEmpties.get(i) == oldSlot) {
					slotSortedEmpties.remove(i);
					slotSortedSignups.add(signup);
					Collections.sort(slotSortedSignups, new JobSlotComparator());
					controller.reloadData();
					break;
				}
			}
		} else {
			int cnt = slotSortedSignups.size();
			for (int i = 0; i < cnt; ++i) {
				if (slotSortedSignups.get(i) == oldSlot) {
					slotSortedSignups.set(i, signup);
					controller.reloadData();
					break;
				}
			}
		}
    }

    /**
     * The period's slot count is raised and saved first, so the new EmptySlot takes the new count
     * as its number; with 3 slots the new row is slot 4. The empty is appended without re-sorting.
     */
    void addSlot() {
    	if (!currentUser.canEditJobs()) {
    		return;
    	}
    	timePeriod.slots.set(1 + timePeriod.slots.get());
    	pom.save(timePeriod);
    	int k = timePeriod.slots.get();
		JobSlot s = new EmptySlot(k, timePeriod);
		signups.put(k, s);
		slotSortedEmpties.add(s);
		controller.reloadData();
    }

	/**
	 * Checks the header box only when every row visible under the controller's current filter is
	 * selected. With no visible rows it ends up checked, because v starts true.
	 */
	void updateSectionCheckbox() {
		boolean v = true;
		int nrows = visibleSlots(controller.visibility);
		for (int i = 0; i < nrows; ++i) {
			JobSlot slot = this.getRow(i, controller.visibility);
			if (!slot.isSelected()) {
				v = false;
				break;
			}
		}
		messageAllButton.setChecked(v);
		controller.updateSelectAllButton();
	}

	/**
	 * Applies the flag only to rows visible under the current filter, so rows that the filter
	 * hides keep their selection.
	 */
	void setChecked(boolean yn) {
		int nrows = visibleSlots(controller.visibility);
		for (int i = 0; i < nrows; ++i) {
			JobSlot slot = this.getRow(i, controller.visibility);
			slot.setSelected(yn);
		}
		messageAllButton.setChecked(yn);
		//@todo this is too heavy handed - use object references to rebind
		// to my cells to minimize invalidations.
		controller.reloadData();
	}

	/**
	 * The click has already toggled the header box, so its new state is copied to the rows and
	 * then reflected in the controller's select-all button.
	 */
	void checkAll() {
		setChecked(messageAllButton.isChecked());
		controller.updateSelectAllButton();
	}

	/**
	 * Users who cannot edit jobs get nothing. Otherwise changes are marked and this period is
	 * selected before the editor opens.
	 */
	void editJob() {
		if (!currentUser.canEditJobs()) {
			return;
		}
		controller.setMadeChanges(true);
		controller.setTimePeriodSelected(this.timePeriod);
		Occasion o = job.occasion.get(pom);
		JobEditorActivity a = new JobEditorActivity(
				pom, controller.getActivity(), null, job, o, controller);
		controller.startNestedActivity(a);
	}

	/**
	 * 1-based cursor for previous, next and current. It starts at 0, which current reads as slot
	 * 1.
	 */
	int selectedSlot;
	
	@Override
	public Account previous() {
		// The loop only ends on a non-empty row. Without any signup it is skipped, because the
		// filled list is checked first.
		Account rv = null;
		if (hasFilledSlots()) {
			JobSlot o;
			do {
				// Stepping below 1 wraps to the last slot: with 5 slots and the cursor on 1, this
				// lands on 5. Slot k is row k-1 in the All mode.
				if (--selectedSlot < 1) {
					selectedSlot = timePeriod.slots.get();
				}
				o = getRow(selectedSlot - 1, JobListActivity.FilterMode.All);
			} while (o.isEmpty());
			JobSignup signup = (JobSignup)o;
			rv = signup.volunteer.get(pom);
		}
		return rv;
	}

	@Override
	public Account next() {
		Account rv = null;
		if (hasFilledSlots()) {
			JobSlot o;
			do {
				// Stepping past the slot count wraps to 1: with 5 slots and the cursor on 5, this
				// lands on 1.
				if (++selectedSlot > timePeriod.slots.get()) {
					selectedSlot = 1;
				}
				o = getRow(selectedSlot - 1, JobListActivity.FilterMode.All);
			} while (o.isEmpty());
			JobSignup signup = (JobSignup)o;
			rv = signup.volunteer.get(pom);
		}
		return rv;
	}

	/**
	 * Reads the slot under the cursor, with 0 read as slot 1. If that slot is empty, the cursor
	 * moves forward with wraparound until a filled slot is found.
	 */
	@Override
	public Account current() {
		Account rv = null;
		if (hasFilledSlots()) {
			JobSlot o;
			for (;;) {
				o = getRow(Math.max(selectedSlot, 1) - 1, JobListActivity.FilterMode.All);
				if (!o.isEmpty()) {
					JobSignup signup = (JobSignup)o;
					return signup.volunteer.get(pom);
				}
				if (++selectedSlot > timePeriod.slots.get()) {
					selectedSlot = 1;
				}
			}
		}
		return rv;
	}

	boolean hasEmptySlots() {
		return slotSortedEmpties.size() > 0;
	}

	boolean hasFilledSlots() {
		return slotSortedSignups.size() > 0;
	}

	/**
	 * r is 0-based in every mode. Mine counts, in sorted order, only the signups whose volunteer
	 * id equals accountID, and returns null when r is past them. Filled and Empty index the sorted
	 * lists, where an index out of range throws. All looks up slot number r+1 in the map.
	 */
	JobSlot getRow(int r, JobListActivity.FilterMode m) {
		JobSlot rv = null;
		switch (m) {
			case Mine: 
				int n = 0;
				for (JobSlot o : slotSortedSignups) {
					if (o.isEmpty()) {
						continue;
					}
					JobSignup s = (JobSignup)o;
					if (s.volunteer.get() == accountID) {
						if (n == r) {
							rv = o;
							break;
						}
						n++;
					} // if account id is mine
				} // foreach slot
				break;
			case Filled:
				rv = slotSortedSignups.get(r);
				break;
			case Empty:
				rv = slotSortedEmpties.get(r);
				break;
			case All:
				// slotNumbers are 1 based instead of zero based
				rv = signups.get(r + 1);
				break;
			default:
				break;
		}
		return rv;
	}
	
	/**
	 * Each count is the number of rows getRow can return for the same mode. Any other mode counts
	 * every map entry.
	 */
	int visibleSlots(JobListActivity.FilterMode v) {
		int rv = 0;
		switch (v) {
			case All:
				rv = signups.size();
				break;
			case Mine:
				for (JobSlot o : slotSortedSignups) {
					if (o.isEmpty()) {
						continue;
					}
					JobSignup s = (JobSignup)o;
					if (s.volunteer.get() == accountID) {
						rv++;
					}
				}
				break;
			case Filled:
				rv = slotSortedSignups.size();
				break;
			case Empty:
				rv = slotSortedEmpties.size();
				break;
			default:
				rv = signups.size();
				break;
		}
		return rv;
	}

	/**
	 * Orders by start time and breaks ties by case-sensitive job name; compareByName uses the
	 * case-insensitive name first and then the start time.
	 */
	int compareByDate(JobListSection b) {
		int rv = timePeriod.startTime.get().compareTo(b.timePeriod.startTime.get());
		if (rv == 0) {
			rv = job.name.get().compareTo(b.job.name.get());
		}
		return rv;
	}
	
	int compareByName(JobListSection b) {
		int rv = job.name.get().compareToIgnoreCase(b.job.name.get());
		if (rv == 0) {
			rv = timePeriod.startTime.get().compareTo(b.timePeriod.startTime.get());
		}
		return rv;
	}

	/**
	 * Returns the list held by this section, so changes made by a caller change this section's
	 * rows.
	 */
	public ArrayList<JobSlot> getSlotSortedSignups() {
		return slotSortedSignups;
	}

	public Job getJob() {
		return job;
	}

}

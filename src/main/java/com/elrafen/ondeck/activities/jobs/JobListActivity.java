/*
 * Shows one occasion's jobs as a list with one section per time period, each holding slot rows.
 * Users can filter, sort, sign up, message, clear or delete those rows. Opening the screen runs
 * fault, which rebuilds every JobListSection inside a progress task. The sections are sorted by
 * sortMode and then filtered by visibility into filteredSections. JLAdapter reads only
 * filteredSections and visibility, flattened for the ListView by ExpandableListToListAdapter. Each
 * button handler walks the selected visible rows, changes the POM and calls fault again.
 * madeChanges drives the Save/Cancel navigation, and Save prunes empty jobs and then starts a
 * sync.
 */
package com.elrafen.ondeck.activities.jobs;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.activities.sms.SMSEditorActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobSignup;
import com.elrafen.ondeck.db.entities.JobSlot;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.MessageRecipient;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUCheckBox;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.ExpandableListToListAdapter;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Set up for a single occasion and run as a nested screen; the list's item clicks come back
 * through onItemClick.
 */
public class JobListActivity extends NestedActivity implements AdapterView.OnItemClickListener
{
	final Occasion occasion;
	final POM pom;
	ListView	list;
	private String	exitMsg;
	
	TUTextView titleLabel;
	TUTextView sortByButton;
	TUTextView filterButton;
	TUButton addJobButton;
	TUCheckBox selectAllButton;
	TUTextView allLabel;
	TUButton communicateButton;
	TUButton volunteerButton;
	TUButton deleteButton;
	TUButton clearButton;
	JLAdapter realAdapter;
	private User currentUser;
	private long accountID;

	ExpandableListToListAdapter adapter;
	/**
	 * Every built section, kept in sortMode order; filteredSections is the subset that matches
	 * visibility and is what the adapter and every handler read, so filterTable must run after
	 * either one changes.
	 */
	final ArrayList<JobListSection> sections = new ArrayList<JobListSection>();
	final ArrayList<JobListSection> filteredSections = new ArrayList<JobListSection>();
	FilterMode visibility = FilterMode.All;
	
	boolean	madeChanges = false;
	/**
	 * Read once in buildTable's taskComplete to scroll the list, then cleared.
	 */
	JobTimePeriod timePeriodSelected; // Hint for changing from modify screen to what you were looking at before
	/**
	 * Set on each rebuild when the current time is after the occasion deadline; parentPastDeadline
	 * reads it.
	 */
	boolean pastDeadline = false;
	/**
	 * True while the unsaved-changes dialog from onBackPressed is open; canActivityExit refuses to
	 * exit meanwhile.
	 */
	private boolean askingQuestion;
	
	SortMode sortMode = SortMode.ByDate;
	
	ArrayList<JobSignup> signupsToDelete = new ArrayList<JobSignup>();
	ArrayList<JobSignup> signupsToSave = new ArrayList<JobSignup>();
	/**
	 * Set from onItemClick to the flattened list position that was tapped.
	 */
	int rowToFill = -1;
	/**
	 * Count of this account's non-deleted signups in this occasion, loaded by
	 * calculateCurrentSignupsForThisAccount and raised by volunteer as it adds signups.
	 */
	int signupsForThisAccount;
	
	public JobListActivity(POM p, OnDeckTabActivity a, ViewGroup rootVG, Occasion occ)
	{
		// Only stores references here; views are looked up later, in populateView.
		super(a, R.layout.job_list, rootVG);
		occasion = occ;
		pom = p;
	}
	
	@Override
	public void populateView(View v)
	{
		list = findViewById(ListView.class, R.id.list);
		list.setFastScrollEnabled(true);
		titleLabel = findViewById(TUTextView.class, R.id.job_list_title);
		sortByButton = findViewById(TUTextView.class, R.id.job_list_sort_button);
		filterButton = findViewById(TUTextView.class, R.id.filtering);
		addJobButton = findViewById(TUButton.class, R.id.job_list_add_job_button);
		selectAllButton = findViewById(TUCheckBox.class, R.id.job_list_check_all_button);
		allLabel = findViewById(TUTextView.class, R.id.all_label);
		communicateButton = findViewById(TUButton.class, R.id.communicate);
		volunteerButton = findViewById(TUButton.class, R.id.volunteer);
		deleteButton = findViewById(TUButton.class, R.id.delete);
		clearButton = findViewById(TUButton.class, R.id.clear);
		// Each populate resets filter, sort, scroll hint and change flag, so a re-shown view
		// starts from All, ByDate.
		exitMsg = getResources().getString(R.string.exit_msg);
		visibility = FilterMode.All;
		timePeriodSelected = null;
		sortMode = SortMode.ByDate;
		madeChanges = false;
		currentUser = MainMenu.getActiveUser();
		// Cached so getChildView and removeAssignmentInSlot can compare volunteers by id without
		// reloading the account.
		accountID = currentUser.getAccount(pom).id.get();
		
		morphUIForParent();
		
		realAdapter = new JLAdapter();
		// Holds the wrapper in adapter, because reloadData notifies the wrapper rather than
		// realAdapter.
		list.setAdapter(adapter = new ExpandableListToListAdapter(realAdapter));

	}
	
	private void morphUIForParent()
	{
		// The admin layout appears only for users who can edit jobs and only outside the parent
		// build; every other case gets the parent layout with Clear in place of Delete.
		if(currentUser.canEditJobs() && !Dependencies.isParent.make())
		{
			// Admin UI
			deleteButton.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.GONE);
		} else
		{
			// Parent UI
			addJobButton.setVisibility(View.INVISIBLE);
			selectAllButton.setVisibility(View.INVISIBLE);
			allLabel.setVisibility(View.INVISIBLE);
			
			deleteButton.setVisibility(View.GONE);
			clearButton.setVisibility(View.VISIBLE);
		}
		
		// Same split for messaging: Communicate for users who may email outside the parent build,
		// Volunteer otherwise.
		if(currentUser.canEmailMembers() && !Dependencies.isParent.make())
		{
			communicateButton.setVisibility(View.VISIBLE);
			volunteerButton.setVisibility(View.GONE);
		} else
		{
			communicateButton.setVisibility(View.GONE);
			volunteerButton.setVisibility(View.VISIBLE);
		}

	}

	void updateHeader()
	{
		titleLabel.setText(occasion.name.get());
		sortByButton.setText(getString(sortMode.stringID()));
		filterButton.setText(getString(visibility.stringID()));
		// hasAllSelected returns false, so this unchecks the box; the callers that need the real
		// state call updateSelectAllButton afterwards.
		selectAllButton.setChecked(hasAllSelected());
	}
	
	boolean hasAllSelected()
	{
		return false;
	}
	
	public void setMadeChanges(boolean b)
	{
		madeChanges = b;
	}
	
	public void setTimePeriodSelected(JobTimePeriod tp)
	{
		timePeriodSelected = tp;
	}

	public void scheduleDelete(JobSlot js)
	{
		// An empty slot holds no signup; any other slot is cast to JobSignup. A negative dbid is
		// deleted from the POM at once, and any other signup is queued in signupsToDelete.
		if (js.isEmpty())
			return;
		JobSignup s = (JobSignup)js;
		if (s.dbid.get() < 0)
			pom.delete(s);
		else
			signupsToDelete.add(s);
	}
	
	public void reloadData()
	{
		// Refreshes the flattened list, then the back and Save buttons for the current
		// madeChanges.
		adapter.notifyDataSetChanged();
		updateLabels();
	}

	public void save(JobSignup s)
	{
		signupsToSave.add(s);
	}

	void fault()
	{
		// Empties sections before the rebuild task starts. filteredSections keeps the old sections
		// until that task filters again.
		sections.clear();
		buildTable();
	}

	@Override
	public void onActivityCameToTop()
	{
		// The header and the Save button update first, then the table reloads under the progress
		// indicator.
		updateHeader();
		MainMenu.showExtraNav(madeChanges);
		fault();
	}

	
	/**
	 * Rebuilds filteredSections from sections in their current order: Empty keeps sections with
	 * any empty slot, Filled keeps those with any filled slot, and Mine keeps those where any
	 * filled slot's volunteer id equals the account id.
	 */
	void filterTable()
	{
		filteredSections.clear();
		switch (visibility)
		{
		case Empty:
			for (JobListSection s : sections)
			{
				if (s.hasEmptySlots())
					filteredSections.add(s);
			}
			break;
		case Filled:
			for (JobListSection s : sections)
			{
				if (s.hasFilledSlots())
					filteredSections.add(s);
			}
			break;
		case Mine:
			Account account = currentUser.getAccount(pom);
			for (JobListSection s : sections)
			{
				for (JobSlot signup : s.getSlotSortedSignups())
					if (!signup.isEmpty() && ((JobSignup) signup).volunteer.get() == account.id.get())
					{
						filteredSections.add(s);
						// Stops at the first matching signup, so a section with two of the user's
						// signups is added once.
						break;
					}
			}
			break;
		case All:
		default:
			filteredSections.addAll(sections);
			break;
		}
	}
	
	public boolean parentPastDeadline()
	{
		// Only the parent build is blocked after the deadline; the error is shown here and true
		// tells the caller to stop.
		if (Dependencies.isParent.make() && pastDeadline)
		{
			showError(getString(R.string.past_deadline));
			return true;
		}
		return false;
	}
	
	/**
	 * Counts distinct signup ids by joining signup volunteer to account and signup to time period,
	 * job and occasion. The rows are limited to this occasion, this account and signups that are
	 * not deleted. The count is read from row 0.
	 */
	void calculateCurrentSignupsForThisAccount()
	{
		Account acct = currentUser.getAccount(pom);
		ObjectManagedJoin join = new ObjectManagedJoin();
		join.setColumns(DB.jobsignup.id.distinctCount());
		join.setJoinColumns(DB.jobsignup.volunteer.reverseInnerJoin(), DB.jobsignup.timePeriod, DB.jobtimeperiod.job, DB.job.occasion);
		join.setCondition(DB.occasion.id.equalCriteria(occasion.id.get()), DB.account.id.equalCriteria(acct.id.get()), DB.jobsignup.isDeletedCriteria(false));
		ManagedResultSet<ObjectArrayResultRow> rs = pom.getManagedResult(join);
		signupsForThisAccount = rs.get(0, DB.jobsignup.id.distinctCount());
	}
	
	void buildTable()
	{
		// run builds the section list and taskComplete then updates the list view with it.
		showProgress(getString(R.string.loading), new Task()
		{
			@Override
			public void run()
			{
				Log.d("JobListActivity", "BuildTable start");
				sections.clear();
				ArrayList<Job> jl = occasion.getActiveJobs(pom);
				calculateCurrentSignupsForThisAccount();
				Date today = new Date();
				pastDeadline = today.after(occasion.deadline.get());
				// True for users who cannot edit jobs and for every user in the parent build; each
				// section gets it to restrict editing.
				boolean parentRestrictEdits = !currentUser.canEditJobs() || Dependencies.isParent.make();
				
				for (Job j : jl)
				{
					// Deleted jobs and deleted time periods get no section.
					if (j.isDeleted())
						continue;
					for (JobTimePeriod tp : j.timePeriods.get(pom))
					{
						if (tp.isDeleted())
							continue;
						View header = inflate(R.layout.job_list_header);
						// Each section inflates its own header view and takes its index at
						// creation time, before the sort below.
						JobListSection s = new JobListSection(pom, currentUser, JobListActivity.this, header, sections.size(), j.name.get(), tp, parentRestrictEdits);
						sections.add(s);
					}
				}
				// Sorting before filterTable lets filteredSections inherit the sort order.
				Collections.sort(sections, sortMode.getSectionComparator());
				
				// Filter the table so scrolling works
				filterTable();
				Log.d("JobListActivity", "BuildTable done");
			}

			@Override
			public void taskComplete()
			{
				Log.d("JobListActivity", "BuildTable complete start");
				// Matches the hinted time period by reference, so only the same object scrolls,
				// and only if it passed the current filter.
				if (timePeriodSelected != null)
				{
					int nsections = filteredSections.size();
					for (int i = 0; i < nsections; i++)
					{
						JobListSection s = filteredSections.get(i);
						if (s.getTimePeriod() == timePeriodSelected)
						{
							scrollToSection(i);
							break;
						}
					}
				}
				// Cleared whether or not a match was found, so the hint applies to one rebuild
				// only.
				timePeriodSelected = null;
				updateSelectAllButton();
				reloadData();
				// Shows parents the past-deadline error after each load.
				parentPastDeadline();
				Log.d("JobListActivity", "BuildTable complete done");
			}
		});
	}


	private void scrollToSection(int i)
	{
		list.setSelection(i);		
	}

	//==============================================================================
	// Button Handlers
	//==============================================================================
	public void communicate(View v)
	{
		// Selected filled rows become recipients; selected empty rows only set emptySlotsSelected.
		// The message depends on the mix: empty rows alone give a recruiting text with no
		// recipients, and filled rows in one section give a reminder naming that job and time
		// range. Any other case, such as two sections or nothing selected, gives the generic text.
		if (!currentUser.canEmailMembers())
			return;
		ArrayList<MessageRecipient> recipients = new ArrayList<MessageRecipient>();
		int nsections = 0;
		String proposedMessage = "";
		boolean emptySlotsSelected = false;
		for (JobListSection s : filteredSections)
		{
			// visibleSlots and getRow take visibility, so rows are indexed just as the adapter
			// shows them.
			int nrows = s.visibleSlots(visibility);
			boolean sectionHadSelections = false;
			for (int i = 0; i < nrows; i++)
			{
				JobSlot r = s.getRow(i, visibility);
				if (r.isSelected())
				{
					if (r.isEmpty())
						emptySlotsSelected = true;
					else
					{
						recipients.add(((JobSignup)r).volunteer.get(pom));
						sectionHadSelections = true;
					}
				}
			}	
			if (sectionHadSelections)
			{
				nsections += 1;
				// Only the first section with a selected signup names the job; later ones only
				// raise nsections.
				if (nsections == 1)
					proposedMessage = String.format("Job Reminder: %s %s", s.getJob().name.get(), s.getTimePeriod().getStringForTimeRange());
			}
		}
		SMSEditorActivity a = new SMSEditorActivity(pom, getActivity(), getRootViewGroup());
		if (emptySlotsSelected && recipients.size() == 0)
		{
			a.setState("volunteer work", "We have jobs that need your help! Please help us out ASAP. Come see me to sign up.", recipients);
		} else if (nsections == 1)
		{
			a.setState("job signup", proposedMessage, recipients);
		} else
		{
			a.setState("job signup", "Where are you? Your job is starting!", recipients);
		}
		startNestedActivity(a);
	}

	// Parents have a maximum number of signups they can have
	boolean tooManySignups()
	{
		// Applies only to the parent build, and a limit of 0 means no limit. With a limit of 3 and
		// 3 counted signups the result is true.
		return (Dependencies.isParent.make() && occasion.signupLimit.get() != 0 && signupsForThisAccount >= occasion.signupLimit.get());
	}
	
	public void volunteer(View v)
	{
		if (parentPastDeadline())
			return;

		if (!currentUser.canVolunteer())
			return;
		
		// Recounted from the database before the loop, then bumped once per new signup, so the
		// limit also covers rows picked in this same pass.
		calculateCurrentSignupsForThisAccount();

		Account account = currentUser.getAccount(pom);
		
		for (JobListSection s : filteredSections)
		{
			int nrows = s.visibleSlots(visibility);
			for (int i = 0; i < nrows; i++)
			{
				JobSlot r = s.getRow(i, visibility);
				if (r.isSelected())
				{
					// Checked before each selected row, filled or empty. With a limit of 2 and one
					// existing signup, selecting three empty rows saves the first one, then shows
					// the error and rebuilds. The signup already saved stays.
					if (tooManySignups())
					{
						showError(String.format(getString(R.string.too_many_signups), occasion.signupLimit.get()));
						fault();
						return;
					}
					if (r.isEmpty())
					{
						// The new signup ties this time period and this slot's number to the
						// account, stamped with the current date.
						JobSignup ts = new JobSignup(pom, true);
						ts.timePeriod.set(s.getTimePeriod());
						ts.slot.set(r.getJobSlot());
						ts.volunteer.set(account);
						ts.signupDate.set(new Date());
						pom.save(ts);
						// Only a new signup counts; a ticked row that is already the user's was
						// counted from the database.
						signupsForThisAccount++;
					}
					// Each handled row is deselected, which also keeps it from being picked up
					// again before the rebuild.
					r.setSelected(false);
				}
			}
		}
		// The filter switches to Mine before fault() starts the rebuild, whose task filters the
		// sections by it, and the header is updated to match.
		visibility = FilterMode.Mine;
		fault();
		updateHeader();
	}

	public void deleteSelected(View v)
	{
		if (parentPastDeadline())
			return;
		// Deleting needs edit permission, then a confirmation; after a Yes, deleteJobs runs
		// through runLater.
		if (!currentUser.canEditJobs())
		{
			showError(getString(R.string.permission_denied));
			return;
		}
		
		askYesNo(getString(R.string.jobs_delete), new OnDeckTabActivity.DialogListener<Boolean>()
		{

			@Override
			public void onDataSelected(Boolean data)
			{
				if (data)
				{
					runLater(new Runnable()
					{
						@Override
						public void run()
						{
							deleteJobs();
						}
					});
				}
			}

			@Override
			public void onDataCancelled()
			{
			}
		});
	}
	
	private void deleteJobs()
	{
		// Marks unsaved work so the Save button shows after the rebuild.
		madeChanges = true;
		for (JobListSection s : filteredSections)
		{
			int nrows = s.visibleSlots(visibility);
			for (int i = 0; i < nrows; i++)
			{
				JobSlot r = s.getRow(i, visibility);
				if (r.isSelected())
				{
					// A selected empty row removes the slot itself; a selected filled row removes
					// the assignment and clears the section's message-all flag, so that time
					// period is kept.
					if (r.isEmpty())
						r.removeSlot(pom);
					else
					{
						s.setMessageAll(false);
						s.getTimePeriod().removeAssignmentInSlot(pom, accountID, currentUser.canEditJobs(), r.getJobSlot());								
					}
				}
			}
			// A section still flagged with every row checked and no signup removed is scheduled
			// for deletion. Its job follows if none of the job's time periods reads as undeleted
			// afterwards. Any other section renumbers its remaining signups to close gaps.
			if (s.isMessageAll())
			{
				s.getTimePeriod().scheduleDelete(pom);
				Job j = s.getJob();
				boolean deleteJob = true;
				for (JobTimePeriod p : j.timePeriods.get(pom))
				{
					if (!p.isDeleted())
					{
						deleteJob = false;
						break;
					}
				}
				if (deleteJob)
					j.scheduleDelete(pom);
			} else
				s.getTimePeriod().renumberSignupsAfterSlotChange(pom);
		}
		fault();
	}
	
	
	public void removeSignup(View v)
	{
		// The parent Clear action removes the assignment in each selected filled slot, passing the
		// account id and edit permission so removeAssignmentInSlot can decide what may go. It does
		// not set madeChanges.
		if (parentPastDeadline())
			return;
		
		for (JobListSection s : filteredSections)
		{
			int nrows = s.visibleSlots(visibility);
			for (int i = 0; i < nrows; i++)
			{
				JobSlot r = s.getRow(i, visibility);
				if (!r.isEmpty() && r.isSelected())
					s.getTimePeriod().removeAssignmentInSlot(pom, accountID, currentUser.canEditJobs(), r.getJobSlot());								
			}
		}
		fault();
	}


	boolean isEverythingVisibleChecked()
	{
		// An empty filteredSections leaves this true, so the select-all box shows checked when
		// nothing is visible.
		boolean isChecked = true;
		for (JobListSection s : filteredSections)
		{
			if (!s.isMessageAll())
			{
				isChecked = false;
				break;
			}
		}
		return isChecked;
	}

	void updateSelectAllButton()
	{
		selectAllButton.setChecked(isEverythingVisibleChecked());
	}
	
	public void checkAll(View v)
	{
		// Toggles: if every visible section is checked, all are unchecked; otherwise all are
		// checked.
		boolean toCheck = !isEverythingVisibleChecked();
		for (JobListSection s : filteredSections)
		{
			s.setChecked(toCheck);
		}
		updateSelectAllButton();
	}

	
    public void addJob(View v)
    {
		if (!currentUser.canEditJobs())
		{
			showError(getString(R.string.permission_denied));
			return;
		}
		// Set before the editor opens, so Save is offered when this screen returns.
		madeChanges = true;
		JobEditorActivity a = new JobEditorActivity(pom, getActivity(), getRootViewGroup(), null, occasion, this);
		startNestedActivity(a);
    }
    
    public void cycleVisibleItems(View v)
    {
    	boolean volunteerFilter = !currentUser.canEditJobs();
    	
		// Editors cycle All, Filled, Empty, All; non-editors go All, Mine, Filled, Empty, All.
		// Mine is reached only from All for non-editors, or through volunteer.
		switch (visibility)
		{
		case All:
			visibility = volunteerFilter ? FilterMode.Mine : FilterMode.Filled;
			break;
		case Filled:
			visibility = FilterMode.Empty;
			break;
		case Empty:
			visibility = FilterMode.All;
			break;
		case Mine:
			visibility = FilterMode.Filled;
			break;
		}
		filterTable();
		updateHeader();
		updateSelectAllButton();
		reloadData();
    }
    
    public void sortToggle(View v)
    {
    	// Re-sorts the existing sections in place without a rebuild, then filters again so the
    	// visible order follows.
    	sortMode = sortMode == SortMode.ByDate ? SortMode.ByName : SortMode.ByDate;
    	updateHeader();
    	Collections.sort(sections, sortMode.getSectionComparator());
    	filterTable();
    	updateSelectAllButton();
		reloadData();
    }
    
    /**
     * Works on every job in the POM, not only this occasion. A live time period with zero slots is
     * scheduled for deletion. A job with no live period left that has slots is scheduled too,
     * including one whose periods were all deleted. In the second pass, deleted jobs with a
     * negative dbid are removed from the POM at once.
     */
    void deleteUnneeded()
    {
		ArrayList<Job> jl = pom.getAll(DB.job);
		for (Job j : jl)
		{
			if (j.isDeleted())
				continue;
			boolean emptyJob = true; 
			for (JobTimePeriod tp : j.timePeriods.get(pom))
			{
				if (tp.isDeleted())
					continue;
				if (tp.slots.get() == 0)
					tp.scheduleDelete(pom);
				else
					emptyJob = false;
			}
			if (emptyJob)
				j.scheduleDelete(pom);
		}
		for (Job j : jl)
		{
			if (j.isDeleted() && (j.dbid.get() < 0))
				pom.delete(j);
		}
    }
    
	//////////////////////////////////////////////////////////////////////////////////////////
    // Save, Leave and Cancel Handlers
    //////////////////////////////////////////////////////////////////////////////////////////
    
	void save()
	{
		// Empty jobs are pruned before the sync starts, so the sync works on the pruned data.
		deleteUnneeded();
		SyncTask.triggerSync(pom, getActivity(), true);
	}
	
    boolean cancel()
    {
		// With nothing changed the caller may leave at once. Otherwise a dialog opens and false is
		// returned; a Yes only clears madeChanges.
		if (!madeChanges)
			return true;
		
		askYesNo(getString(R.string.jobs_unsaved), new OnDeckTabActivity.DialogListener<Boolean>()
		{

			@Override
			public void onDataSelected(Boolean yn)
			{
				if (yn)
					madeChanges = false;
			}

			@Override
			public void onDataCancelled()
			{
			}
		});
		return false;
    }
    

	@Override
	public boolean canActivityExit()
	{
		// Shows the exit message while unsaved, and refuses to exit while the back-press dialog is
		// still open.
		if (madeChanges)
			getActivity().showPopupMessage(exitMsg);
		return !madeChanges && !askingQuestion;
	}

	@Override
	public void onBackPressed(boolean wasHardwareButton)
	{
		// madeChanges is cleared and askingQuestion set while the dialog is open. Either answer
		// restores madeChanges and clears askingQuestion. A Yes then runs cancelChanges, which
		// clears the flag again so finish can proceed. With no changes, back does nothing here.
		if(madeChanges)
		{
			askingQuestion = true;
			madeChanges = false;
			askYesNo(getResources().getString(R.string.jobs_unsaved), new OnDeckTabActivity.DialogListener<Boolean>()
			{
				@Override
				public void onDataSelected(Boolean yn)
				{
					madeChanges = true;
					askingQuestion = false;
					if (yn)
					{
						cancelChanges();
						finish();
					}
				}
				@Override
				public void onDataCancelled()
				{
					madeChanges = true;
					askingQuestion = false;
				}
			});
		}
	}

	
	protected void cancelChanges()
	{
		// Clears the flag and refreshes the nav buttons; the POM is not touched here.
		madeChanges = false;
		updateLabels();		
	}

	
	@Override
	public int getNavButtonTitleResource()
	{
		return R.string.save;
	}
	
	@Override
	public int getBackButtonTitleResource()
	{
		// Back reads Cancel while there are unsaved changes and Done otherwise.
		return madeChanges ? R.string.cancel : R.string.done;
	}

	@Override
	public void onExtraNavPressed()
	{
		// The flag is cleared before saving so that updateLabels then hides the Save button.
		madeChanges = false;
		save();
		updateLabels();
	}

	@Override
	public int getHelpHTMLResource()
	{
		return Dependencies.isParent.make() ? R.string.jobs_parent_help : R.string.jobs_coach_help;
	}
	
	
    /**
     * Groups are filteredSections entries and children are their rows under the current
     * visibility. The wrapper flattens both into one ListView.
     */
    private class JLAdapter extends BaseExpandableListAdapter
    {
		@Override
		public Object getChild(int section, int row)
		{
			return filteredSections.get(section).getRow(row, visibility);
		}

		@Override
		public long getChildId(int section, int row)
		{
			// Built from position, e.g. section 2 row 5 gives 2005; since hasStableIds is false,
			// ids are not expected to survive a reload.
			return section * 1000 + row;
		}

		@Override
		public View getChildView(int section, int row, boolean lastChild, View convertView, ViewGroup parent)
		{
			JobListSection s = filteredSections.get(section);
			JobListCell cell = null;
			// A recycled view is reused as a JobListCell, and a new cell is inflated only when
			// there is none.
			if (convertView != null)
				cell = (JobListCell)(convertView);
			if (cell == null)
				cell = (JobListCell)inflate(R.layout.job_list_cell);
			JobSlot slot = s.getRow(row, visibility);
			// A null slot is only logged, and the getJobSlot call below would then throw.
			if (slot == null)
				Log.d("JobListActivity", "Null Slot!");

			cell.setup(pom, slot, currentUser, JobListActivity.this, slot.getJobSlot(), s);
			
			// In the parent build the message checkbox is shown for empty slots and for the user's
			// own signups. It is hidden and disabled for other volunteers' signups.
			if(Dependencies.isParent.make())
			{
				cell.messageCheckbox.setEnabled(true);
				cell.messageCheckbox.setVisibility(View.VISIBLE);
				if(!slot.isEmpty())
				{
					JobSignup js = (JobSignup) slot;
					if(js.volunteer.get() != accountID)
					{
						cell.messageCheckbox.setEnabled(false);
						cell.messageCheckbox.setVisibility(View.INVISIBLE);
					}
				}
			}
				
			// Rows alternate by index within their section: even rows white, odd rows light gray.
			if ((row % 2) == 0)
				cell.setBackgroundColor(Color.WHITE);
			else
				cell.setBackgroundColor(Color.LTGRAY);
			return cell;
		}

		@Override
		public int getChildrenCount(int section)
		{
			JobListSection s = filteredSections.get(section);
			return s.visibleSlots(visibility);
		}

		@Override
		public Object getGroup(int section)
		{
			return filteredSections.get(section);
		}

		@Override
		public int getGroupCount()
		{
			return filteredSections.size();
		}

		@Override
		public long getGroupId(int section)
		{
			// Groups use the time period id, so each section's id follows its time period rather
			// than its position.
			return filteredSections.get(section).getTimePeriod().id.get();
		}

		@Override
		public View getGroupView(int section, boolean isExpanded, View convertView, ViewGroup parent)
		{
			JobListSection s = filteredSections.get(section);
			// Each section keeps one inflated header, so convertView is ignored here.
			return s.header;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int section, int row)
		{
			return false;
		}
    }
    
   	/**
   	 * Each filter mode carries the string resource shown on the filter button.
   	 */
   	enum FilterMode
	{
		All(R.string.all), Empty(R.string.empty), Filled(R.string.filled), Mine(R.string.my_jobs);

		int stringid;
		FilterMode(int sid)
		{
			stringid = sid;
		}
		int stringID()
		{
			return stringid;
		}
	}
	enum SortMode
	{
		ByDate(R.string.by_date), ByName(R.string.by_name);
		
		int stringid;
		SortMode(int sid)
		{
			stringid = sid;
		}
		int stringID()
		{
			return stringid;
		}
		
		/**
		 * Any exception thrown while comparing counts as equal (0), so sorting does not stop on
		 * it.
		 */
		Comparator<JobListSection> getSectionComparator()
		{
			return new Comparator<JobListSection>()
			{
				@Override
				public int compare(JobListSection sa, JobListSection sb)
				{
					int rv = 0;
					try
					{
						if (SortMode.this == ByDate)
							rv = sa.compareByDate(sb);
						else
							rv = sa.compareByName(sb);
					} catch (Exception e)
					{
					}
					return rv;
				}
			};
		}
		}
	@Override
	public void onItemClick(AdapterView<?> l, View retview, int rowNumber, long id)
    {
		// Taps act only for users who can edit jobs outside the parent build. The tapped position
		// is recorded and the cell handles the name tap.
		if(currentUser.canEditJobs() && !Dependencies.isParent.make())
		{
    		if (retview instanceof JobListCell)
    		{
    			rowToFill = rowNumber;
    			JobListCell cell = (JobListCell)retview;
    			cell.nameTapped(retview);
    		} else
    		{
    			Log.e("OnDeck","That wasn't a JobListCell you clicked on!");
    		}
		}
    }
    
    private void updateLabels()
    {
    	// The back button always shows; the Save button shows only while there are unsaved
    	// changes.
    	MainMenu.showBackButton(true);
    	MainMenu.showExtraNav(madeChanges);
    }
    
}

/*
 * Edits one job's name and lists its time periods, each row opening a JobTimePeriodEditorActivity.
 * The second constructor either takes an existing job or creates and saves a new one, named from a
 * resource, with a two-slot period from 9:00 to 10:00 on the occasion's start date. The jobChanged
 * and jtpChanged flags drive the back and save buttons, the exit check and the unsaved-changes
 * prompt. saveJobAndTPs writes the name, touches the job when flagged, clears both flags and
 * saves. The list is rebuilt from a join query whenever the screen comes back to the top or a
 * period editor returns a result.
 */
package com.elrafen.ondeck.activities.jobs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.entities.Job;
import com.elrafen.ondeck.db.entities.JobTimePeriod;
import com.elrafen.ondeck.db.entities.Occasion;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Date;

public class JobEditorActivity extends NestedActivity implements ActivityResultSink<JobTimePeriod>
{
	ManagedResultSetAdapter<ObjectArrayResultRow> adapter;

	TUEditText jobLabel;
	ListView list;
	
	/**
	 * Together with jtpChanged, decides whether unsaved changes exist.
	 */
	public boolean jobChanged = false;
	public boolean jtpChanged = false;
	
	private final POM pom;
	private final Job job;
	private final String jobName;
	private final Occasion occasion;
	/**
	 * Supplies the column references for the join in makeAdapter; addTimePeriod replaces it with
	 * each new period.
	 */
	private JobTimePeriod tp;
	private JobListActivity controller;
	/**
	 * Set only by the second constructor from the active user; the first constructor leaves it
	 * false.
	 */
	boolean userCanEditJobs;
	
	public JobEditorActivity(POM pom, OnDeckTabActivity parent, ViewGroup group) 
	{
		super(parent, R.layout.job_editor, group);
		this.pom = pom;
		// Builds an empty job and occasion and leaves tp and controller unset.
		this.job = new Job(null, false);
		jobName = ""; 
		occasion = new Occasion();
	}
	
	public JobEditorActivity(POM pom, OnDeckTabActivity parent, ViewGroup group, 
		Job job, Occasion occasion, JobListActivity controller)
	{
		super(parent ,R.layout.job_editor, group);
		this.pom = pom;
		
		if (job != null)
		{
			this.job = job;
			this.jobName = job.name.get();
			// An unbound period, used for its column references in the query.
			this.tp = new JobTimePeriod(null, false);
		}
		else
		{
			jobName = getResources().getString(R.string.new_job);
			
			this.job = new Job(pom, true);
			this.job.name.set(jobName);
			this.job.notes.set("");
			this.job.occasion.set(occasion);
			this.job.enabled.set(true);
			// The job is saved first, then the period that refers to it.
			pom.save(this.job);
			
			tp = new JobTimePeriod(pom, true);
			ArrayList<Date> times = getTimesForNewTimePeriod(occasion);
			tp.job.set(this.job);
			// A new job starts with one period of two slots, e.g. 9:00 to 10:00 on the occasion's
			// start day.
			tp.slots.set(2);
			tp.startTime.set(times.get(0));
			tp.endTime.set(times.get(1));
			pom.save(tp);
		}
		this.occasion = occasion;
		this.controller = controller;
		User user = MainMenu.getActiveUser();
		userCanEditJobs = user.canEditJobs();
	}
	
	@Override
	public void onActivityCameToTop() 
	{
		// Rebuilt each time so edits made in nested period editors show up in the list.
		this.adapter = this.makeAdapter();
		this.list.setAdapter(adapter);
		this.updateLabels();
	}
	
	@Override
	public void populateView(View v) 
	{
		this.jobLabel = (TUEditText)findViewById(R.id.job_name);
		this.list = (ListView)findViewById(R.id.list);
		
		jobLabel.setText(this.jobName);
		jobLabel.setEnabled(userCanEditJobs);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
			{
				final JobTimePeriod tp = new JobTimePeriod(null, false);
				// The job is saved first, which clears the change flags; the row id is a period id
				// because makeAdapter uses tp.id as the id column, and the editor opens only if
				// the save and the lookup both succeed.
				if (saveJobAndTPs() && pom.findAny(tp, JobTimePeriod.ID, id))
				{
					JobTimePeriodEditorActivity editor = 
						new JobTimePeriodEditorActivity(pom, getActivity(), 
								getRootViewGroup(), tp, JobEditorActivity.this);
					editor.setActivitySink(JobEditorActivity.this);
					 
					startNestedActivity(editor);
				}
			}
		});
		
		jobLabel.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Compares against the name loaded at construction; once set, the flag stays true
				// even if the text is typed back to that name.
				if (!jobLabel.getText().toString().equals(jobName))
					jobChanged = true;
				updateLabels();
			}
		});
	}

	private ManagedResultSetAdapter<ObjectArrayResultRow> makeAdapter()
	{
		ObjectManagedJoin join = new ObjectManagedJoin();
		// Selects this job's periods, earliest start first; tp.id is passed to the adapter as the
		// id column, so list item ids are period ids.
		join.setColumns(tp.id, tp.startTime, tp.endTime, tp.slots);
		join.setCondition(tp.job.equalCriteria(job.id.get()));
		join.setOrder(tp.startTime.orderAsc());
		ManagedResultSet<ObjectArrayResultRow> results = 
			pom.getManagedResult(join);
		adapter = new ManagedResultSetAdapter<ObjectArrayResultRow>
			(getActivity(), pom, R.layout.job_editor_row, tp.id, results);
		adapter.setHighlighter(new AlternatingBGColorHighlighter());
		return adapter;
	}

	public void addTimePeriod(View v) 
	{
		if (!userCanEditJobs)
		{
			showMessage(getResources().getString(R.string.permission_jobs));
			return;
		}

		// The new period gets one slot, zero points and the 9:00 to 10:00 default; its editor
		// opens only if the job saves.
		this.tp = new JobTimePeriod(pom, true);
		this.tp.job.set(this.job);
		this.tp.slots.set(1);
		
		ArrayList<Date> times = getTimesForNewTimePeriod(occasion);
		this.tp.startTime.set(times.get(0));
		this.tp.endTime.set(times.get(1));
		this.tp.points.set(0.0);
		
		if (saveJobAndTPs())
		{
			JobTimePeriodEditorActivity editor; 
			editor = new JobTimePeriodEditorActivity(pom, getActivity(), 
				getRootViewGroup(), tp, this);
			editor.setActivitySink(this);
			startNestedActivity(editor);
		}
	}

	// default period: 9:00 to 10:00 on the occasion's start date
	ArrayList<Date> getTimesForNewTimePeriod(Occasion o)
	{
		ArrayList<Date> rv = new ArrayList<Date>();
		
		// A copy, so the occasion's own start date is left as it is.
		Date d = new Date(o.startDate.get().getTime());
		// A start date at 14:30 gives 9:00:00 on the same day.
		d.setHours(9);
		d.setMinutes(0);
		d.setSeconds(0);
		rv.add(d);
		
		// Copied from the start and only the hour changed, so the end is exactly one hour later.
		Date e = new Date(d.getTime());
		e.setHours(10);
		rv.add(e);
		
		return rv;
	}
	
	private boolean saveJobAndTPs() 
	{
		// The name is always copied from the box, but the job is touched only when a flag is set;
		// the flags are cleared whatever the save returns.
		job.name.set(jobLabel.getText().toString());
		if (jobChanged || jtpChanged)
			job.touch();
		jobChanged = jtpChanged = false;
		return pom.save(job);
	}

	@Override
	public int getBackButtonTitleResource() 
	{
		// The back button reads Cancel while changes are pending, Done otherwise.
		return changesMade() ? R.string.cancel : R.string.done;
	}

	@Override
	public void onActivityResultSourced(JobTimePeriod result) 
	{
		// The old adapter is detached before the list gets the rebuilt one.
		this.list.setAdapter(null);
		this.adapter = makeAdapter();
		this.list.setAdapter(adapter);
	}

	private void updateLabels()
	{
		MainMenu.showBackButton(true);
		MainMenu.showExtraNav(changesMade());
	}

	@Override
	public void onActivityResultCancelled() 
	{
	}

	
	@Override
	public void onBackPressed(boolean hardware) 
	{
		// Answering yes clears the flags so canActivityExit allows leaving; the text box is not
		// reverted.
		if (changesMade())
		{
			OnDeckTabActivity.DialogListener<Boolean> response = new OnDeckTabActivity.DialogListener<Boolean>()
			{
				@Override
				public void onDataSelected(Boolean yn)
				{
					if (yn) 
						cancelChanges();
				}
				@Override
				public void onDataCancelled() 
				{
				}
			};
			askYesNo(getResources().getString(R.string.jobs_unsaved), 
				response);
		}
	}

	protected void cancelChanges()
	{
		jobChanged = jtpChanged = false;
		updateLabels();
	}

	@Override
	public boolean canActivityExit()
	{
		return !changesMade();
	}

	private boolean changesMade()
	{
		return jobChanged || jtpChanged;
	}

	@Override
	public void onExtraNavPressed() 
	{
		// saveJobAndTPs clears the flags, so updateLabels then hides the save button.
		if (!saveJobAndTPs())
		{
			showMessage("Save failed");
		}
		this.updateLabels();
		controller.setMadeChanges(true);
	}

	@Override
	public int getNavButtonTitleResource() 
	{
		return R.string.save;
	}
}

package com.elrafen.ondeck.activities.meetentry.results;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Split;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.util.TimeString;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Logger;

/**
 * Maintains the data model that contains the stacked tables of results for an entry: a heading
 * row per result followed by its splits. Each row kind has its own view type so headings
 * are not recycled into splits rows.
 * <p>
 * Confirmation of a delete is requested from the controller.
 */
public class ResultsAdapter extends BaseAdapter {

	public ArrayList<ResultSection> preloadedHeadings;

	POM pom;
	ResultsViewActivity controller;
	ListView resultTable;
	IEventEntry entry;
    int indexOfItemToDelete;


	ArrayList<IResult> results;

	/**
	 * Orders results by the date they were recorded.
	 */
	Comparator<IResult> comparator = new Comparator<IResult>() {
		public int compare(IResult lhs, IResult rhs) {
			return lhs.getDatetimeRecorded().compareTo(rhs.getDatetimeRecorded());
		}
	};


	public static final Logger log = Logger.getLogger("OnDeck");

	// this is for updating the recording audio indicator
	private Runnable refresher = new Runnable() {

		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	final Handler uiThread;

	public ResultsAdapter(POM pom, ResultsViewActivity controller, IEventEntry entry,
			ArrayList<IResult> results, Handler uiThread) {
		this.pom = pom;
		this.controller = controller;
		this.uiThread = uiThread;
		preloadedHeadings = new ArrayList<ResultSection>();

		setEntry(entry);
		setResults(results);

	}

	public ResultsAdapter(POM pom, ResultsViewActivity controller, Handler uiThread) {
		this.pom = pom;
		this.controller = controller;
		this.uiThread = uiThread;
		preloadedHeadings = new ArrayList<ResultSection>();
	}

	void setEntry(IEventEntry entry) {
		this.entry = entry;
		this.results = entry.getResults(pom);
		// Results are sorted by recorded date so "Race n" numbering follows time order.
		Collections.sort(this.results, comparator);

		this.buildTable();

		this.notifyDataSetChanged();
	}
	IEventEntry getEntry(){
		return entry;
	}
	ArrayList<IResult> getResults(){
		return results;
	}
	void setResults(ArrayList<IResult> results) {

		this.results = results;
		Collections.sort(this.results, comparator);

		this.buildTable();

		this.notifyDataSetChanged();
	}

	/**
	 * Populate the preloadedHeadings array with rows that we need.
	 */
	private void buildTable() {
		preloadedHeadings.clear();
		// Race labels are 1-based; resultIndex is idx - 1, matching the results list position.
		int idx = 1; // index for race label
		ArrayList<IResult> missing = new ArrayList<IResult>();

		for(IResult result: this.results) {
			IEventEntry entry = result.getEntry(pom); // I gotta believe it's the same as this.entry, but just to be safe.
			if (entry == null){
				log.severe("ERROR: Entry missing for result!");
				missing.add(result);
				continue;
			}


			MediaFile voiceNote = result.getVoiceNote(pom);

			ResultSection section = new ResultSection(pom, controller, voiceNote);

			section.facebookButtonHidden = false;

			if (result.isPostedOnFacebook())
				section.facebookButtonEnabled = false;
			else
				section.facebookButtonEnabled = true;

			User user = MainMenu.getActiveUser();
			section.voiceNoteWidgetHidden = !user.canCreateVoiceNotes();
			section.voiceNoteWidgetEditable = user.canCreateVoiceNotes();

			section.deleteButtonHidden = !result.canBeDeleted(user);

			section.raceLabelText = String.format("Race %d", idx);
			// The entered time is stored in hundredths; 0 or less is shown as a placeholder.
			if (this.entry != null && this.entry.getEntryTime() > 0) {

				section.enteredTimeLabel = TimeString.stringWithTimeInterval(this.entry.getEntryTime()/100.0, false);
			} else {

				section.enteredTimeLabel = "--:--";
			}
			double time = result.getTime() / 100.0;
			section.finishTimeLabel = TimeString.stringWithTimeInterval(time, false);

			section.resultIndex = idx-1;

			preloadedHeadings.add(section); // the section has the basic stuff, now prepare the splits
			ArrayList<Integer> times = new ArrayList<Integer>();
			for(int t : result.getSplits()) {
				times.add(t);
			}

            ArrayList<Split> splits = Split.makeSplitsFromValues(times);
			section.model.setEntry(entry, result);
			section.model.setRaceComplete(true, splits);

			++idx;
		}
		this.results.removeAll(missing);
	}

	public void doConfirmedDelete() {
        IResult tr = results.get(indexOfItemToDelete);
        final User user = MainMenu.getActiveUser();
        if(tr.canBeDeleted(user)){
			UnofficialResult ur = (UnofficialResult) tr;
			// Results already on the server (positive dbid) are left alone unless the user may
			// edit members; local-only ones (negative dbid, or 0 from the parent build's race
			// timer) are deleted at once, others are scheduled for deletion.
			if(ur.dbid.get() > 0 && !MainMenu.getActiveUser().canEditMembers())
				return;
			else if(ur.dbid.get() <= 0)
				pom.delete(ur);
			else
				ur.scheduleDelete(pom);

			// Results and headings share positions, so both lists are trimmed at the same index
			// and the remaining labels and indexes are renumbered.
			results.remove(indexOfItemToDelete);
            preloadedHeadings.remove(indexOfItemToDelete);

            // fix up the other headings
            for(int i = 0, cnt = preloadedHeadings.size(); i < cnt; i++){
                ResultSection section = preloadedHeadings.get(i);
                section.resultIndex = i;
                section.raceLabelText = String.format("Race %d", i+1);
            }
            this.notifyDataSetChanged();
        }
	}
    public void deleteResult(View view){
        TUButton b = (TUButton)view;
        int resultIdx = b.getValueAsInt();
        indexOfItemToDelete = resultIdx;
		controller.askYesNo(controller.getString(R.string.confirm_delete_result), new OnDeckTabActivity.DialogListener<Boolean>() {
			@Override
			public void onDataSelected(Boolean data) {
				if (data == true){
					doConfirmedDelete();
					// Reset only after a confirmed delete; a cancel leaves the stale index.
					indexOfItemToDelete = -1;
				}
			}
			@Override
			public void onDataCancelled() {
			}
		});
    }

	@Override
	public int getViewTypeCount() {
		// View types must be below getViewTypeCount: 0 is a split row, 1 a heading.
		return 2; // header, splits
	}

	@Override
	public int getItemViewType(int position) {
		return this.isHeading(position) ? 1 : 0;
	}

	@Override
	public int getCount() {
		int nrows = 0;

		for(ResultSection s: preloadedHeadings) {
			nrows += s.getCount();
		}

		return nrows;
	}

	/**
	 * The preloadedHeadings array is the data source, and the positions
	 * is a linear list. Therefore each of the 0 ... n entries of preloadedHeadings
	 * will have its first element the same as the position of those entries in preloadedHeadings.
	 * Therefore, we need to scan the sections (in order) to see if we have an entry bottom bound
	 * less than or equal to the positon being queried.
	 *
	 * @param position
	 * @return and int array {section, row}
	 */
	public int[] getDataIndex(int position) {

		// E.g. sections of heights 3 and 4: position 4 gives section 1, row 4 - 3 - 1 = 0; a
		// heading row yields -1.
		int idx[] = new int[2];
		int sectionTop = 0;
		int n = 0;

		do{
			// Throws on an empty adapter; callers only ask for positions below getCount.
			ResultSection section = preloadedHeadings.get(n);
			int sectionHeight = section.getCount(); // heading plus the splits rows

			if(sectionTop + sectionHeight >= position + 1) { // the +1 accounts the heading (whose index is for the result container)

				idx[0] = n;
				// sectionTop is the index in the linear table for the top of this section. We subtract
				// that from position, the index in the linear table we want to display, so we have
				// the offset for this element within the section. We need one more to account for
				// element 0 being the divider.
				idx[1] = position - sectionTop - 1;
				return idx;
			}

			sectionTop += sectionHeight;
			++n;
		} while(n < preloadedHeadings.size());

		throw new ArrayIndexOutOfBoundsException("Adapter asked for position beyond result bounds");
	}


	/**
	 * A heading is the first row (i) element of a section (result).
	 * <p>
	 * @param position - 0. . .n index - 1,
	 * @return true if this row is idx 0 of a section, else false.
	 */
	public boolean isHeading(int position) {

		int n = 0;
		int sectionTop= 0;
		boolean result = false;

		do{
			ResultSection section = preloadedHeadings.get(n);
			int sectionHeight = section.getCount(); // heading plus the splits rows

			// Heading rows are exactly the running section tops: 0, then 0 + height of section 0,
			// and so on.
			if(sectionTop == position) {
				result = true;
				break;
			}

			if(sectionTop > position)
				break;

			sectionTop += sectionHeight;
			++n;
		} while(n < preloadedHeadings.size());

		return result;
	}

	@Override
	public View getView(int position, View view, ViewGroup parentView) {
		boolean indexIsHeading = isHeading(position);

		int[] idx = getDataIndex(position);
		ResultSection rs = preloadedHeadings.get(idx[0]);

		if(!indexIsHeading) { // for now, splits is 0, headings is 1
			view = rs.model.getView(idx[1], view, parentView);
		} else {
			if (view == null) {
				view = View.inflate(controller.getActivity(), R.layout.meet_results_heading,
						null);
			}
			rs.fillViews(this, view);
			if (rs.isRecording()) {
				// While recording, the list redraws once a second to update the countdown; the
				// callback is removed first so only one is pending.
				uiThread.removeCallbacks(refresher);
				uiThread.postDelayed(refresher, 1000l);
			}
		}
		return view;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no single backing item.
		return new Object(); // Not very useful for a stacked/flat cell model
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public void forceAudioCleanup() {
		for (ResultSection section : preloadedHeadings) {
			section.shutdownAudio();
		}
	}
}

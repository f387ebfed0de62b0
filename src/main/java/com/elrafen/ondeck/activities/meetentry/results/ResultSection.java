/*
 * Holds one result's heading state (labels, voice note, visibility flags) along with its splits
 * adapter, and fillViews binds them into a heading row. A click on the record checkbox stops a
 * running recording, asks a three-way question when a voice note already exists, or starts a
 * 45-second recording. The dialog answer arrives in onDataSelected. When recording completes, the
 * temp file goes to the controller, which returns the MediaFile to keep, and the playback file is
 * refreshed from it. Each state change ends with controller.redraw so the list rebinds the row.
 */
package com.elrafen.ondeck.activities.meetentry.results;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.media.VoiceRecorder;
import com.elrafen.ondeck.media.VoiceRecorderListener;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.VoicePlayerButton;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.io.File;

/**
 * Class to organize the intricate(ish) layout of the heading of a given result (time and
 * voice note data).
 * <p>
 * It also contains the table for the splits of this result and the model (the data adapter) of
 * that table.
 */
class ResultSection implements VoiceRecorderListener, View.OnClickListener,
		OnDeckTabActivity.DialogListener<Integer> {

	/** Facebook button in facebook section */
	public boolean facebookButtonHidden;
	
	/** Facebook button in facebook section */
	public boolean facebookButtonEnabled;
	
	/** Delete button in result divider */
	public boolean deleteButtonHidden;

	/** Voice note widgets in result divider */
	public boolean voiceNoteWidgetHidden;
	/** is voice note editable, which means it can be changed? */
	public boolean voiceNoteWidgetEditable;

	/** Voice note associated with this result, if any */
	public MediaFile voiceNote;

	/**
	 * The play button's audio file; null when there is no voice note.
	 */
	File currentPlaybackFile;

	/**
	 * Passed to the recorder as its limit, and used for the on-screen countdown.
	 */
	private static int RECORDING_DURATION = 45; // in seconds

	private final VoiceRecorder recorder = new VoiceRecorder(
			RECORDING_DURATION, this);
	/**
	 * Wall-clock milliseconds when record() last started; 0 before any recording.
	 */
	private long timeRecordingStarted = 0;

	public String raceLabelText;
	public String enteredTimeLabel;
	public String finishTimeLabel;

	public ResultsViewActivity controller;

	public SplitsTableAdapter model;

	/**
	 * This result's position in the adapter's list, passed to controller.voiceNoteChanged and
	 * stored on the delete button.
	 */
	public int resultIndex;

	public ResultSection(POM pom, ResultsViewActivity controller,
			MediaFile voiceNote) {
		super();

		model = new SplitsTableAdapter(pom,
				(ViewGroup) controller.getView());
		this.controller = controller;
		this.voiceNote = voiceNote;
		// The playback file is resolved only when a voice note is supplied.
		if (this.voiceNote != null)
			currentPlaybackFile = this.controller.pom.getFile(this.voiceNote,
					null, this.voiceNote.extension.get());

	}

	public boolean isRecording() {
		return recorder.isRecording();
	}

	public String recordTimeRemaining() {
		long now = System.currentTimeMillis();

		// Whole seconds are used: after 12.9 s, 45 - 12 = 33 gives "0:33"; after 50 s, -5 is
		// clamped to 0.
		long remaining = RECORDING_DURATION - ((now - timeRecordingStarted) / 1000);

		if (remaining < 0)
			remaining = 0;

		long minLeft = remaining / 60;
		minLeft = minLeft % 60;
		long secLeft = remaining % 60;

		return String.format("%d:%02d", minLeft, secLeft);

	}

	/**
	 * One heading row plus the splits rows; ResultsAdapter relies on this to map list positions.
	 */
	public int getCount() {
		// vn divider + results
		return model.getCount() + 1;
	}

	@Override
	public void onClick(View v) {
		try {
			// A click during recording only stops it; the result comes back through
			// recordingComplete.
			if (recorder.isRecording()) {
				recorder.stop();
				return;
			}

			if (voiceNote != null) {

				// Passes this object as the listener, so the choice comes back through
				// onDataSelected.
				controller.askTristate(getString(R.string.existing_vn),
						getString(R.string.cancel),
						getString(R.string.delete_it),
						getString(R.string.record_over_it), this);

			} else {
				record();
			}

		} finally {
			// Redraws on every path, including the early return, so the checkbox matches the
			// recorder state.
			controller.redraw();
		}

	}

	private String getString(int resourceId) {
		return controller.getString(resourceId);
	}

	public void recordingRemoved() { // going away
		currentPlaybackFile = null;
	}

	private void record() {

		// A second start while a recording is running is ignored.
		if (recorder == null || recorder.isRecording())
			return; // do nothing

		recorder.record();
		controller.redraw();
		// recordTimeRemaining counts down from this stamp.
		timeRecordingStarted = System.currentTimeMillis();

	}

	@Override
	public void recordingComplete(boolean ranOutOfSpaceOrTime) {
		// If the controller returns null, currentPlaybackFile keeps its previous value.
		voiceNote = controller.voiceNoteChanged(resultIndex,
				recorder.getTempFile());
		if (voiceNote != null)
			currentPlaybackFile = controller.pom.getFile(voiceNote, null,
					voiceNote.extension.get());

		if (recorder != null)
			recorder.reset();
		controller.redraw();

	}

	@Override
	public void recordingFailed() {

		currentPlaybackFile = null;
		if (recorder != null)
			recorder.reset();
		controller.redraw();

	}

	@Override
	public void onDataSelected(Integer data) {

		// 2: delete the existing voice note, 3: record over it
		if (data == 2) {
			voiceNote = null;
			// The controller's return value is ignored here, because the note is cleared locally.
			controller.voiceNoteChanged(resultIndex, null);
			currentPlaybackFile = null;
			controller.redraw();
			
		} else if (data == 3) {
			record();
		}

	}

	@Override
	public void onDataCancelled() {
		// Dismissing the dialog also stops any recording in progress.
		shutdownAudio();
	}

	public void shutdownAudio() {

		if (recorder.isRecording())
			recorder.stop();

		controller.redraw();
	}

	public void fillViews(final ResultsAdapter adapter, View row) {

		TextView raceLabel = (TextView) row.findViewById(R.id.race_number);
		TextView enteredTime = (TextView) row.findViewById(R.id.entered_time);
		TextView finishTime = (TextView) row.findViewById(R.id.finished_time);
		TUTextView vn = ((TUTextView) row.findViewById(R.id.voice_note));
		CheckBox recordButton = ((CheckBox) row
				.findViewById(R.id.record_button));

		TUTextView timeLeftView = (TUTextView) row
				.findViewById(R.id.voice_note_time);
		VoicePlayerButton playButton = (VoicePlayerButton) row
				.findViewById(R.id.play_button);
        TUButton deleteButton = (TUButton)
				row.findViewById(R.id.delete_button);

		// The parent build hides the voice-note widgets and attaches no record listener; the
		// delete button still follows its flag.
		if (Dependencies.isParent.make()) {
			vn.setVisibility(View.GONE);
			timeLeftView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			recordButton.setVisibility(View.GONE);
		} else {
			playButton.setAudioFile(currentPlaybackFile);
			recordButton.setChecked(isRecording());
			recordButton.setOnClickListener(this);
			timeLeftView.setVisibility(isRecording() ? View.VISIBLE
					: View.INVISIBLE);
		}

		raceLabel.setText(raceLabelText);
		enteredTime.setText(enteredTimeLabel);
		finishTime.setText(finishTimeLabel);

		// ResultsAdapter redraws once a second while recording, which keeps this countdown
		// current.
		if (isRecording())
			timeLeftView.setText(recordTimeRemaining());

		// The delete button carries the result index, which ResultsAdapter.deleteResult reads back
		// to choose the result to delete.
		deleteButton.setValue(Integer.toString(resultIndex));
		deleteButton.setVisibility(deleteButtonHidden ? View.GONE : View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                adapter.deleteResult(v);
			}
		});
	}

}

/*
 * Edits one News item. populateView copies the item's title, body, date, email flag and voice note
 * into the form. record, takePhoto and the recorder and camera callbacks stage new media in
 * pendingMedia as MediaFile rows that are already saved, each with its file on disk. Removed voice
 * notes wait in mediaToDeleteOnSave. Saving through onExtraNavPressed schedules deletion of queued
 * and replaced media, attaches the staged media to the item, saves it and starts a sync. Backing
 * out deletes every staged file and row. Both exits set item to null, which recordingComplete
 * checks so that it ignores late recordings.
 */
package com.elrafen.ondeck.activities.news;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrafen.constants.MediaType;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.media.VoiceRecorder;
import com.elrafen.ondeck.media.VoiceRecorderListener;
import com.elrafen.ondeck.widget.TUButton;
import com.elrafen.ondeck.widget.VoicePlayerButton;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class EditNewsActivity extends NestedActivity implements OnDeckTabActivity.DialogListener<Date>, VoiceRecorderListener, View.OnKeyListener
{	
	private News item;
	private POM pom;
	private EditText titleView;
	private EditText bodyView;
	private TextView dateView;
	private CompoundButton sendEmailButton;
	private VoicePlayerButton playButton;
	private TUButton delete;
	private VoiceRecorder recorder;
	
	/**
	 * Index i shows photo ordinal i+1, so imgView[0] is the primary photo and imgView[4] is
	 * ordinal 5.
	 */
	private ImageView[] imgView = new ImageView[5];
	
	TUButton recordButton;
	
	/**
	 * The photo slot, 1 to 5, that the next onPictureReceived fills. takePhoto sets it, and 0
	 * means no image view matched.
	 */
	int incomingPhotoOrdinal=0;
	
	/**
	 * Answer codes from the tristate voice-note dialog, matched in handleVoiceNoteResponse.
	 */
	static final int CANCEL=1;
	static final int DELETE=2;
	static final int REPLACE=3;
	
	
	// 0 = voicenote
	// 1..5 is each photo, in order displayed.
	MediaFile[] pendingMedia = new MediaFile[6];
	
	/**
	 * Stored media the user removed. It is only scheduled for deletion when a save succeeds.
	 */
	ArrayList<MediaFile> mediaToDeleteOnSave = new ArrayList<MediaFile>();
	
	/**
	 * Draws f into targetView at 55dp square, scaled to pixels. A null file leaves the view
	 * unchanged.
	 */
	private void loadMF(MediaFile f, ImageView targetView)
	{
		if (f != null)
		{
			int dim = MainMenu.DPToPixels(55);
			MediaFileUtil.loadOrSetCenteredImage(pom, f, dim, dim, targetView);
		}
	}
	
	@Override
	public void populateView(View v)
	{
		titleView = (EditText)v.findViewById(R.id.news_edit_create_title);
		bodyView = (EditText)v.findViewById(R.id.news_edit_create_copy);
		dateView = (TextView)v.findViewById(R.id.edit_news_date);
		
		sendEmailButton = (CompoundButton)v.findViewById(R.id.news_edit_email);
		// A null stored flag leaves the checkbox in its layout default.
		if (!item.sendEmailOnSync.isNull()) sendEmailButton.setChecked(item.sendEmailOnSync.get());
		
		recordButton = (TUButton)v.findViewById(R.id.record);
		playButton = (VoicePlayerButton)v.findViewById(R.id.play);
		delete = (TUButton)v.findViewById(R.id.news_edit_delete);
		
		imgView[0] = (ImageView) findViewById(R.id.news_edit_primary_photo);
		imgView[1] = (ImageView) findViewById(R.id.edit_news_extra_img_1);
		imgView[2] = (ImageView) findViewById(R.id.edit_news_extra_img_2);
		imgView[3] = (ImageView) findViewById(R.id.edit_news_extra_img_3);
		imgView[4] = (ImageView) findViewById(R.id.edit_news_extra_img_4);
		
		// Items with a negative dbid get no delete button here. delete() removes such items
		// directly without a sync.
		if (item.dbid.get()<0) delete.setVisibility(View.GONE);
		
		if (item.title.isNull()) titleView.setText("");
		else titleView.setText(item.title.get());
		
		if (item.body.isNull()) bodyView.setText("");
		else bodyView.setText(item.body.get());

		// correctly set date
		
		dateView.setText(item.newsDate.asLocalizedDate("Today"));
				
		// The recorder reports back to this object through recordingComplete and recordingFailed.
		recorder = new VoiceRecorder(45, this);
		// Only the stored voice note is set for playback here. A new recording is set on the
		// player in recordingComplete.
		MediaFile voiceNote = item.voiceNote.get(pom);
		if (voiceNote != null)
		{
			File currentAudio = pom.getFile(voiceNote, null, voiceNote.extension.get());
			playButton.setAudioFile(currentAudio);
		}
		else
		{
			playButton.setAudioFile(null);
		}
	}
	
	public void editDate(View v)
	{
		askForDate(this);
	}
	
	public EditNewsActivity(POM pom, News newsItem, OnDeckTabActivity activity, ViewGroup root)
	{
		super(activity, R.layout.news_edit,root);
		this.pom = pom;
		item = newsItem;
	}

	@Override
	public boolean canActivityExit() 
	{		
		// Exit is allowed once save or cancel has cleared item, or when nothing was edited.
		return (item == null || !item.isDirty());
	}

	@Override
	public void onBackPressed(boolean hwButton) 
	{
		// Not complaining, no need to erase the changes.
		if (hwButton && item.isDirty())
		{			
			// A hardware back on an edited item returns before any cleanup, so the edits and
			// staged media survive.
			return;
		}
		
		// Delete *all* pendingMedia files.  If the user cancelled,
		// we should not leave ANYTHING around on the device.

		if (recorder.isRecording())
		{
			recorder.stop();
			recordButton.setBackgroundResource(R.drawable.recording_off_up);
		}

		// Staged media were saved as rows and written as files when created, so each one loses
		// both its file and its row. Empty slots are skipped.
		for (MediaFile f : pendingMedia)
		{
			if (f != null)
			{
				File file = pom.getFile(f, null, f.extension.get());
				file.delete();
				this.pom.delete(f);
			}
		}
		
		// With item null, canActivityExit returns true and any later recordingComplete returns
		// early.
		item = null;
	}
	

	@Override
	public void onExtraNavPressed() 
	{
		// Trying to save...
		if (bodyView.getText().toString().trim().length() > 0 && 
		    titleView.getText().toString().trim().length() > 0)
		{
			// Saving is only reached when both title and body hold non-whitespace text. Otherwise
			// a message is shown and nothing changes.
			if (recorder.isRecording())
			{
				recorder.stop();
				recordButton.setBackgroundResource(R.drawable.recording_off_up);
			}
			
			// Delete any media files marked as "on save".  Do it first, before any possible swapouts
			// occur below.
			for (MediaFile f : mediaToDeleteOnSave)
			{
				f.scheduleDelete(pom);
			}
			
			// Swap out anything in the pendingMedia queue.
			for (int i=0; i<6; i++)
			{
				// Only staged slots replace anything. For example, staging only slot 3 replaces
				// photo 3 and keeps the item's photos 1, 2, 4 and 5.
				if (pendingMedia[i] != null)
				{
					if (i == 0)
					{
						// need to handle voice note specially.
						MediaFile old = item.voiceNote.get(pom);
						if (old != null)
						{
							old.scheduleDelete(pom);							
						}						
						item.voiceNote.set(pendingMedia[i]);
					}
					else 
					{
						// everything else goes right at NewsPhoto.
						MediaFile old = item.getPhoto(pom, i);
						if (old != null)
						{
							old.scheduleDelete(pom);
						}
						// The slot index is used directly as the photo ordinal, matching the
						// ordinal that onPictureReceived gave the MediaFile.
						item.setPhoto(pom, pendingMedia[i], i);
					}
				}
			}
						
			item.body.set(bodyView.getText().toString());
			item.title.set(titleView.getText().toString());
			// An item never given a date is stamped with the save time.
			if (item.newsDate.isNull()) item.newsDate.set(new Date());
			item.createdBy.set(1);
			item.sendEmailOnSync.set(sendEmailButton.isChecked());
			
			pom.save(item);
			
			// Kick off an immediate sync.
			SyncTask.triggerSync(pom, getActivity(), false);			
			// Item is cleared before finish so that canActivityExit allows the exit even though
			// the item was dirty.
			item = null;
									
			finish();
		}
		else showMessage(getResources().getString(R.string.cannot_save_without_content));
	}	

	public void record(View v)
	{
		if (this.recorder.isRecording())
		{
			recorder.stop();
			recordButton.setBackgroundResource(R.drawable.recording_off_up);
		}
		else
		{
			// Any existing voice note, stored or staged, leads to the cancel/delete/replace
			// question. Otherwise recording starts at once.
			MediaFile mf = item.voiceNote.get(pom);
			
			// First, check to see if there is an existing voice note!!
			if (mf == null && pendingMedia[0] == null)
			{
				startRecording();
				return;
			}
						
			askTristate(getString(R.string.ask_existing_voicenote_disposition),
			    getString(R.string.cancel),
			    getString(R.string.delete),
			    getString(R.string.replace), new OnDeckTabActivity.DialogListener<Integer>()
                {

                    public void onDataSelected(Integer answer)
                    {
                    	// The Integer answer is unboxed and matched against CANCEL, DELETE and
                    	// REPLACE.
                    	handleVoiceNoteResponse(answer);
                    }

					public void onDataCancelled()
					{
						// no action.
					}
                });			

			
		}
	}
	
	void handleVoiceNoteResponse(int answer)
	{
		switch (answer)
		{
		case CANCEL:
			break;
		// DELETE clears slot 0 so that save will not attach a staged recording. It queues the
		// stored note for deletion on save and unlinks it from the item.
		case DELETE:
			// Mark for O&D.
			pendingMedia[0] = null;
			MediaFile mf = item.voiceNote.get(pom);
			if (mf != null)
			{
				mediaToDeleteOnSave.add(mf);
			}
			// Set this newsItem to not reference anything. (Mark field as dirty)
			item.voiceNote.set(null);
			// Erase demo button
			this.playButton.setAudioFile(null);
			break;
		// REPLACE only starts recording. The old note is scheduled for deletion at save, once
		// recordingComplete has staged the new one in slot 0.
		case REPLACE:
			// Great. Let's fire and record!
			startRecording();
			break;
		}
	}
	
	/**
	 * The button shows the recording state only if record() returns without throwing. On failure
	 * the button is reset, the error is logged and shown.
	 */
	void startRecording()
	{
		try
		{
			this.recorder.record();
			recordButton.setBackgroundResource(R.drawable.recording_on_up);
		} catch (Exception e)
		{						
			e("Unable to start recording", e);
			recordButton.setBackgroundResource(R.drawable.recording_off_up);
			this.showError("Could not initialize recording!");
		}	
	}

	@Override
	public int getNavButtonTitleResource()
	{
		return R.string.save;
	}
	
	@Override
	public int getBackButtonTitleResource() 
	{
		return R.string.cancel;
	}
	
	/**
	 * Thumbnails are refreshed each time this screen returns to the top, for example after the
	 * camera delivers a picture.
	 */
	public void onActivityCameToTop()
	{
		updatePhotos();
		MainMenu.showExtraNav(true);
	}
	
	public void toggleSendEmail(View v)
	{
		// Flips the stored flag. On save the value is overwritten with the checkbox state.
		item.sendEmailOnSync.set(!(item.sendEmailOnSync.get()));
	}
	
	public void onDataSelected(Date date) 
	{
		// The chosen date is written to the item at once, not held until save.
		item.newsDate.set(date);
		dateView.setText(this.item.newsDate.asLocalizedDate("Today"));
	}

	@Override
	public void onDataCancelled() 
	{
		// nothing.
	}
		
	public void cancelled()
	{
		
	}

	public void selectPhoto(View v)
	{
		Log.d("OnDeck","selectPhoto not implemented yet.");
	}

	@Override
	public void recordingComplete(boolean ranOutOfTimeOrSpace) {
		// The button is reset even when the recording is then discarded.
		recordButton.setBackgroundResource(R.drawable.recording_off_up);
		// An editor that has already exited (item null) ignores a late recording.
		if (item == null) return;
		if (recorder.hasValidAudio())
		{
			d(String.format("Finished recording. Recorded %d bytes of audio data.", recorder.getDataLength()));

			if (recorder.hasValidAudio())
			{
				// The recording becomes a new MediaFile row, ordinal 0, owned by this item. The
				// row is saved first, then the audio is written to the path pom.getFile gives for
				// it.
				MediaFile voiceNote = new MediaFile(pom, true);
				voiceNote.ordinal.set(0);
				voiceNote.extension.set(VoiceRecorder.FILE_EXTENSION);
				voiceNote.ownerType.set(MediaType.NEWSVOICENOTE.name());
				voiceNote.ownerDbid.set(item.getDBID());
				pom.save(voiceNote);
				// Staged in slot 0, the note is swapped in by a save and deleted by a cancel.
				pendingMedia[0] = voiceNote;
				
				File dest = pom.getFile(voiceNote,null,voiceNote.extension.get());
				recorder.saveTo(dest, true);
				playButton.setAudioFile(dest);
			}
		}
	}


	@Override
	public void recordingFailed() 
	{
		showError("Recording failed!");		
	}


	@Override
	public void onPictureReceived(File result) 
	{
		// Each picture becomes a saved MediaFile owned by the item, with the slot chosen in
		// takePhoto as its ordinal. The camera file is copied into it and it is staged in that
		// slot.
		MediaFile mf = new MediaFile(this.pom, true);
		mf.extension.set("jpg");
		mf.ownerType.set(MediaType.NEWSPHOTO.name());
		mf.ownerDbid.set(item.getDBID());
		mf.ordinal.set(incomingPhotoOrdinal);
		pom.save(mf);

		mf.saveAssociatedFile(result, true, null, mf.extension.get(), pom);
		pendingMedia[incomingPhotoOrdinal] = mf;
		updatePhotos();
	}	
	
	private void updatePhotos()
	{
		// View i shows the staged photo for ordinal i+1 if there is one, else the item's stored
		// photo. With only slot 2 staged, imgView[1] shows it and the others show stored photos.
		for (int i=0; i<5; i++)
		{
			if (pendingMedia[i+1]!= null)
			{
				loadMF(pendingMedia[i+1], imgView[i]);
			}
			else
			{
				loadMF(item.getPhoto(pom,i+1), imgView[i]);
			}
		}
	}


	public void takePhoto(View v)
	{				
		// The tapped view picks the slot, so tapping imgView[2] gives ordinal 3. A view not in
		// imgView leaves 0, and no picture is requested.
		incomingPhotoOrdinal = 0;
		
		for (int i=0; i<5; i++)
			if (imgView[i].getId() == v.getId())
				incomingPhotoOrdinal = i+1;
		
		if (incomingPhotoOrdinal > 0) getPictureForUpload();		
	}

	public void delete(View v) 
	{
		askYesNo(this.getResources().getString(R.string.ask_delete_newsitem), new OnDeckTabActivity.DialogListener<Boolean>()
				{

					@Override
					public void onDataSelected(Boolean answer)
					{
						if (answer)
						{
							// Negative-dbid items are deleted from the database at once. Others
							// are scheduled for deletion and a sync is started.
							if (item.dbid.get() < 0)
							{
								pom.delete(item);
							}
							else
							{
								item.scheduleDelete(pom);
								SyncTask.triggerSync(pom, getActivity(), false);
							}
							
							finish();
						}
					}

					@Override
					public void onDataCancelled()
					{
						// No action
						
					}
				});
		
		
	}

	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// A key-down of Enter or back hides the keyboard and consumes the event. Key-up and other
		// keys pass through.
		boolean handled = false;
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK)))
		{
			this.hideKeyboard();
			handled = true;
		}
		return handled;
	}

}

/*
 * Records microphone audio into one fixed temporary file in the media storage directory, as 3GPP
 * with AMR-NB, with a maximum duration. A take ends through stop(), the recorder's max-duration
 * info event or its error event, and each of these goes through complete(). complete() releases
 * the recorder and notifies the listener. Afterwards the temp file can be checked with
 * hasValidAudio and moved away with saveTo.
 */
package com.elrafen.ondeck.media;

import android.media.MediaRecorder;
import android.util.Log;

import com.elrafen.ondeck.util.IOUtil;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;

import java.io.File;
import java.util.logging.Level;

public class VoiceRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
	public final static String FILE_EXTENSION = ".3gp";
	public final static int CONTAINER_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
	public final static int AUDIO_CODEC = MediaRecorder.AudioEncoder.AMR_NB;
	/**
	 * Non-null only from a record() start until complete() or reset(); isRecording relies on this.
	 */
	MediaRecorder recorder = null;

	// The file we are recording to, before it is saved
	private File audioFile;
	private int maxLength;
	VoiceRecorderListener listener = null;

	public VoiceRecorder(int duration, VoiceRecorderListener listener) {
		this.listener =  listener;
		this.maxLength = duration;
		
		// The temp file has a fixed name in the media storage directory, and any file left there
		// earlier is deleted.
		File dir = MainMenu.getMainMenu().getMediaStorageDirectory();
		audioFile = new File(dir, "audio."+FILE_EXTENSION);
		if (audioFile.exists()) audioFile.delete();				
	}

	@Override
	public void finalize() {
		if (recorder != null) {			
				Log.w("OnDeck", "You forgot to release the audio recorder!");
				recorder.release();
		}
	}
	
	/**
	 * A user without voice-note permission gets a message and nothing is recorded. Otherwise
	 * reset() deletes the previous take before a new recorder is set up, and a setup failure goes
	 * through complete(true).
	 */
	public void record() {
		if(!MainMenu.getActiveUser().canCreateVoiceNotes()){
			MainMenu.getTopActivity().showMessage(MainMenu.getTopActivity().getString(R.string.permission_workout_note));
			return;
		}
		
		reset();
		try {		
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(CONTAINER_FORMAT);
			recorder.setAudioEncoder(AUDIO_CODEC);		
			recorder.setOutputFile(audioFile.getAbsolutePath());
			// maxLength is in seconds and setMaxDuration takes milliseconds, so 30 becomes 30000.
			recorder.setMaxDuration(maxLength*1000);
			recorder.setOnErrorListener(this);
			recorder.setOnInfoListener(this);		
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			MainMenu.log.log(Level.SEVERE, "Unable to start recording", e);
			complete(true);
		}
	}

	/**
	 * If stop() throws, the take is reported as failed instead of complete.
	 */
	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				Log.e("OnDeck", "Error stopping recording", e);
				complete(true);
				return;
			}
			complete(false);
		}
	}
	
	public boolean saveTo(File file, boolean overwrite) {
		return IOUtil.move(audioFile, file, overwrite);		
	}
	
	public void reset() {
		audioFile.delete();
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
	
	public boolean hasValidAudio() {
		return audioFile.exists() && 
			   audioFile.length() > 0;
	}

	/**
	 * Only the max-duration event ends the take, reported as a normal completion; other info codes
	 * are ignored.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		//Set if we auto stopped because reached maximum duration
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			complete(false);
		}		
	}
	
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		complete(true);
	}
	
	/**
	 * Shared exit for stop, auto-stop and errors: it releases the recorder, clears it and tells
	 * the listener the take failed or completed.
	 */
	public void complete(boolean error) {
		if (recorder != null) {
			recorder.release();
		}
		recorder = null;	
		if (listener != null) 
		{
			if (error) {			
				listener.recordingFailed();
			} else {
				listener.recordingComplete(true);
			}
		}
	}
	
	/**
	 * Returns 0 when the file is absent; the long length is cast to int.
	 */
	public int getDataLength() {
		return (audioFile != null && audioFile.exists()) 
			   ? (int) audioFile.length()
			   : 0;
	}
	
	public File getTempFile() {
		return audioFile;
	}
	
	public boolean isRecording() {
		return recorder != null;
	}
}

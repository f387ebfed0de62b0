package com.elrafen.ondeck.media;

/**
 * Callbacks from VoiceRecorder when recording ends.
 */
public interface VoiceRecorderListener {
	/** Recording  has completed */	
	void recordingComplete(boolean isAutoOff);	
	/** Recording stopped because of a problem */
	void recordingFailed();
}

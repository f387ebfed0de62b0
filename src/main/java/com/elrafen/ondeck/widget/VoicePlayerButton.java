/*
 * A button that plays one audio file through a VoicePlayer it owns and acts as that player's
 * listener. It starts disabled with the play background, and setAudioFile enables it only for a
 * non-null file. Each click calls play. The player's callbacks swap the background image to show
 * paused, started, stopped or failed playback, and each swap calls invalidate so the button
 * redraws.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.elrafen.ondeck.media.VoicePlayer;
import com.elrafen.ondeck.media.VoicePlayerListener;
import com.elrafen.ondeckparent.R;

import java.io.File;

public class VoicePlayerButton extends TUButton implements VoicePlayerListener, View.OnClickListener {

	VoicePlayer player;
	File audioFile;
	{
		audioFile = null;
	}
	public VoicePlayerButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setEnabled(false);
    	// The player starts with no file and reports back to this button, so that playback events
    	// reach the listener methods below.
    	player = new VoicePlayer(null,this);
    	setOnClickListener(this);
		setBackgroundResource(R.drawable.play_on_up); 
	}

	public VoicePlayerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEnabled(false);
    	player = new VoicePlayer(null,this);
    	setOnClickListener(this);
		setBackgroundResource(R.drawable.play_on_up); 
	}
	public VoicePlayerButton(Context context) {
		super(context);
		setEnabled(false);
    	player = new VoicePlayer(null,this);
    	setOnClickListener(this);
		setBackgroundResource(R.drawable.play_on_up); 
		invalidate();
	}

	@Override
	public void playbackPaused() {
		setBackgroundResource(R.drawable.pause_on_up); 
		invalidate();
	}

	@Override
	public void playbackStarted() {
		setBackgroundResource(R.drawable.play_on_up);
		invalidate();
	}

	@Override
	public void playbackStopped() {
		
			setBackgroundResource(R.drawable.play_off_up);  
			invalidate();
	}

	@Override
	public void playbackFailed() {
		setBackgroundResource(R.drawable.play_off_up);
		invalidate();
	}

	public void setAudioFile(File af) {
		player.setFile(af); 
		// A null file disables the button and shows the disabled image. Any other file shows the
		// idle play image, ready for a click.
		setEnabled(af!=null);
		if(af==null)
			setBackgroundResource(R.drawable.play_off_disabled); 
		else
			setBackgroundResource(R.drawable.play_off_up); 
		invalidate();
	}

	@Override
	public void onClick(View v) {
		player.play();
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
	public boolean isPaused() {
		return player != null && player.isPaused();
	}
}

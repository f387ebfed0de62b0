/*
 * Shows the about screen inside a tab and builds a support email through contactUs. contactUs
 * first calls setHardwareInfo, which fills four string fields with build, CPU, memory and screen
 * details. The body is formatted from resource strings and the active user's team and username,
 * and those fields are appended after it. The result goes out as an ACTION_SEND intent started
 * from the main menu.
 */
package com.elrafen.ondeck.activities.about;

import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.android.compatibility.BackwardsCompatibilityTool;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class AboutTUActivity extends NestedActivity {
	String screenSize;
	String cpu;
	String mem;
	String build;
	public AboutTUActivity(OnDeckTabActivity activity, ViewGroup root) {
		super(activity, R.layout.about_tu, root);
	}

	@Override
	public void populateView(View view) {
		
	}
	
	public void contactUs(View view)
	{
		User u = MainMenu.getActiveUser();
		// This must run before the appends below. Until then the four fields are null, and
		// concatenation would add the text "null".
		setHardwareInfo();

		String to = getResources().getString(R.string.email_ondeckparentandroid);
		String body = String.format(getResources().getString(R.string.pref_email_body), 
				getResources().getString(R.string.odap), u.team.get(), u.username.get());

		// Append device details to the support request
		body += build;
		body += cpu;
		body += mem;
		// mem ends with a newline, so the screen line starts on its own line.
		body += screenSize;
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// EXTRA_EMAIL takes an array of addresses, even for a single recipient.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.support_request));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		MainMenu.getMainMenu().startActivity(emailIntent);
	}
	
	private void setHardwareInfo() {
		build = "\nBuild: " + Build.BRAND + " " + Build.DISPLAY + " ("  +  BackwardsCompatibilityTool.getBuildHardware() + ")";
		cpu = "\nCPU: " + Build.CPU_ABI;
		Runtime r = Runtime.getRuntime();
		long freeMem = r.freeMemory(); 
		long maxMem = r.maxMemory(); 
		long totalMem = r.totalMemory(); 
		// Runtime reports these values in bytes, so the body reads, say, "Free: 1048576".
		mem = "\nMemory -\nFree: " + String.valueOf(freeMem) + "\nMax: " + String.valueOf(maxMem) + "\nTotal: " + String.valueOf(totalMem) +"\n";
		
		DisplayMetrics dm = new DisplayMetrics();
		// Fills dm with the default display's width and height in pixels.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		screenSize = "Screen Size (not counting tool bars or system bars):\n" + dm.widthPixels + "x" + dm.heightPixels + "\n";
	}
}

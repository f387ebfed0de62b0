/*
 * Serves display labels for the database layer through the I18N interface by reading Android
 * string resources. The first getInstance(Resources) call creates one shared instance, and every
 * later call with a Resources object replaces the one it holds. getInstance() without an argument
 * returns that instance, or null if none has been created yet. Each getter looks up one fixed
 * string resource from the app's R class on the Resources currently held.
 */
package com.elrafen.db.android;

import android.content.res.Resources;
import android.util.Log;

import com.elrafen.db.I18N;
import com.elrafen.ondeckparent.R;

public class ResourcesWrapper implements I18N {

	/**
	 * Created lazily and never reset in this code.
	 */
	private static ResourcesWrapper instance;
	/**
	 * Overwritten on each getInstance(Resources) call, so every holder of the instance reads from
	 * the Resources passed most recently.
	 */
	Resources resources;
	
	private ResourcesWrapper() {
	}
	
	public static ResourcesWrapper getInstance(Resources res) {
		if(instance == null) {
			// Logged only when the instance is first created, not when resources are replaced
			// later.
			Log.i("ResourcesWrapper", "Resources set");
			instance = new ResourcesWrapper();
		}
		instance.resources = res;
		return instance;
	}
	/**
	 * Never creates the instance, so callers must have called getInstance(Resources) first or they
	 * receive null.
	 */
	public static ResourcesWrapper getInstance() {
		return instance;
	}
	
	@Override
	public String getString(int stringID) {
		return resources.getString(stringID);
	}

	@Override
	public CharSequence getText(int stringID) {
		// Unlike getString, Android's getText keeps any styling spans defined in the resource.
		return resources.getText(stringID);
	}


	@Override
	public String getMaleShort() {
		return resources.getString(R.string.male_short);
	}


	@Override
	public String getFemaleShort() {
		return resources.getString(R.string.female_short);
	}

	@Override
	public String getBothGendersShort() {
		return resources.getString(R.string.both_genders_short);
	}

	@Override
	public String getUnknown() {
		return resources.getString(R.string.unknown);
	}


	@Override
	public String getIMStroke() {
		return resources.getString(R.string.im_stroke);
	}


	@Override
	public String getMedleyStroke() {
		return resources.getString(R.string.medley_stroke);
	}


	@Override
	public String getFlyStroke() {
		return resources.getString(R.string.fly_stroke);
	}


	@Override
	public String getBreastStroke() {
		return resources.getString(R.string.breast_stroke);
	}


	@Override
	public String getBackStroke() {
		return resources.getString(R.string.back_stroke);
	}


	@Override
	public String getFreeStroke() {
		return resources.getString(R.string.free_stroke);
	}


	@Override
	public String getTrial() {
		return resources.getString(R.string.trial);
	}

	@Override
	public String getPrelims() {
		return resources.getString(R.string.prelim);
	}

	@Override
	public String getFinals() {
		return resources.getString(R.string.finals);
	}

	@Override
	public String getSwimoff() {
		return resources.getString(R.string.swimoff);
	}


	@Override
	public String getUnofficial() {
		return resources.getString(R.string.unofficial);
	}


	@Override
	public String getBillingGroup() {
		return resources.getString(R.string.billing_group);
	}


	@Override
	public String getLocation() {
		return resources.getString(R.string.location);
	}


	@Override
	public String getRoster() {
		return resources.getString(R.string.roster);
	}


	@Override
	public String getSubbillingGroup() {
		return resources.getString(R.string.subbilling_group);
	}


	@Override
	public String getIndividualEntries() {
		return resources.getString(R.string.individual_entries);
	}


	@Override
	public String getRelayEntries() {
		return resources.getString(R.string.relay_entries);
	}


	@Override
	public String getAllRosters() {
		return resources.getString(R.string.all_rosters);
	}


	@Override
	public String getNone() {
		return resources.getString(R.string.none);
	}

}

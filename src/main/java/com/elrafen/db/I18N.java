/*
 * Localized text lookup for database and display code: two lookups by resource id, plus fixed
 * labels for genders, strokes, rosters, billing groups, meet sessions and entry kinds.
 */
package com.elrafen.db;

public interface I18N {
	
	public String getString(int resId);
	public CharSequence getText(int resId);

	/**
	 * Short gender labels; the both-genders label covers mixed events.
	 */
	public String getMaleShort();
	public String getFemaleShort();
	public String getBothGendersShort();
	
	public String getFlyStroke();
	public String getBackStroke();
	public String getBreastStroke();
	public String getFreeStroke();
	public String getIMStroke();
	public String getMedleyStroke();
	
	public String getUnknown();
	public String getAllRosters();
	public String getRoster();
	public String getLocation();
	public String getNone();
	public String getTrial();
	public String getSubbillingGroup();
	public String getBillingGroup();
	
	public String getPrelims();
	public String getFinals();
	public String getSwimoff();
	public String getUnofficial();
	public String getRelayEntries();
	public String getIndividualEntries();
}

/*
 * Lists the app's screens as enum constants. Each constant binds a NestedActivity subclass to
 * open, a drawable resource for its menu icon, the TabTarget audience it is shown to, and whether
 * it needs a network connection. Callers read these values through the getters, and getTabTag
 * derives a string tag from the activity class. Declaration order fixes each constant's ordinal()
 * and the order values() returns them in.
 */
package com.elrafen.ondeckparent.tabs;

import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.about.AboutTUActivity;
import com.elrafen.ondeck.activities.account.AccountBillingListActivity;
import com.elrafen.ondeck.activities.account.AccountDetailActivity;
import com.elrafen.ondeck.activities.account.AccountListActivity;
import com.elrafen.ondeck.activities.attendance.ChoosePastWorkoutActivity;
import com.elrafen.ondeck.activities.attendance.PickRosterLocationForWorkoutsActivity;
import com.elrafen.ondeck.activities.attendance.RosterTrackingActivity;
import com.elrafen.ondeck.activities.attendance.SwimmerTrackingActivity;
import com.elrafen.ondeck.activities.jobs.OccasionListActivity;
import com.elrafen.ondeck.activities.meetentry.UpcomingMeetsActivity;
import com.elrafen.ondeck.activities.member.BirthdayTrackerActivity;
import com.elrafen.ondeck.activities.member.SwimmerListActivity;
import com.elrafen.ondeck.activities.news.NewsListActivity;
import com.elrafen.ondeck.activities.preferences.PreferencesActivity;
import com.elrafen.ondeck.activities.results.PastMeetsActivity;
import com.elrafen.ondeck.activities.server.SyncActivity;
import com.elrafen.ondeck.activities.sms.SMSEditorActivity;
import com.elrafen.ondeck.activities.time.LapTimeCalculator;
import com.elrafen.ondeck.activities.time.StopwatchActivity;
import com.elrafen.ondeck.activities.timestandards.TimeStandardsActivity;
import com.elrafen.ondeckparent.R;

public enum TabDescriptor {

	/**
	 * Arguments follow the constructor order: activity class, icon resource, TabTarget, then the
	 * requiresConnection flag.
	 */
	LapTimeCalculator(LapTimeCalculator.class, R.drawable.splits_math, TabTarget.All, false),
	Sync(SyncActivity.class, R.drawable.sync, TabTarget.All, false),
	TimeStandards(TimeStandardsActivity.class, R.drawable.time_standards, TabTarget.All, false),

	Jobs(OccasionListActivity.class, R.drawable.job_manager, TabTarget.All, false), 
	SMS(SMSEditorActivity.class, R.drawable.text_messaging, TabTarget.CoachOnly, false), 
	/**
	 * AccountsBilling is the only constant with requiresConnection true and the only SuperUserOnly
	 * one.
	 */
	AccountsBilling(AccountBillingListActivity.class, R.drawable.billing, TabTarget.SuperUserOnly, true),
	/**
	 * Accounts and MyAccount share one icon but split by audience: CoachOnly gets the account
	 * list, ParentOnly a single account's detail.
	 */
	Accounts(AccountListActivity.class, R.drawable.account_home, TabTarget.CoachOnly, false), 
	MyAccount(AccountDetailActivity.class, R.drawable.account_home, TabTarget.ParentOnly, false),
	SwimmerList(SwimmerListActivity.class, R.drawable.swim_home, TabTarget.CoachOnly, false),
	UpcomingMeets(UpcomingMeetsActivity.class, R.drawable.swim_meets, TabTarget.All, false),
	PastMeets(PastMeetsActivity.class, R.drawable.meet_results, TabTarget.All, false),
	Stopwatch(StopwatchActivity.class, R.drawable.stopwatch, TabTarget.All, false),
	News(NewsListActivity.class, R.drawable.manage_news, TabTarget.All, false),
	BirthdayTracker(BirthdayTrackerActivity.class, R.drawable.birthday_tracker, TabTarget.CoachOnly, false),
	Preferences(PreferencesActivity.class, R.drawable.prefs, TabTarget.All, false), 
	TakeAttendance(PickRosterLocationForWorkoutsActivity.class, R.drawable.take_atten, TabTarget.CoachOnly, false),
	EditAttendance(ChoosePastWorkoutActivity.class, R.drawable.edit_atten, TabTarget.CoachOnly, false),
	RosterTracking(RosterTrackingActivity.class, R.drawable.roster_tracking, TabTarget.CoachOnly, false),
	AboutTU(AboutTUActivity.class, R.drawable.about_elrafen, TabTarget.ParentOnly, false),
	/**
	 * SwimmerTracking and AttendanceTracking open the same activity class, so getTabTag returns
	 * the same tag for both; they differ only in icon and audience.
	 */
	SwimmerTracking(SwimmerTrackingActivity.class, R.drawable.swimmer_tracking, TabTarget.CoachOnly, false),
	AttendanceTracking(SwimmerTrackingActivity.class, R.drawable.attntracker_g, TabTarget.ParentOnly, false),
	;

	/**
	 * Each field is set once in the constructor, and the enum has no setter.
	 */
	private Class<? extends NestedActivity> activityClass;
	private TabTarget target;
	private int menuIcon;
	private final boolean requiresConnection;

	/**
	 * The icon is the second parameter here but is stored in menuIcon, which is declared after
	 * target.
	 */
	TabDescriptor(Class<? extends NestedActivity> activityClass, int iconDrawable, TabTarget target, boolean requiresConnection) {
		this.activityClass = activityClass;
		this.target = target;
		this.menuIcon = iconDrawable;
		this.requiresConnection = requiresConnection;
	}
	
	/**
	 * Returns the class name without its package, e.g. SyncActivity for Sync, so a tag is unique
	 * only when the activity class is.
	 */
	public String getTabTag() {
		return activityClass.getSimpleName();
	}
	
	public Class<? extends NestedActivity> getActivityClass() {
		return activityClass;
	}
	
	public int getIconDrawable() {
		return menuIcon;
	}

	public TabTarget getTarget() {
		return target;
	}
	
	public boolean requiresConnection() {
		return requiresConnection;
	}
};

/*
 * Hosts one tab's stack of nested screens inside a single Android activity, and offers those
 * screens shared dialogs, a background progress runner and shake detection. onCreate picks the
 * screen class for the tab from the "tab" intent extra, builds it reflectively and pushes it.
 * start, finishTop and the back handlers then push and pop screens, and topActivityChanged swaps
 * the content view and updates the main menu's navigation. The ask methods store the question,
 * labels and one listener in fields that the click, date, time and cancel callbacks read and
 * dialogComplete resets, so only one dialog request is tracked at a time.
 */
package com.elrafen.ondeckparent.tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.crittercism.app.Crittercism;
import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.db.android.PreferenceManager;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.server.SyncTask;
import com.elrafen.ondeck.util.AndroidStringUtils;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class OnDeckTabActivity extends Activity implements OnDateSetListener, OnClickListener, OnCancelListener, SensorEventListener, OnTimeSetListener {
	/**
	 * Dialog ids are fixed offsets from NO_DIALOG, so each one is distinct; PROGRESS and
	 * TRISTATE_DIALOG use offsets 7 and 8, after the other five.
	 */
	private static final int NO_DIALOG = -1895825463 + 55;
	private static final int PROGRESS = NO_DIALOG + 7;
	private static final int DATE_DIALOG = NO_DIALOG + 1;
	private static final int TIME_DIALOG = NO_DIALOG + 2;
	private static final int MESSAGE_DIALOG = NO_DIALOG + 3;
	private static final int OK_CANCEL_DIALOG = NO_DIALOG + 4;
	private static final int YES_NO_DIALOG = NO_DIALOG + 5;
	private static final int CUSTOM_DIALOG = NO_DIALOG + 6;
	private static final int TRISTATE_DIALOG = NO_DIALOG + 8;

	/**
	 * onDataSelected gets a Date from the date and time dialogs, a Boolean from the two-button
	 * dialogs and an Integer 1, 2 or 3 from the tri-state dialog; onDataCancelled runs when a
	 * dialog is cancelled.
	 */
	public static interface DialogListener<T> {
		void onDataSelected(T input);

		void onDataCancelled();
	}

	/**
	 * The top of the stack is the screen on display and the bottom is the tab's root screen, which
	 * clearStack and the back handler leave in place.
	 */
	private Stack<NestedActivity> activityStack = new Stack<NestedActivity>();
	/**
	 * onClick uses this to tell the tri-state dialog from the two-button ones, and it is saved
	 * across pause and resume.
	 */
	private Integer activeDialog = NO_DIALOG;
	private Calendar dialogstartingDate = Calendar.getInstance();
	private String dialogQuestion = "What do you think?";
	private String yesButtonLabel = "yes";
	private String noButtonLabel = "no";
	private String extraButtonLabel = "cancel";
	/**
	 * Its type argument depends on which dialog was asked for, so the callbacks cast it unchecked.
	 */
	@SuppressWarnings("rawtypes")
	private DialogListener currentDialogListener = null;
	private static final Logger log = Logger.getLogger(OnDeckTabActivity.class.getSimpleName());
	/**
	 * Cancel handler for the progress dialog; while it is null the progress dialog can't be
	 * cancelled.
	 */
	private OnCancelListener cancelListener = null;
	/**
	 * Set while a showProgressOnNewThread task runs and cleared in its onPostExecute.
	 */
	private boolean loadingAlready = false;
	private static final String TAG = "OnDeckTabActivity";

	private String tabTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTabTag(getIntent().getStringExtra("tab"));

		// Falls back to the Accounts tab when the extra is missing or matches no descriptor's tag.
		TabDescriptor descriptor = TabDescriptor.Accounts;

		try {
			for (TabDescriptor possibleDescriptor : TabDescriptor.values()) {
				if (possibleDescriptor.getTabTag().equals(getTabTag())) {
					descriptor = possibleDescriptor;
					break;
				}
			}

			POM pom = POMFactory.getFactory().getPOM();
			Class<? extends NestedActivity> a = descriptor.getActivityClass();

			// A (POM, this, tab content view) constructor wins; others that start with a POM take
			// more arguments than a tab has to give.
			for (Constructor<?> c : a.getDeclaredConstructors()) {

				Class<?>[] types = c.getParameterTypes();

				// Only the parameter count and the first type are checked; the other two are
				// passed as this activity and the tab host's content view.
				if (types.length == 3 && types[0].equals(POM.class)) {
					NestedActivity act = (NestedActivity) c.newInstance(pom, this, MainMenu.getMainMenu().getTabHost()
							.getTabContentView());

					// signalTop is false, so onActivityCameToTop is not called yet; onTabAppeared
					// triggers it when the tab is shown.
					start(act, false);
					return;
				}
			}

			// none of them take a POM
			{
				// getConstructor finds only a public constructor with exactly these parameter
				// types; if there is none, the exception is logged below and the tab has no
				// content.
				Constructor<? extends NestedActivity> c = a.getConstructor(OnDeckTabActivity.class, ViewGroup.class);
				NestedActivity act = c.newInstance(this, MainMenu.getMainMenu().getTabHost().getTabContentView());
				start(act, false);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Tab Activity Failed to start", ex);

		}
	}

	public void onTabAppeared() {
		topActivityChanged();
	}

	public void clearStack() {
		// Pops toward the root screen but stops at the first screen that refuses to exit, so it
		// and everything beneath it stay; no top-changed signal is sent.
		while (activityStack.size() > 1 && getTopActivity().canActivityExit()) {
			removeTopActivity();
		}
	}

	public void onTabDisappeared() {
		clearStack();
	}

	/**
	 * True only if every screen on the stack agrees, checked from bottom to top and stopping at
	 * the first refusal; an empty stack gives true.
	 */
	public boolean canUserNavigateToNewTab() {
		boolean rv = true;

		for (NestedActivity a : activityStack) {
			rv = a.canUserNavigateToNewTab();

			if (!rv) {
				break;
			}
		}

		return rv;
	}

	/**
	 * Same rule as canUserNavigateToNewTab, applied to canActivityExit.
	 */
	public boolean canActivityStackExit() {
		boolean rv = true;

		for (NestedActivity a : activityStack) {
			rv = a.canActivityExit();

			if (!rv) {
				break;
			}
		}

		return rv;
	}

	/**
	 * Pushes the screen and shows its view at once; signalTop also runs topActivityChanged, which
	 * updates navigation and calls onActivityCameToTop.
	 */
	public void start(NestedActivity a, boolean signalTop) {
		activityStack.push(a);
		updateDisplay();

		if (signalTop) {
			topActivityChanged();
		}
	}

	/**
	 * Only start calls this, right after a push, so peek finds a screen and does not throw
	 * EmptyStackException.
	 */
	private void updateDisplay() {
		NestedActivity act = activityStack.peek();
		View v = act.getView();
		setContentView(v);
		v.requestLayout();
	}

	public NestedActivity getTopActivity() {
		return activityStack.isEmpty() ? null : activityStack.peek();
	}

	/**
	 * Reads the screen under the top by popping, peeking and pushing back, which leaves the stack
	 * unchanged; a stack [A, B, C] gives B, and a single screen gives null.
	 */
	public NestedActivity getParentActivity() {
		NestedActivity rv = null;

		if (activityStack.size() > 1) {
			NestedActivity temp = activityStack.pop();
			rv = activityStack.peek();
			activityStack.push(temp);
		}

		return rv;
	}

	public void finishTop() {
		removeTopActivity();
		topActivityChanged();
	}

	/**
	 * A screen that refuses to exit stays on the stack; finishTop then only refreshes that same
	 * top screen.
	 */
	private void removeTopActivity() {
		if (!activityStack.isEmpty()) {
			NestedActivity a = activityStack.peek();

			if (a.canActivityExit()) {
				activityStack.pop();
				a.onActivityNoLongerTop();
			}
		}
	}

	private void topActivityChanged() {
		NestedActivity tempact = getTopActivity();

		// The back button shows only when there is a screen to go back to. The extra nav button is
		// hidden before onActivityCameToTop runs, so each new top screen starts with it hidden.
		MainMenu.getMainMenu().setBackButtonVisible(activityStack.size() > 1);
		MainMenu.getMainMenu().setExtraNavVisible(false);

		if (tempact != null) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			setContentView(tempact.getView());

			tempact.onActivityCameToTop();

			// Counts each arrival at the top, keyed by the screen's simple class name.
			bumpUsageStatistic(tempact.getClass().getSimpleName());

			Log.d(TAG, "topActivityChanged: " + tempact.getClass().getCanonicalName());
			Crittercism.leaveBreadcrumb(tempact.getClass().getCanonicalName());

		} else {
			Log.e(TAG, "UNABLE TO GET VIEW FROM ACTIVITY");
		}
	}

	/**
	 * Adds an "Android" prefix unless the name already has one: "Foo" becomes "AndroidFoo" and is
	 * tracked as page "/AndroidFoo", while "AndroidFoo" is left as it is.
	 */
	public final void bumpUsageStatistic(String subSysName) {
		if (!subSysName.startsWith("Android")) {
			subSysName = "Android" + subSysName;
		}

		PreferenceManager.bumpStatisticForSubsystem(getApplicationContext(), subSysName);

		// cause this list to update, in case user is signing on
		MainMenu.updateConnectivityStatistics(getApplicationContext());
		MainMenu.trackPageView("/" + subSysName);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The hardware menu key opens or closes the main menu's drawer; repeats of a held key are
		// ignored.
		if ((keyCode == KeyEvent.KEYCODE_MENU) &&( event. getRepeatCount() == 0) ) {
			MainMenu.getMainMenu().toggleDrawer();

			return true;
		}

		// Platforms below API level 5 have no onBackPressed callback, so the back key is routed
		// here; if doOnBackPressed returns false, the key still reaches the default handler.
		int version = Integer.parseInt(Build.VERSION.SDK);
		if (version < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && doOnBackPressed(true)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		doOnBackPressed(true);
	}

	/**
	 * The top screen's onBackPressed runs first. Above the root, a NestedActivityWithResults is
	 * cancelled, any other screen is finished, and the method returns true. A screen that refuses
	 * to exit keeps its place with no prompt. At the root the user is asked whether to quit, with
	 * a different message while a sync is running.
	 */
	public boolean doOnBackPressed(boolean userInterface) {
		boolean rv = true;
		NestedActivity action = getTopActivity();

		action.onBackPressed(userInterface);

		if (activityStack.size() > 1 && action.canActivityExit()) {
			if (activityStack.size() > 1) {
				if (action instanceof NestedActivityWithResults) {
					((NestedActivityWithResults) action).cancel();
				} else {
					finishTop();
				}
			}
		} else {
			if (activityStack.size() <= 1) {

				String message = getString(R.string.exit);
				if (SyncTask.isSyncInProgress()) {
					message = getString(R.string.exit_with_sync_active);
				}

				askYesNo(message, new DialogListener<Boolean>() {
					public void onDataCancelled() {

					}

					public void onDataSelected(Boolean input) {
						if (input) {
							MainMenu.quit();
						}
					}
				});
			}
			rv = false;
		}

		return rv;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "DESTROY");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "OnPause");
		super.onPause();

		// Mode 0 keeps these preferences private to this activity; onResume reads the id back,
		// defaulting to NO_DIALOG.
		SharedPreferences p = getPreferences(0);
		p.edit().putInt("activeDialog", activeDialog).commit();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "OnResume");
		super.onResume();

		SharedPreferences p = getPreferences(0);
		activeDialog = p.getInt("activeDialog", NO_DIALOG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		Log.d(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(inState);
	}
	@Override
	protected void onStop() {
		super.onStop();
		MainMenu.trackEvent("app_state", "app_stop", "OnDeckTabActivity:onStop", 0L);
	}

	public void onExtraNavPressed() {
		if (getTopActivity() != null) {
			getTopActivity().onExtraNavPressed();
		}
	}

	public void showHelp(View v) {
		// AlertDialog's constructor is protected, so an empty anonymous subclass is used to create
		// one.
		AlertDialog d = new AlertDialog(this) {
		};

		d.setTitle(R.string.help);
		// The help text is the top screen's HTML resource, formatted for display.
		d.setMessage(AndroidStringUtils.formattedHtml(getResources(), getTopActivity().getHelpHTMLResource()));
		d.show();
	}

	/**
	 * Runs once per id until removeDialog drops the cached dialog, so the text for each request is
	 * set again in onPrepareDialog. Every dialog built here reports cancels to onCancel, and an
	 * unknown id yields null and resets activeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rv = null;

		Calendar c = Calendar.getInstance();
		activeDialog = id;

		// Alert and progress dialogs use the main menu activity as their context, while the date
		// and time pickers use this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.getMainMenu());

		builder.setMessage(dialogQuestion == null ? "" : dialogQuestion);

		switch (id) {
		// The picker starts at today; onPrepareDialog then moves it to dialogstartingDate.
		case DATE_DIALOG: {
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);

			rv = new DatePickerDialog(this, this, mYear, mMonth, mDay);

			break;
		}
		case TIME_DIALOG: {
			rv = new TimePickerDialog(this, this, c.get(Calendar.HOUR), c.get(Calendar.MINUTE), false);

			break;
		}
		case MESSAGE_DIALOG: {
			// Not cancelable, so the OK button, handled in onClick, is the only way to close it.
			builder.setCancelable(false).setPositiveButton(getString(R.string.ok), this);

			rv = builder.create();
			break;
		}

		case OK_CANCEL_DIALOG: {
			builder.setCancelable(true).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this);

			rv = builder.create();

			break;
		}

		case YES_NO_DIALOG: {
			builder.setCancelable(true).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this);

			rv = builder.create();

			break;
		}

		case CUSTOM_DIALOG: {
			// The labels are fixed when the dialog is built; a cached instance gets newer labels
			// in onPrepareDialog.
			builder.setCancelable(true).setPositiveButton(yesButtonLabel, this).setNegativeButton(noButtonLabel, this);

			rv = builder.create();

			break;
		}
		case PROGRESS: {
			ProgressDialog d = new ProgressDialog(MainMenu.getMainMenu());

			d.setMessage(dialogQuestion);
			d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			d.setCancelable(false);
			rv = d;
			break;
		}
		case TRISTATE_DIALOG: {
			builder.setCancelable(true).setNeutralButton(extraButtonLabel, this).setPositiveButton(yesButtonLabel, this)
					.setNegativeButton(noButtonLabel, this);

			rv = builder.create();

			break;
		}
		default: {
			activeDialog = NO_DIALOG;
			break;
		}
		}

		// For PROGRESS, onPrepareDialog replaces this listener with cancelListener, so a cancelled
		// progress dialog does not reach onCancel.
		if (rv != null) {
			rv.setOnCancelListener(this);
		}

		return rv;
	}

	/**
	 * Runs before every showing, including reuse of a cached dialog, and copies the current shared
	 * fields into the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		activeDialog = id;

		switch (id) {
		case DATE_DIALOG: {
			final DatePickerDialog d = (DatePickerDialog) dialog;

			int year = dialogstartingDate.get(Calendar.YEAR);
			int monthOfYear = dialogstartingDate.get(Calendar.MONTH);
			int dayOfMonth = dialogstartingDate.get(Calendar.DAY_OF_MONTH);

			d.updateDate(year, monthOfYear, dayOfMonth);
			break;
		}

		case TIME_DIALOG: {
			final TimePickerDialog tp = (TimePickerDialog) dialog;
			// Uses the 24-hour fields of dialogstartingDate, so 14:30 gives h 14 and m 30.
			int h = dialogstartingDate.get(Calendar.HOUR_OF_DAY);
			int m = dialogstartingDate.get(Calendar.MINUTE);

			tp.updateTime(h, m);
			break;
		}
		case MESSAGE_DIALOG:
		case OK_CANCEL_DIALOG:
		case YES_NO_DIALOG: {
			final AlertDialog ad = (AlertDialog) dialog;

			ad.setMessage(dialogQuestion);
			break;
		}
		case CUSTOM_DIALOG: {
			final AlertDialog ad = (AlertDialog) dialog;

			ad.setMessage(dialogQuestion);

			Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setText(yesButtonLabel);

			b = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
			b.setText(noButtonLabel);
			break;
		}

		case PROGRESS: {
			final ProgressDialog progress = (ProgressDialog) dialog;

			progress.setOnCancelListener(cancelListener);
			// The spinner can be cancelled only when showProgressOnNewThread was given a cancel
			// listener.
			progress.setCancelable(cancelListener != null);
			progress.setMessage(dialogQuestion);
			break;
		}

		case TRISTATE_DIALOG: {
			final AlertDialog ad = (AlertDialog) dialog;

			ad.setMessage(dialogQuestion);

			Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setText(yesButtonLabel);

			b = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
			b.setText(noButtonLabel);

			b = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
			b.setText(extraButtonLabel);

			break;
		}
		default: {
			activeDialog = NO_DIALOG;
			break;
		}
		}

	}

	/**
	 * Each ask and show method overwrites the shared question, labels and listener before showing
	 * its dialog, so a request made while another dialog is open replaces the earlier listener.
	 */
	public void showPopupMessage(String sMsg) {
		dialogQuestion = sMsg;
		currentDialogListener = null;
		showDialog(MESSAGE_DIALOG);
	}

	public void showPopupMessage(String sMsg, DialogListener<Boolean> listener) {
		dialogQuestion = sMsg;
		currentDialogListener = listener;
		showDialog(MESSAGE_DIALOG);
	}

	/**
	 * Only the day, month and year of dialogstartingDate change; its time of day is kept.
	 */
	public void askForDate(int day, int month, int year, DialogListener<Date> listener) {

		// months are 0-11

		dialogstartingDate.set(Calendar.DAY_OF_MONTH, day);
		dialogstartingDate.set(Calendar.MONTH, month);
		dialogstartingDate.set(Calendar.YEAR, year);

		currentDialogListener = listener;
		showDialog(DATE_DIALOG);
	}

	/**
	 * The caller's Calendar becomes dialogstartingDate itself, and onTimeSet sets hour and minute
	 * on that same object.
	 */
	public void askForTime(Calendar c, DialogListener<Date> listener) {
		dialogstartingDate = c;

		currentDialogListener = listener;
		showDialog(TIME_DIALOG);
	}

	public void askYesNo(String msg, DialogListener<Boolean> listener) {
		dialogQuestion = msg;
		currentDialogListener = listener;
		showDialog(YES_NO_DIALOG);
	}

	public void askOKCancel(String msg, DialogListener<Boolean> listener) {
		dialogQuestion = msg;
		currentDialogListener = listener;
		showDialog(OK_CANCEL_DIALOG);
	}

	public void askCustomQuestion(String msg, String yesButton, String noButton, DialogListener<Boolean> listener) {
		dialogQuestion = msg;
		yesButtonLabel = yesButton;
		noButtonLabel = noButton;

		currentDialogListener = listener;
		showDialog(CUSTOM_DIALOG);
	}

	/**
	 * normal labels the negative button, extra the neutral one and positive the positive one;
	 * onClick reports them as 1, 2 and 3.
	 */
	public void askTriStateQuestion(String msg, String normal, String extra, String positive,
			DialogListener<Integer> listener) {
		dialogQuestion = msg;
		noButtonLabel = normal;
		extraButtonLabel = extra;
		yesButtonLabel = positive;

		currentDialogListener = listener;
		showDialog(TRISTATE_DIALOG);
	}

	/**
	 * Removing the dialog drops the cached instance, so the next showDialog with this id rebuilds
	 * it; the shared fields are then reset for the next request.
	 */
	private void dialogComplete() {
		removeDialog(activeDialog);

		activeDialog = NO_DIALOG;
		dialogstartingDate = Calendar.getInstance();
		dialogQuestion = "Thoughts?";
		currentDialogListener = null;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		if (currentDialogListener != null) {
			@SuppressWarnings("unchecked")
			DialogListener<Date> listener = (DialogListener<Date>) currentDialogListener;

			// Starts from the current moment, so the returned Date carries the chosen date with
			// the current time of day.
			Calendar c = Calendar.getInstance();

			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			listener.onDataSelected(c.getTime());
		}

		dialogComplete();
	}

	public void onTimeSet(TimePicker picker, int hourOfDay, int minuteOfHour) {
		if (currentDialogListener != null) {
			@SuppressWarnings("unchecked")
			DialogListener<Date> listener = (DialogListener<Date>) currentDialogListener;

			// Hour and minute are set on dialogstartingDate; its date fields come from the
			// Calendar given to askForTime.
			Calendar c = dialogstartingDate;

			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minuteOfHour);

			listener.onDataSelected(c.getTime());
		}

		dialogComplete();
	}

	/**
	 * Runs for back-key or outside-tap cancels of dialogs that keep this listener; the listener
	 * hears onDataCancelled and the shared state is reset.
	 */
	public void onCancel(DialogInterface dialog) {
		if (currentDialogListener != null) {
			currentDialogListener.onDataCancelled();
		}

		dialogComplete();
	}

	@SuppressWarnings("unchecked")
	public void onClick(DialogInterface dialog, int which) {
		if (currentDialogListener != null) {
			// Maps buttons for the tri-state dialog: negative gives 1, neutral gives 2, and
			// positive, through the default branch, gives 3.
			if (activeDialog == TRISTATE_DIALOG) {
				DialogListener<Integer> dl = (DialogListener<Integer>) currentDialogListener;
				int selection = 1;

				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					selection = 2;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					selection = 1;
					break;
				default:
					selection = 3;
					break;
				}

				dl.onDataSelected(selection);
			} else {
				// For the other dialogs only the positive button means true; the negative button
				// means false.
				DialogListener<Boolean> dl = (DialogListener<Boolean>) currentDialogListener;

				if (which == DialogInterface.BUTTON_POSITIVE) {
					dl.onDataSelected(Boolean.TRUE);
				} else {
					dl.onDataSelected(Boolean.FALSE);
				}
			}
			dialogComplete();
		}
	}

	/**
	 * synchronized guards loadingAlready. A second call while a task runs logs an error and
	 * returns a new AsyncTask that is never started, so its task never runs. Otherwise the
	 * progress dialog shows, task.run executes on a background thread, and onPostExecute on the UI
	 * thread dismisses the dialog, clears the flag and calls taskComplete.
	 */
	public synchronized AsyncTask<Object, Object, Object> showProgressOnNewThread(final String message,
			final Task task, OnCancelListener listener) {
		AsyncTask<Object, Object, Object> rv = null;

		if (loadingAlready) {
			log.severe("Attempt to call showProgress twice!");

			rv = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					return null;
				}
			};
		} else {
			loadingAlready = true;
			dialogQuestion = message;
			cancelListener = listener;

			Log.d(TAG, "showProgressOnNewThread: start: " + message);

			showDialog(PROGRESS);

			rv = runTask(new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					Log.d(TAG, "showProgressOnNewThread: running: " + message);
					task.run();
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					try {
						Log.d(TAG, "showProgressOnNewThread: done: " + message);
						// dismissDialog throws if no dialog with this id was shown; catching it
						// lets the flag reset and taskComplete still run.
						dismissDialog(PROGRESS);
					} catch (Exception e) {
						Log.e(TAG, "Dialog claims it wasnt up!");
					}
					loadingAlready = false;
					task.taskComplete();
				}
			});
		}

		return rv;
	}

	@SuppressWarnings("unchecked")
	private AsyncTask<Object, Object, Object> runTask(AsyncTask<Object, Object, Object> task) {
		// executeOnExecutor is looked up reflectively so older platforms still load this class
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// THREAD_POOL_EXECUTOR is static, so the argument passed to get is ignored;
				// running on the pool lets tasks run in parallel instead of one after another on
				// the default serial executor.
				Field tpe = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
				Method method = AsyncTask.class.getDeclaredMethod("executeOnExecutor", Executor.class, Object[].class);

				method.invoke(task, tpe.get(task), (Object[]) null);
				return task;
			} catch (Exception e) {
				Log.e(TAG, "Unable to start task in Pool: ", e);
			}
		}

		// Reached below Honeycomb, or when the reflective call fails.
		return task.execute(new Object[] { null });
	}

	/**
	 * b turns listening on or off, and turning it off unregisters this listener from every sensor.
	 * The sensitivity becomes a threshold in multiples of g; sensitivity 2 gives 4.25 g.
	 */
	public void setShakeSensorEnabled(boolean b, double sensitivity) {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		if (b) {
			// note: this is just an estimate that ignores direction...

			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);

			double amt = shakeSensitivityToAccelerationThreshold(sensitivity);

			// Stored squared because onSensorChanged compares it with the squared magnitude, which
			// avoids a square root.
			accelThresholdSquared = amt * amt * GSquared;

		} else {
			sensorManager.unregisterListener(this);
		}
	}

	// square of standard gravity
	private static double GSquared = 96.1703872680664;

	/**
	 * Static, so it is shared by all instances; the default threshold is 2 g.
	 */
	private static double accelThresholdSquared = 4.0 * GSquared;
	private static long shakeEventGap = 400;
	private static long lastShakeEvent = 0;

	public void onSensorChanged(SensorEvent e) {
		if (Sensor.TYPE_ACCELEROMETER == e.sensor.getType()) {
			double a1 = e.values[0];
			double a2 = e.values[1];
			double a3 = e.values[2];

			// Squared length of the accelerometer vector, which includes gravity, in (m/s²)².
			double a = a1 * a1 + a2 * a2 + a3 * a3;

			// note: this is just an estimate that ignores direction...

			if (a > accelThresholdSquared) {
				long n = System.currentTimeMillis();

				// lastShakeEvent moves on every sample over the threshold, so a sustained shake
				// fires once and another fires only after a gap of more than 400 ms. Samples over
				// the threshold at 0, 300 and 600 ms fire only at 0, since the gaps are 300 ms
				// each.
				if (n - lastShakeEvent > shakeEventGap) {
					getTopActivity().onDeviceShook();
				}

				lastShakeEvent = n;
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public static final double MIN_SHAKE_THRESHOLD = 1.25;
	public static final double MAX_SHAKE_THRESHOLD = 5;
	// aka "normal"
	public static final double DEFAULT_SHAKE_THRESHOLD = 2;

	/**
	 * Maps sensitivity onto a threshold by the line through (1.25, 5) and (5, 1.25), with slope −1
	 * and intercept 6.25, so the result is 6.25 minus the input; 2 gives 4.25, and higher
	 * sensitivity means a lower threshold.
	 */
	public static double shakeSensitivityToAccelerationThreshold(double shakeSensitivity) {
		double min1 = MIN_SHAKE_THRESHOLD;
		double max1 = MAX_SHAKE_THRESHOLD;
		double min2 = MAX_SHAKE_THRESHOLD;
		double max2 = MIN_SHAKE_THRESHOLD;

		double m = (max2 - min2) / (max1 - min1);
		double b = min2 - (m * min1);
		return (m * shakeSensitivity) + b;
	}

	/**
	 * The same line, which is its own inverse, converts back: 4.25 gives 2.
	 */
	public static double accelerationThresholdToShakeSensitivity(double shakeAccel) {
		double min1 = MIN_SHAKE_THRESHOLD;
		double max1 = MAX_SHAKE_THRESHOLD;
		double min2 = MAX_SHAKE_THRESHOLD;
		double max2 = MIN_SHAKE_THRESHOLD;

		double m = (max2 - min2) / (max1 - min1);
		double b = min2 - (m * min1);
		return (m * shakeAccel) + b;
	}

	// given a number on the range [0,1]
	// return a corresponding shake sensitivity between sensitivity range

	public static double unitScaleToShakeSensitivity(double unit) {
		// Computes 1.25 + 3.75 × unit, so 0.5 gives 3.125; inputs outside [0,1] are not clamped.
		double a = MIN_SHAKE_THRESHOLD;
		double b = MAX_SHAKE_THRESHOLD;

		double m = (b - a);
		double rv = m * unit + a;

		return rv;
	}

	// given a shake sensitivity between sensitivity range, return a number on
	// the range [0,1]

	public static double shakeSensitivityToUnit(double threshold) {
		// Inverse of unitScaleToShakeSensitivity, computing (x − 1.25) / 3.75; the default 2 gives
		// 0.2.
		double a = MIN_SHAKE_THRESHOLD;
		double b = MAX_SHAKE_THRESHOLD;

		double m = 1 / (b - a);

		double t = -m * a;

		double rv = m * threshold + t;

		return rv;
	}

	/**
	 * The tag comes from the "tab" intent extra, so it is null when that extra was absent.
	 */
	public String getTabTag() {
		return tabTag;
	}

	private void setTabTag(String tabTag) {
		this.tabTag = tabTag;
	}

}

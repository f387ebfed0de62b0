package com.elrafen.ondeck.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elrafen.constants.PhotoSize;
import com.elrafen.db.I18N;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.ondeck.media.ImageUtil;
import com.elrafen.ondeck.widget.CallbackSupport;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen hosted inside an OnDeckTabActivity; its view is built lazily and buttons are wired to
 * public methods by name.
 */
public abstract class NestedActivity
{
	private OnDeckTabActivity activity;
	private ViewGroup root;
	private View myView;
	private int layoutID;

	/**
	 * Zero means pictures are kept unscaled; set by getPicture before each request.
	 */
	private int maxPictureDimension= 0; 

	/**
	 * Handles a chosen picture: shrinks it in place on a worker thread, then on completion passes
	 * it on only if it still exists and has at least 10 bytes.
	 */
	ActivityResultSink<File> pictureReceiver = new ActivityResultSink<File>() { 
		public void onActivityResultSourced(final File result)
		{ 
			showProgress(getString(R.string.saving_in_progress), new Task() {
				public void run()
				{ 
					// Scaling writes over the source file; on failure the file is deleted so
					// taskComplete reports an error.
					if(maxPictureDimension > 0) 
					{ 
						Bitmap b = ImageUtil.shrink(result, result, maxPictureDimension, maxPictureDimension);
						if(b == null) 
						{
							MainMenu.log.severe("Scaling image failed!");
							result.delete();
						}
					}
				}

				public void taskComplete()
				{ 
					if(result != null && result.exists() && result.length() >= 10L) {
						onPictureReceived(result); 
					} else { 
						Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
					}
				}
			}, null); 
		}

		public void onActivityResultCancelled() 
		{ 
			//Do nothing 
		}
	}; 
	
	/**
	 * Loads the view from the layoutID.
	 */
	private void loadView(ViewGroup root, int layoutID)
	{
		myView = MainMenu.getMainMenu().inflate(layoutID);
	}

	/**
	 * Returns the top View for this Activity.
	 * @return
	 */
	public View getView()
	{
		// First call inflates, populates, then wires callbacks; populateView's getView call
		// returns the new view since myView is already set.
		if(myView == null)
		{
			loadView(root, layoutID);
			populateView(getView());
			connectCallbacks(myView);
		}
		
		return myView;
	}

	//scan and create CallbackSupport click handlers. 
	public void connectCallbacks(View v)
	{
		if(v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup)v;
			int nviews = g.getChildCount();
			for(int i=0;i<nviews;i++)
			{
				connectCallbacks(g.getChildAt(i));
			}
		}
		else if(v instanceof CallbackSupport)
		{
			CallbackSupport c = (CallbackSupport)v;
			String methodName = c.getCallbackMethod();
			// Views without a method name, and "showHelp", are left untouched.
			if(methodName == null || methodName.length() == 0 || methodName.equals("showHelp")) 
				return;
			
			//make sure we start fresh here..
			v.setOnClickListener(null);
			
			Method m;
			try
			{
				//method(View v) syntax
				m = getClass().getMethod(methodName, new Class[] { View.class });
				if(m != null) 
				{
					final Method $m = m;
					v.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							try
							{
								// Exceptions thrown by the handler are logged, not propagated.
								$m.invoke(NestedActivity.this, v);
							}
							catch(Exception e)
							{
								Log.e("Ondeck", "Cannot invoke handler "+$m.getName(), e);
							}
						}
					});
				}
				else Log.e("Ondeck", "Cannot find callback "+methodName);
			}
			catch(Exception e)
			{
				Log.e("Ondeck", "Cannot connect to callback "+methodName, e);
			}
		}
	}

	/**
	 * Populates the view with data, etc. from the Database.
	 * Subclasses implement as appropriate.
	 * @param v
	 */
	public abstract void populateView(View v);

	/**
	 * Builds an Activity with a View.  The view must be in XML layout format.
	 * @param a The OnDeckTabActivity that is managing this Activity.
	 * @param layoutID The resourceID of the layout view file.
	 */
	public NestedActivity(OnDeckTabActivity a, int layoutID,  ViewGroup root)
	{ 
		activity = a;
		this.layoutID = layoutID;
		this.root = root;
	} 

	protected ViewGroup getRootViewGroup()
	{
		return MainMenu.getRootViewGroup();
	}
	
	/**
	 * A null resource string becomes "", so callers never get null here.
	 */
	public String getString(int resourceID) { 
		String rv= getResources().getString(resourceID);
		if(rv == null) { 
			rv= ""; 
		}
		
		return rv; 
	} 
	
	public Drawable getDrawable(int resourceID) {
		return getResources().getDrawable(resourceID); 
	}
	
	protected Resources getResources()
	{ 
		return activity.getResources(); 
	}
	public I18N getI18N()
	{ 
		return ResourcesWrapper.getInstance(); 
	}
	
	/**
	 * Valid only after getView has built the view; myView is null before that.
	 */
	public View findViewById(int id)
	{
		return myView.findViewById(id);
	}
	
	protected <T> T findViewById(Class<T> c, int id) { 
		return c.cast(myView.findViewById(id)); 
	}
	//forward to parent activity
	public void startManagingCursor(Cursor c) { 
		activity.startManagingCursor(c); 
	}

	public void stopManagingCursor(Cursor c) { 
		activity.stopManagingCursor(c);
	}

	//start a nested activity in the MainMenu group
	public void startNestedActivity(NestedActivity a) {
		Log.d("NestedActivty","startNestedActivity: " + a.getClass().getCanonicalName());
		MainMenu.getMainMenu().startGroupedActivity(a);
	}

	//canonical way to mark us as done
	public void finish() { 
		if(MainMenu.getMainMenu() != null) {
			MainMenu.getMainMenu().finishTop();
		}
	}

	//override: called when this activity comes to the top
	public void onActivityCameToTop() {
	}
	//overide
	public void onActivityNoLongerTop() {
	}
	//callback
	public void onDeviceShook() {
	}
	//enable or disable shake callbacks from the tab activity
	public void setShakeSensorEnabled(boolean tf, double sensitivity) {
		getActivity().setShakeSensorEnabled(tf, sensitivity);
	}
	
	/**
	 * Test before allowing the user to use the Back button (usually) 
	 * Override as necessary.
	 * @return
	 */
	public boolean canActivityExit() {
		return true;
	}

	/**
	 * Test to see if user is allowed to navigate to a new tab.
	 * Default behavior is to delegate to canActivityExit().
	 * You should override this as necessary to provide a specific
	 * message to the user and/or exit path.
	 */
	public boolean canUserNavigateToNewTab()
	{
		return canActivityExit();
	}

	//override to handle back navigation
	public void onBackPressed(boolean wasHardWareButton) {
	}
	public void onExtraNavPressed() {
	}
	/**
	 * Override to change the nav button label
	 */
	public int getNavButtonTitleResource()
	{
		return R.string.done;
	}
	/**
	 * Override to change the back button label
	 * @return
	 */
	public int getBackButtonTitleResource() {
		return R.string.back;
	}

	/**
	 * Override to specify html help
	 */
	public int getHelpHTMLResource()
	{
		return R.string.no_help_available;
	}
	
	public OnDeckTabActivity getActivity() {
		return activity; 
	}
	
	/** Prompt the user for a yes or no answer */
	public void askYesNo(String message, OnDeckTabActivity.DialogListener<Boolean> listener) {
		activity.askYesNo(message, listener); 
	}

	public void askTristate(String message,
			String b1, String b2, String b3, OnDeckTabActivity.DialogListener<Integer> listener) { 
		
		activity.askTriStateQuestion(message,
				 b1, b2, b3, listener); 
	}

	public void showError(String message) {
		activity.showPopupMessage(message);
	}
	
	public void showMessage(String message) { 
		activity.showPopupMessage(message); 
	}

	public void showMessage(String message, OnDeckTabActivity.DialogListener<Boolean> listener) { 
		activity.showPopupMessage(message, listener); 
	}

	/** Prompt the user for a date, starting at the given date. 
	 */
	public void askForDate(final OnDeckTabActivity.DialogListener<Date> listener, Date startDate) {
		Calendar c= Calendar.getInstance(); 
		c.setTime(startDate); 
		activity.askForDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), listener); 
	}

	/**
	 * Starts at today.
	 */
	public void askForDate(final OnDeckTabActivity.DialogListener<Date> listener) {
		Calendar c= Calendar.getInstance(); 
		
		activity.askForDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), listener); 
	}
	
	public void askForTime(Date dayForTime, OnDeckTabActivity.DialogListener<Date> listener) { 
		Calendar c= Calendar.getInstance(); 
		c.setTime(dayForTime); 
		
		activity.askForTime(c, listener); 
	}
	
	/**
	 * Runs task off the UI thread behind a progress message; taskComplete is called when it
	 * finishes.
	 */
	public AsyncTask<Object, Object, Object> showProgress(String message, 
			Task task, DialogInterface.OnCancelListener listener)
	{
		return activity.showProgressOnNewThread(message, task, listener); 
	}
	
	public AsyncTask<Object, Object, Object> showProgress(String message, 
			Task task)
	{
		return activity.showProgressOnNewThread(message, task, null);
		
	}
	
	protected void d(String msg) {  
		Log.d("OnDeck", msg); 
	}

	protected void i(String msg) {  
		Log.i("OnDeck", msg); 
	}
	
	protected void e(String msg, Exception e) {  
		Log.e("OnDeck", msg, e); 
	}

	protected void e(String msg) {  
		Log.e("OnDeck", msg); 
	}

	/*
	 * Convenience function for hiding the soft keyboard. 
	 */
	protected void hideKeyboard()
	{
		MainMenu.hideKeyboard();
	}
	
	/**
	 * Pass through inflate method.
	 * @param layoutID
	 * @return
	 */
	public final View inflate(int layoutID)
	{
		return MainMenu.getMainMenu().inflate(layoutID);
	}

	public void onPictureReceived(File f) { 
		
	}
	
	public void getPictureForUpload() {
		getPicture(PhotoSize.UPLOAD.getSize());
	}
	
	/**
	 * Asks camera or storage when a camera exists; choice 2 is camera, 3 storage, and cancel does
	 * nothing.
	 */
	public void getPicture(int maxdim) {
		maxPictureDimension = maxdim;
		if (MainMenu.hasCamera())
			askTristate(getString(R.string.camera_or_storage),
				getString(R.string.cancel),
				getString(R.string.camera),
				getString(R.string.storage),
				new OnDeckTabActivity.DialogListener<Integer>()
				{
					public void onDataSelected(Integer choice)
					{
						if (choice == 2)
							takePicture(pictureReceiver);
						else if (choice == 3)
							pickPicture(pictureReceiver);
					}
					public void onDataCancelled() {}
				});
		else
			pickPicture(pictureReceiver);
	}

	public void takePicture(ActivityResultSink<File> listener) {
		MainMenu.getMainMenu().takePicture(listener);
	}
	
	public void pickPicture(ActivityResultSink<File> listener) {
		MainMenu.getMainMenu().pickPicture(listener);
	}
	
	public void vibrate()
	{
		Vibrator v = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		// No vibration when the service is unavailable; buzzes for 200 ms.
		if(v != null)
			v.vibrate(200);
	}
	
	/**
	 * Runs target in onPostExecute, which is on the UI thread, after an empty background step, so
	 * it runs after the current UI work.
	 */
	public void runLater(final Runnable target) { 
		AsyncTask<Object, Object, Object> atask= new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				target.run();
			}
		};
		
		atask.execute((Object[])null); 
	}}

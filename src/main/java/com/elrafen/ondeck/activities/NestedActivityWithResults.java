/*
 * Lets a nested activity hand one value back: finishWithResult or cancel notifies the registered
 * sink, if there is one, and then finishes the activity, so the sink runs before the activity
 * closes.
 */
package com.elrafen.ondeck.activities;

import android.view.ViewGroup;

import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

/**
 * Base class for NestedActivities that produce a single output result. 
 * @param <T>
 */
public abstract class NestedActivityWithResults<T> extends NestedActivity
{

	private ActivityResultSink<T> sink;
	
	public NestedActivityWithResults(OnDeckTabActivity a, int layoutID, ViewGroup root)
	{ 
		super(a, layoutID, root);
	}
	
	public void finishWithResult(T result)
	{ 
		if(sink != null)
			sink.onActivityResultSourced(result);
		
		super.finish(); 
	}
	
	public void cancel()
	{ 
		if(sink != null)
			sink.onActivityResultCancelled();
		
		super.finish(); 
	}
	
	/**
	 * A plain finish skips the sink, so neither callback fires.
	 */
	@Override
	public void finish() { 
		super.finish(); 
	}
	
	/**
	 * Accepts a sink of any supertype of T and casts it unchecked; this holds because a sink of a
	 * supertype can take any T.
	 */
	public void setActivitySink(ActivityResultSink<? super T> s) { 
		sink= (ActivityResultSink<T>)s; 
	}

	
	
}

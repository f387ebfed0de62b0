/*
 * Receiver for the outcome of an activity: either a produced result or a cancellation.
 */
package com.elrafen.ondeck.activities;

public interface ActivityResultSink<T>
{
	void onActivityResultSourced(T result);
	void onActivityResultCancelled();
}

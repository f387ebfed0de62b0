/*
 * A Runnable that also carries a taskComplete callback, used as the unit of work passed to
 * showProgress.
 */
package com.elrafen.ondeck.activities;

public interface Task extends java.lang.Runnable
{
	public void taskComplete();
}

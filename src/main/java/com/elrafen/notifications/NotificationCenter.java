/*
 * Routes messages by channel name to registered observers through one lazily created default
 * instance. Every public method is synchronized on the instance, so adding, removing and posting
 * never interleave.
 */
package com.elrafen.notifications;

import java.util.HashMap;
import java.util.LinkedList;

public class NotificationCenter
{
	/**
	 * A channel's list is created on the first addObserver and is never removed, even when it
	 * becomes empty.
	 */
	private HashMap<String, LinkedList<NotificationObserver>> channelListeners = 
		new HashMap<String, LinkedList<NotificationObserver>>();
	private static NotificationCenter defaultCenter;
	
	NotificationCenter()
	{
		
	}
	
	/**
	 * Replaces the shared instance; passing null makes the next getDefaultCenter call create a new
	 * one.
	 */
	static synchronized void setNotificationCenter(NotificationCenter c){defaultCenter = c;}
	
	static public synchronized NotificationCenter getDefaultCenter()
	{
		if(defaultCenter == null) defaultCenter = new NotificationCenter();
		return defaultCenter;
	}
	
	public synchronized void addObserver(String channelName, NotificationObserver observer)
	{
		LinkedList<NotificationObserver> observers = channelListeners.get(channelName);
		if(observers == null)
		{
			observers = new LinkedList<NotificationObserver>();
			channelListeners.put(channelName, observers);
		}
		// Duplicates are detected with equals, so adding the same observer twice leaves one entry
		// and one delivery per post.
		if(!observers.contains(observer)) observers.add(observer);
	}
	
	public synchronized void removeObserver(String channelName, NotificationObserver observer)
	{
		LinkedList<NotificationObserver> observers = channelListeners.get(channelName);
		// An unknown channel or an unregistered observer is a no-op.
		if(observers != null) 
			observers.remove(observer);
	}
	
	/**
	 * Notifies observers in registration order while holding the lock; delivery iterates over a
	 * copy of the list taken when the post begins.
	 */
	public synchronized void post(String channelName, Object message)
	{
		LinkedList<NotificationObserver> observers = channelListeners.get(channelName);
		if(observers == null) return;
		
		for(NotificationObserver o : new LinkedList<NotificationObserver>(observers))
			o.notifiy(channelName, message);
	}
	
}

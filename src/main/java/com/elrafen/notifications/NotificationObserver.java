/*
 * Callback that NotificationCenter.post invokes with the channel name and the posted message.
 */
package com.elrafen.notifications;

public interface NotificationObserver
{
	void notifiy(String channelName, Object message);
}

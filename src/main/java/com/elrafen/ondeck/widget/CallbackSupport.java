/*
 * Lets code that walks a screen find a widget's click-handler name without knowing the widget's
 * class.
 */
package com.elrafen.ondeck.widget;

/**
 * A widget that names, from its XML onClick attribute, the public m(View) method of its screen
 * that NestedActivity.connectCallbacks binds as its click handler.
 */
public interface CallbackSupport {
	public String getCallbackMethod();
}

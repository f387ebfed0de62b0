/*
 * Reads the screen height and width from the default display of the activity that MainMenu reports
 * as current, so that activity must exist when these are called.
 */
package com.elrafen.android.util;

import android.view.Display;

import com.elrafen.ondeckparent.MainMenu;

public class ScreenUtil {
	public static int getScreenHeight(){
		Display display = MainMenu.getCurrentOnDeckTabActivity().getWindowManager().getDefaultDisplay(); 
		return display.getHeight();
	}
	public static int getScreenWidth(){
		Display display = MainMenu.getCurrentOnDeckTabActivity().getWindowManager().getDefaultDisplay(); 
		return display.getWidth();		
	}	
}

/*
 * Makes the RadioButtons found under a view act as one group: a click unchecks every collected
 * button, checks the clicked one and passes it on to the listener.
 */
package com.elrafen.ondeck.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.elrafen.ondeck.widget.util.ViewGroupUtil;

import java.util.ArrayList;

public class RadioButtonController implements View.OnClickListener {

	private View.OnClickListener listener;
	private ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
	
	public RadioButtonController(View v) {
		addAll(v);
	}
	
	/**
	 * Views that are not ViewGroups are ignored; adding the same view twice lists its buttons
	 * twice, which does not change the checking.
	 */
	public void addAll(View v) {
		if (v instanceof ViewGroup) {
			buttons.addAll(ViewGroupUtil.findChildViewsOfType((ViewGroup)v, RadioButton.class));
			hookUpListeners();
		}
	}
	
	private void hookUpListeners() {
		for (RadioButton b : buttons) {
			b.setOnClickListener(this);
		}
	}

	/**
	 * A listener must be set before the first click, because it is called without a null check.
	 */
	@Override
	public void onClick(View v) {
		RadioButton b = (RadioButton)v;
		uncheckAll();
		b.setChecked(true);
		
		listener.onClick(b);
	}

	private void uncheckAll() {
		for (RadioButton b : buttons) {
			b.setChecked(false);
		}
	}

	public void setOnClickListener(View.OnClickListener l) {
		listener = l;
	}
	
	/**
	 * No listener is called here, and an unknown id leaves every button unchecked.
	 */
	public void check(int btnid) {
		uncheckAll();
		
		for (RadioButton b : buttons) {
			if (b.getId() == btnid) {
				b.setChecked(true);
				break;
			}
		}
	}
	
}

/*
 * Button that holds a NamedEntity and shows that entity's name as its text.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.elrafen.ondeck.db.entities.NamedEntity;

public class NameIDEntitySelectionButton extends Button implements
		View.OnClickListener {
	NamedEntity selectedItem;

	public NameIDEntitySelectionButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	public NameIDEntitySelectionButton(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public NameIDEntitySelectionButton(Context context) {
		super(context);

	}
	
	/**
	 * Passing null throws NullPointerException, because the name is read straight from the entity;
	 * the field is already set when that happens.
	 */
	public void setSelectedItem(NamedEntity entity)
	{
		selectedItem=entity;
		this.setText(selectedItem.getName());
	}

	public void onClick(View v) {

	}

}

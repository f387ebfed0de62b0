/*
 * Callbacks through which MultiPickerActivity reports selection changes, passing the affected
 * items, and asks for a text colour per item row.
 */
package com.elrafen.ondeck.activities.multipicker;

import com.elrafen.ondeck.util.MultiPickerItem;

public interface MultiPickerListener<T extends MultiPickerItem<T>> {

	public void itemPickerSelectionChanged(MultiPickerActivity<T> picker,
			Object... selectedItems);

	public int itemPickerItemColor(T t);

}

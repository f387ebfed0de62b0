/*
 * Sortable picker entry that tracks its own selection and supplies section key and label.
 */
package com.elrafen.ondeck.util;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;

public interface MultiPickerItem<T> extends Comparable<T> {
    boolean isSelected();
    void setSelected(boolean value);
    String getPickerSectionKey(POM pom, I18N i18n);
    String getPickerItemLabel(POM pom, I18N i18n);
}

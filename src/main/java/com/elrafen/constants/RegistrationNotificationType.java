/*
 * Notification choices for registrations, each with a stored integer code and a Translation that
 * localizedName resolves on each call.
 */
package com.elrafen.constants;

import com.elrafen.i18n.Translation;

import static com.elrafen.constants.DBEnumerationHelper.tr;

public enum RegistrationNotificationType implements DBEnumeration<RegistrationNotificationType> {
	/**
	 * Codes start at 1, and no constant uses 0.
	 */
	None(tr("None"), 1),
    Instant(tr("Instant Notification"), 2),
    DailySummary(tr("Daily Summary"), 3);

    private final Translation name;
    private final int code;
  
    private RegistrationNotificationType(Translation name, int code) { 
        this.name = name; this.code = code; 
    }

    @Override
    public int toCode() { return code; }

    @Override
    public String localizedName() { return name.getTranslation(); }

    @Override
    public DBEnumeration<RegistrationNotificationType> lookup(int code) {
        // Passes None as the default to the same helper call that fromCode makes, so both entry
        // points resolve codes identically.
        return DBEnumerationHelper.fromCode(values(), code, None);
    }

    public static RegistrationNotificationType fromCode(int code) {
        return DBEnumerationHelper.fromCode(values(), code, None);
    }
}

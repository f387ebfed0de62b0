/*
 * Maps each kind of time to an integer system code, and toTimeType performs the reverse lookup.
 */
package com.elrafen.ondeck.db.properties;

public enum TimeType {
    None(0),
    RelayLeadLeg(2),
    LegalSplit(3),
    NonLeadOff(4);

    private int systemCode;

    private TimeType(int tucode) {
        this.systemCode = tucode;
    }

    public int getCode() {
        return systemCode;
    }

    /**
     * Scans every constant in turn; a code with no match, such as 1, falls back to None instead of
     * failing.
     */
    public static TimeType toTimeType(int sysCode) {
        for (final TimeType s : TimeType.values()) {
            if (s.getCode() == sysCode) {
                return s;
            }
        }

        return None;
    }

    public boolean isRelayLeadLeg() {
        return this == RelayLeadLeg;
    }
}

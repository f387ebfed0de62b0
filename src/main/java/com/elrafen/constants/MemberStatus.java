/*
 * Member account states stored as codes 0 to 40 in steps of ten. fromCode maps a code back to a
 * state, and localizedName picks a translated label for each state on every call.
 */
package com.elrafen.constants;

import com.elrafen.i18n.I18NBaseFactory;
import com.elrafen.i18n.I18Nbase;

public enum MemberStatus implements DBEnumeration<MemberStatus> {
    None(0),
    WaitingForApproval(10),
    Active(20),
    Suspended(30),
    CancelledHidden(40),
    ;

    private static final I18Nbase I = I18NBaseFactory.getI18N();

    private int code;

    MemberStatus(int code) {
        this.code = code;
    }

    @Override
    public int toCode() {
        return code;
    }

    public static MemberStatus fromCode(int accountStatus) {
        for (MemberStatus status : values()) {
            if (status.code == accountStatus) {
                return status;
            }
        }
        // Unmatched codes, for example 15 or a negative value, resolve to CancelledHidden rather
        // than None, so unknown stored values read as cancelled.
        return CancelledHidden;
    }

    @Override
    public String localizedName() {
        switch (this) {
            case Active:
                return I.tr("Active");
            case CancelledHidden:
                return I.tr("Cancelled/Hidden");
            case WaitingForApproval:
                return I.tr("Waiting for Approval");
            case Suspended:
                return I.tr("Suspended");
            // None is shown as "Unset" rather than by its constant name.
            case None:
                return I.tr("Unset");
        }
        // Every current constant has a case above, so this label appears only for a constant that
        // has no case.
        return I.tr("Unknown");
    }

    @Override
    public MemberStatus lookup(int code) {
        return fromCode(code);
    }

}
